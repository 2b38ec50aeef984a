package net.alraro.pava

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale

/**
 * traducir writes "40 a 90°" literally and does not read these values.
 */
const val MAXIMO = 90
const val MINIMO = 40
const val N_ALARMAS = 5
const val PASO = 5
const val VERSION = "app 0.7"

val Noche = Color(0xFF071720)
val Noche2 = Color(0xFF0B2230)
val Niebla = Color(0xFF133647)
val Petrol = Color(0xFF205165)
val Oro = Color(0xFFD9A85A)
val OroClaro = Color(0xFFEFCB8C)
val Teal = Color(0xFF6FCFC3)
val Texto = Color(0xFFEAF2F4)
val Suave = Color(0xFF9DB4BD)
val Calor = Color(0xFFE8824A)
val Alerta = Color(0xFFF0B46A)
val FondoAviso = Color(0xFF3A2A12)

val DIAS = listOf("L", "M", "M", "J", "V", "S", "D")
val DIAS_CORTO = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")

private val Titulos = FontFamily.Serif

fun textoPermiso(falta: String) = when (falta) {
    "exactas" ->
        "Para que la alarma sonora suene a horario, Android pide permitir \"Alarmas y recordatorios\"."
    "pantalla" ->
        "Para que la alarma aparezca con el celular bloqueado, permite las notificaciones a pantalla completa."
    else ->
        "Permite las notificaciones: sin ellas la alarma no puede mostrar la pantalla para apagarla."
}

/** Pasa un aviso crudo de la pava a un texto para mostrar; los que no conoce quedan igual. */
fun traducir(m: String): String = when (m) {
    "fuera de base" -> "Fuera de la base"
    "sin agua" -> "Pava sin agua"
    "fuera de rango" -> "temperatura fuera de rango (40 a 90°)"
    "orden no valida" -> "la pava no entendió la orden"
    "hervir: etapa 5" -> "Hervir todavía no está disponible"
    else -> m
}

/** El nombre que escribe el usuario sin ; " ni \, recortado a 16 caracteres. */
fun nombreValido(crudo: String, i: Int): String =
    crudo.filter { it != ';' && it != '"' && it != '\\' }
        .trim()
        .take(16)
        .ifEmpty { "Memoria ${i + 1}" }

/**
 * hhmm counts minutes since midnight: 545 gives "9:05". Locale.US keeps ASCII digits.
 */
fun horaTexto(hhmm: Int): String =
    "${hhmm / 60}:${"%02d".format(Locale.US, hhmm % 60)}"

fun diasTexto(dias: Int): String = when (dias) {
    0 -> "una sola vez"
    // 127 sets all seven day bits.
    127 -> "todos los días"
    else -> DIAS.filterIndexed { i, _ -> dias and (1 shl i) != 0 }.joinToString(" ")
}

/** Qué va a hacer la pava cuando esa alarma suene, con el número al lado. */
fun queCalienta(a: Alarma, programas: List<Programa>): String =
    if (a.prog in 1..3) "${programas[a.prog - 1].nombre} ${programas[a.prog - 1].temp}°"
    else "Manual ${a.temp}°"

/** Los días que toca una alarma; la de una sola vez cuenta hoy y mañana. */
fun mascaraDias(dias: Int): Int {
    if (dias != 0) return dias
    // Maps Calendar's Sunday=1..Saturday=7 to Monday=0..Sunday=6, the bit order of DIAS. Sunday
    // gives (1+5)%7=6 and Monday gives (2+5)%7=0.
    val hoy = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
    // A one-time alarm (dias 0) may ring later today or tomorrow, so it reserves both bits.
    return (1 shl ((hoy + 1) % 7)) or (1 shl hoy)
}

