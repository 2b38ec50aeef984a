package net.alraro.pava

// Estructura y (de)serialización de una alarma.
// Se guarda en una sola línea con los campos separados por ';':
// "activa;hhmm;dias;prog;temp;sync;antes;dueno;nombre;celu".
data class Alarma(
        val activa: Boolean = false,   // ¿está prendida?
        val hhmm: Int = 390,           // hora*60+min
        val dias: Int = 0,             // días de la semana
        val prog: Int = 1,
        val temp: Int = 75,
        val sync: Boolean = false,
        val antes: Int = -10,          // minutos antes (negativo)
        val dueno: String = "",        // dueño (vacío = libre)
        val nombre: String = "",
        val celu: String = "") {
    val libre get() = dueno.isEmpty()

    /**
     * hhmm 390 means 6:30.
     */
    fun texto(): String =
            "${if (activa) 1 else 0};$hhmm;$dias;$prog;$temp;${if (sync) 1 else 0};$antes;" +
                    "$dueno;$nombre;$celu"

    companion object {
        fun de(texto: String): Alarma? {
            // limit = 10 keeps any ';' inside celu, but a ';' in dueno or nombre shifts later
            // fields.
            val p = texto.split(";", limit = 10)
            // Nine fields are enough; celu is then empty.
            if (p.size < 9) return null
            // Only a bad hhmm rejects the line. Other bad numbers fall back, prog to 0 rather than
            // 1.
            return Alarma(
                    activa = p[0] == "1",
                    hhmm = p[1].toIntOrNull() ?: return null,
                    dias = p[2].toIntOrNull() ?: 0,
                    prog = p[3].toIntOrNull() ?: 0,
                    temp = p[4].toIntOrNull() ?: 75,
                    sync = p[5] == "1",
                    antes = p[6].toIntOrNull() ?: -10,
                    dueno = p[7],
                    nombre = p[8],
                    celu = if (p.size > 9) p[9] else "")
        }
    }
}
