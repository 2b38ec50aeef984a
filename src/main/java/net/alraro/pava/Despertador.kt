package net.alraro.pava

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

import java.util.Calendar

import org.json.JSONObject

// Alarmas sonoras: cada pava+alarma guarda un JSON en prefs. Cuando le toca,
// el despertador del sistema (AlarmManager) llama a AlarmaReceptor.
object Despertador {

    private const val PREFS = "sonoras"
    fun clave(pava: String, i: Int) = "$pava#$i"
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // JSON guardado para esta clave, o null si no hay o no se puede leer.
    fun leerJson(c: Context, clave: String): JSONObject? =
        prefs(c).getString(clave, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun escribir(c: Context, clave: String, j: JSONObject) =
        prefs(c).edit().putString(clave, j.toString()).apply()

    // Ajustes guardados para esta alarma (o los de por defecto).
    fun ajustes(c: Context, pava: String, i: Int): Sonora {
        val j = leerJson(c, clave(pava, i)) ?: return Sonora()
        return Sonora(
            j.optInt("antes", -10),
            j.optString("sonido", ""),
            j.optString("sonidoNombre", "Sonido de alarma del celular"),
            j.optBoolean("vibrar", true),
            j.optBoolean("posponer", true),
            j.optInt("posponerMin", 10),
            j.optInt("posponerVeces", 3),
        )
    }

    // Guarda el horario (+ la hora guardada en la pava + ajustes) y la
    // (re)programa. Preserva el estado de posponer si el horario no cambió.
    fun guardar(
        c: Context, pava: String, i: Int, nombre: String, hora: Int, dias: Int,
        que: String, horaPava: Int, activa: Boolean, s: Sonora,
    ) {
        val clave = clave(pava, i)
        val viejo = leerJson(c, clave)
        val j = JSONObject()
            .put("pava", pava).put("i", i).put("nombre", nombre)
            .put("hora", hora).put("dias", dias).put("que", que)
            .put("horaPava", horaPava)
            .put("activa", activa)
            .put("antes", s.antes).put("sonido", s.sonido).put("sonidoNombre", s.sonidoNombre)
            .put("vibrar", s.vibrar).put("posponer", s.posponer)
            .put("posponerMin", s.posponerMin).put("posponerVeces", s.posponerVeces)
        // Estado de posponer y de "una vez sonada": sobreviven si el horario no cambió.
        if (viejo != null && viejo.optInt("hora") == hora && viejo.optInt("dias") == dias) {
            j.put("pospuesta", viejo.optInt("pospuesta", 0))
                .put("hastaPospuesta", viejo.optLong("hastaPospuesta", 0))
            j.put("unaVezSonada", viejo.optBoolean("unaVezSonada", false))
        }
        escribir(c, clave, j)
        programar(c, clave)
    }

    fun activar(c: Context, pava: String, i: Int, activa: Boolean) {
        val clave = clave(pava, i)
        val j = leerJson(c, clave) ?: return
        // Switching on or off always drops a pending snooze and the "rung once" mark.
        j.put("activa", activa).put("pospuesta", 0).put("hastaPospuesta", 0).put("unaVezSonada", false)
        escribir(c, clave, j)
        programar(c, clave)
    }

    fun borrar(c: Context, pava: String, i: Int) {
        val clave = clave(pava, i)
        cancelar(c, clave)
        prefs(c).edit().remove(clave).apply()
    }

    // Días de la semana corridos un día (lun=bit0…dom=bit6): atrás rota a la
    // derecha, adelante a la izquierda. dias==0 (una sola vez) queda en 0.
    fun diasAtras(d: Int): Int =
        if (d != 0) ((d shr 1) or ((d and 1) shl 6)) and 127 else 0
    fun diasAdelante(d: Int): Int =
        if (d != 0) ((d shl 1) or (d shr 6)) and 127 else 0

    // Hora y días reales del despertador: la hora de la alarma corrida
    // "antes" minutos; si cruza la medianoche se corren también los días.
    fun horaDeAlarma(a: Alarma): Pair<Int, Int> {
        // Example: hhmm=5 and antes=10 give -5, which becomes 1435 with the days moved back one.
        var h = a.hhmm - a.antes
        var d = a.dias
        if (h < 0) {
            h += 1440; d = diasAtras(d)
        } else if (h >= 1440) {
            h -= 1440; d = diasAdelante(d)
        }
        return h to d
    }

    // Alinea esta alarma sonora con la alarma de la pava. Libre → se borra
    // (salvo una de una sola vez que todavía no sonó y suena en menos de 2
    // horas). Mía y sincronizada → se mueve a la hora real conservando los
    // ajustes. Si no → se borra.
    fun reconciliar(c: Context, pava: String, i: Int, a: Alarma, mia: Boolean, que: String) {
        val clave = clave(pava, i)
        if (a.libre) {
            val j = leerJson(c, clave)
            val cuando = j?.let(::proxima)
            // Keeps a one-shot alarm that has not rung and is due within two hours.
            val ventana = j != null && j.optInt("dias") == 0 &&
                !j.optBoolean("unaVezSonada") && cuando != null &&
                cuando - System.currentTimeMillis() < 2 * 3_600_000L
            // Nothing stored means nothing to delete.
            if (j == null || ventana) return
            borrar(c, pava, i)
            return
        }
        if (mia && a.sync) {
            val (hora, dias) = horaDeAlarma(a)
            guardar(c, pava, i, a.nombre, hora, dias, que,
                horaPava = a.hhmm, activa = a.activa, ajustes(c, pava, i).copy(antes = a.antes))
            return
        }
        if (leerJson(c, clave) != null) borrar(c, pava, i)
    }

    // Próximo disparo (null = inactiva, o de una sola vez que ya sonó sin
    // tanda pospuesta pendiente).
    fun proxima(j: JSONObject, ahora: Long = System.currentTimeMillis()): Long? {
        if (!j.optBoolean("activa")) return null
        val hasta = j.optLong("hastaPospuesta", 0)
        // A one-shot alarm that already rang stays alive only while a snooze is still ahead.
        if (j.optInt("dias") == 0 && j.optBoolean("unaVezSonada") && hasta <= ahora) return null
        val hora = j.optInt("hora")
        val dias = j.optInt("dias")
        val cal = Calendar.getInstance().apply { timeInMillis = ahora }
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7. Sunday gives (1+5)%7=6 and Monday gives
        // (2+5)%7=0.
        val hoy = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7      // 0=lun .. 6=dom
        // Offsets 0..7 reach the same weekday one week later. With only today's bit set and
        // today's time already passed, offset 7 is the answer.
        val regular = (0..7).firstNotNullOfOrNull { off ->
            val dia = (hoy + off) % 7
            // dias==0 accepts every day, so a one-shot alarm fires at its next occurrence.
            if (dias != 0 && dias and (1 shl dia) == 0) return@firstNotNullOfOrNull null
            Calendar.getInstance().apply {
                timeInMillis = ahora
                add(Calendar.DAY_OF_MONTH, off)
                set(Calendar.HOUR_OF_DAY, hora / 60); set(Calendar.MINUTE, hora % 60)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis.takeIf { it > ahora }
        }
        // Tanda pospuesta pendiente, ganándole al horario si cae antes.
        return if (hasta > ahora && (regular == null || hasta < regular)) hasta else regular
    }

    /**
     * Masked to non-negative. The same key always gives the same request code, so rescheduling
     * replaces that key's pending broadcast instead of adding another.
     */
    private fun codigo(clave: String) = clave.hashCode() and 0x7fffffff
    private fun intentoSonar(c: Context, clave: String, pospuesta: Boolean): PendingIntent =
        PendingIntent.getBroadcast(
            c, codigo(clave),
            Intent(c, AlarmaReceptor::class.java).setAction(AlarmaReceptor.SONAR)
                .putExtra("clave", clave).putExtra("pospuesta", pospuesta),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun programar(c: Context, k: String) {
        // A missing or unreadable entry cancels any scheduled alarm.
        val j = leerJson(c, k) ?: return cancelar(c, k)
        val prox = proxima(j)
        if (prox == null) {
            cancelar(c, k); return
        }
        // Set when the chosen time is the snooze instead of the regular schedule.
        val pospuesta = prox == j.optLong("hastaPospuesta", 0)
        val am = c.getSystemService(AlarmManager::class.java)
        val primero = PendingIntent.getActivity(
            c, codigo(k) + 1,
            Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            // From API 31 this needs exact-alarm permission. Without it the alarm is not
            // scheduled.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(prox, primero), intentoSonar(c, k, pospuesta))
        } catch (e: SecurityException) {
            /* sin permiso de alarmas exactas */
        }
    }

    /**
     * Extras are ignored when PendingIntents are matched, so passing false still cancels one
     * scheduled with pospuesta=true.
     */
    fun cancelar(c: Context, k: String) =
        c.getSystemService(AlarmManager::class.java).cancel(intentoSonar(c, k, false))

    // Reprograma todas las alarmas guardadas.
    fun reprogramarTodas(c: Context) {
        // Every key in this prefs file is treated as an alarm.
        for (clave in prefs(c).all.keys) programar(c, clave)
    }

    // ¿Tenemos permiso de alarmas exactas? (se pide desde API 31; antes siempre).
    fun puedeAlarmasExactas(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    // La alarma disparó. Tanda normal → limpia el posponer y, si es de una
    // sola vez, la marca "una vez sonada". Las de una sola vez se cancelan;
    // las demás se reprograman.
    fun alSonar(c: Context, k: String, pospuesta: Boolean): JSONObject? {
        val j = leerJson(c, k) ?: return null
        // A snooze run keeps the count, so posponerVeces limits the whole chain.
        if (!pospuesta) j.put("pospuesta", 0)
        j.put("hastaPospuesta", 0)
        // Only a normal run marks a one-shot alarm as rung.
        if (j.optInt("dias") == 0 && !pospuesta) j.put("unaVezSonada", true)
        escribir(c, k, j)
        if (j.optInt("dias") == 0) cancelar(c, k) else programar(c, k)
        return j
    }

    // ¿Se puede posponer? true salvo que tenga el posponer apagado o haya
    // agotado sus veces (0 = sin límite).
    fun puedePosponer(j: JSONObject): Boolean {
        if (!j.optBoolean("posponer", true)) return false
        val veces = j.optInt("posponerVeces", 3)
        return veces == 0 || j.optInt("pospuesta", 0) < veces
    }

    fun posponer(c: Context, k: String) {
        val j = leerJson(c, k) ?: return
        j.put("pospuesta", j.optInt("pospuesta", 0) + 1)
        j.put("hastaPospuesta",
            System.currentTimeMillis() + j.optInt("posponerMin", 10) * 60_000L)
        escribir(c, k, j)
        programar(c, k)
    }

    // Apagado: limpia el posponer; una alarma de una sola vez queda inactiva.
    fun apagar(c: Context, k: String) {
        val j = leerJson(c, k) ?: return
        j.put("pospuesta", 0).put("hastaPospuesta", 0)
        // Repeating alarms stay active and are rescheduled.
        if (j.optInt("dias") == 0) j.put("activa", false)
        escribir(c, k, j)
        programar(c, k)
    }
}