/** Dos alarmas se cruzan si comparten algún día y suenan a menos de una hora. */
fun seCruzan(hhmm1: Int, dias1: Int, hhmm2: Int, dias2: Int): Boolean {
    if (mascaraDias(dias1) and mascaraDias(dias2) == 0) return false
    // Kotlin's % keeps the sign, so 1440 is added to land in 0..1439. For 00:20 against 23:50:
    // 20-1430=-1410, which becomes 30.
    val dif = ((hhmm1 - hhmm2) % 1440 + 1440) % 1440
    // Above 1380 means the other alarm is less than an hour ahead across midnight.
    return dif < 60 || dif > 1380
}

/** La primera alarma activa que suena dentro de la próxima hora, hoy o pasada la medianoche. */
fun alarmaEnLaProximaHora(alarmas: List<Alarma>): Alarma? {
    val ahora = Calendar.getInstance()
    val minutoAhora = ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE)
    val hoy = (ahora.get(Calendar.DAY_OF_WEEK) + 5) % 7
    return alarmas
        .filter { it.activa && !it.libre }
        .firstOrNull { a ->
            (0..1).any { d ->
                (a.dias == 0 || a.dias and (1 shl ((hoy + d) % 7)) != 0) &&
                    a.hhmm + 1440 * d - minutoAhora in 0 until 60
            }
        }
}

/** Cuándo es la próxima vuelta de una alarma activa: la alarma y su día y hora. */
fun proximaAlarma(alarmas: List<Alarma>): Pair<Alarma, String>? {
    val ahora = Calendar.getInstance()
    val minutoAhora = ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE)
    val hoy = (ahora.get(Calendar.DAY_OF_WEEK) + 5) % 7
    var mejor: Pair<Alarma, Int>? = null
    for (a in alarmas) {
        if (!a.activa || a.libre) continue
        var mejorDia = Int.MAX_VALUE   // días que faltan: 0 = hoy más tarde, etc.
        // Day 7 is needed when the alarm's only day is today and its time has passed, so it rings
        // next week.
        for (d in 0..7) {
            val dia = (hoy + d) % 7
            if (a.dias != 0 && a.dias and (1 shl dia) == 0) continue
            // An alarm at this exact minute counts as passed, the same rule fechaAlarmaUnaVez
            // uses.
            if (d == 0 && a.hhmm <= minutoAhora) continue
            mejorDia = d
            break
        }
        // Only reached when dias has no bit in 0..6.
        if (mejorDia == Int.MAX_VALUE) continue
        val falta = 1440 * mejorDia + a.hhmm - minutoAhora
        // Strict < keeps the earlier alarm on a tie.
        if (mejor == null || falta < mejor.second) mejor = a to falta
    }
    val m = mejor ?: return null
    // (falta+minutoAhora)/1440 recovers the day offset. With falta 1500 at 600, that is
    // 2100/1440=1, tomorrow.
    return m.first to "${fechaCorta((m.second + minutoAhora) / 1440)} ${horaTexto(m.first.hhmm)}"
}

/** "Lun 1/7" a `d` días de hoy. */
fun fechaCorta(d: Int): String {
    val c = Calendar.getInstance()
    c.add(Calendar.DAY_OF_MONTH, d)
    val o = DIAS_CORTO[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7]
    // Calendar months start at 0.
    return "$o ${c.get(Calendar.DAY_OF_MONTH)}/${c.get(Calendar.MONTH) + 1}"
}

/** La fecha en la que suena una alarma de una sola vez. */
fun fechaAlarmaUnaVez(a: Alarma): String {
    val ahora = Calendar.getInstance()
    val minutoAhora = ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE)
    return fechaCorta(if (a.hhmm > minutoAhora) 0 else 1)   // hoy más tarde, o mañana
}

@Composable
fun Boton(
    texto: String,
    fondo: Color,
    letra: Color,
    modifier: Modifier = Modifier,
    borde: Color? = null,
    alTocar: () -> Unit,
) {
    val forma = RoundedCornerShape(16.dp)
    Box(
        modifier = modifier
            .clip(forma)
            .background(fondo)
            .then(if (borde != null) Modifier.border(1.dp, borde, forma) else Modifier)
            .clickable(onClick = alTocar)
            .padding(horizontal = 14.dp, vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            texto,
            color = letra,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}
