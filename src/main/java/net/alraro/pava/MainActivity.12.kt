package net.alraro.pava

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Paleta de color de la app
private val Noche2 = Color(0xFF0B2230)
private val Petrol = Color(0xFF205165)
private val Oro = Color(0xFFD9A85A)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)

// Fuente de los títulos
private val Titulos = FontFamily.Serif

/** Mensaje de horario ocupado: qué programa lo tiene tomado y de qué celular es. */
fun horarioReservado(otra: Alarma, idCelular: String): String {
    // A program from this phone gets no suffix. One from another phone shows its celu, or "otro
    // celular" when celu is empty.
    val quien = if (otra.dueno == idCelular) "" else
        " (${otra.celu.ifEmpty { "otro celular" }})"
    return "Horario reservado: ${otra.nombre} ${horaTexto(otra.hhmm)}$quien."
}

/** Aviso: un programa arranca dentro de la próxima hora; pregunta si calentar igual. */
@Composable
fun CuadroCalentarIgual(t: Tablero, ordenar: (String) -> Unit) {
    val cerca = alarmaEnLaProximaHora(t.alarmas)
    // Closing the dialog clears confirmando, like Cancelar, so no order is sent.
    Cuadro(alCerrar = { t.confirmando = "" }) {
        Text("Hay un programa", color = Texto, fontSize = 22.sp, fontFamily = Titulos)
        Text(
            if (cerca == null) "Un programa arranca dentro de la próxima hora."
            else "Programa ${horaTexto(cerca.hhmm)} ${cerca.nombre}"
                + (if (cerca.dueno == t.idCelular) "" else
                    " (${cerca.celu.ifEmpty { "otro celular" }})") + ". ¿Calentar igual?",
            color = Suave, fontSize = 15.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            Boton("Cancelar", Noche2, Texto, Modifier.weight(1f), Petrol) {
                t.confirmando = ""
            }
            Boton("Seguir", Oro, Color(0xFF1B1408), Modifier.weight(1f)) {
                // Sends the pending order held in confirmando before clearing it. Clearing first
                // would send an empty string.
                ordenar(t.confirmando); t.confirmando = ""
            }
        }
    }
}

/** Confirmación para borrar un programa */
@Composable
fun CuadroBorrar(t: Tablero, i: Int, ordenar: (String) -> Unit) {
    val ctx = LocalContext.current
    // i must be a valid index into alarmas, or this read throws. The click handler below uses this
    // same a.
    val a = t.alarmas[i]
    Cuadro(alCerrar = { t.borrando = -1 }) {
        Text("Borrar programa", color = Texto, fontSize = 22.sp, fontFamily = Titulos)
        Text(
            buildString {
                append("¿Borrar \"${a.nombre}\" de la lista?")
                // The Alexa warning shows only when at least one day is marked.
                if (a.dias.any { it }) {
                    append("\n\nQuedaría también borrado en la pantalla de Alexa, " +
                        "y dejarías de recibir esos avisos: la casa no lo va a " +
                        "calentar sin que lo vuelvas a armar desde la app.")
                }
            },
            color = Suave, fontSize = 15.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            Boton("Cancelar", Noche2, Texto, Modifier.weight(1f), Petrol) { t.borrando = -1 }
            Boton("Borrar", Color(0xFF6E2230), Color(0xFFFFB4B4),
                Modifier.weight(1f), Color(0xFF9A3550)) {
                ordenar("borrar")
                // manual becomes true only when the deleted program had no day marked and unico
                // was set. Any other deletion sets it to false.
                t.manual = !a.dias.any { it } && a.unico
                t.borrando = -1
            }
        }
    }
}
