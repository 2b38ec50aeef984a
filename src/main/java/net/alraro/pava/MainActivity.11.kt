package net.alraro.pava

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// ── Paleta ──
private val Niebla = Color(0xFF133647)
private val Oro = Color(0xFFD9A85A)
private val OroClaro = Color(0xFFEFCB8C)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)

private val Titulos = FontFamily.Serif

/** Ajustes de la alarma sonora: margen de arranque, sonido, vibración y posponer. */
@Composable
fun CuadroAlarma(elegirSonido: (String, (String, String) -> Unit) -> Unit) {
    // Start margin in minutes. It starts at 0 and the buttons keep it within -60..60.
    var antes by remember { mutableStateOf(0) }
    var sonido by remember { mutableStateOf("") }
    var sonidoNombre by remember { mutableStateOf("") }
    var vibrar by remember { mutableStateOf(true) }
    var posponer by remember { mutableStateOf(true) }
    var posponerMin by remember { mutableStateOf(10) }
    var posponerVeces by remember { mutableStateOf(3) }
    // Starts true, so the dialog opens on first composition. Once it is closed, nothing here sets
    // it back to true.
    var ajustando by remember { mutableStateOf(true) }

    if (ajustando) {
        // Dismissing by back or an outside tap closes the dialog the same way "Listo" does. Edited
        // values are kept, not reverted.
        Dialog(onDismissRequest = { ajustando = false }) {
            Column {
                Text("Alarma sonora", color = Texto, fontSize = 22.sp, fontFamily = Titulos)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("La pava arranca", color = Texto, fontSize = 15.sp)
                        Text("antes (\u2212) o después (+) de la alarma", color = Suave, fontSize = 13.sp)
                    }
                    // El margen se mueve de minuto en minuto entre -60 y +60
                    PasoChico("\u2212") { antes = (antes - 1).coerceAtLeast(-60) }
                    // Positive values get an explicit "+", and negatives already carry "-" from
                    // toString. So 5 shows "+5 min", -5 shows "-5 min" and 0 shows "0 min".
                    Text(
                        (if (antes > 0) "+$antes" else antes.toString()) + " min",
                        modifier = Modifier.width(84.dp),
                        color = Texto,
                        fontSize = 22.sp,
                        fontFamily = Titulos,
                        textAlign = TextAlign.Center
                    )
                    PasoChico("+") { antes = (antes + 1).coerceAtMost(60) }
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Niebla)
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The picker gets the current sound and a callback. The callback
                                // sets both the value and its displayed name together, so the two
                                // never get out of step.
                                elegirSonido(sonido) { uri, nombre ->
                                    sonido = uri
                                    sonidoNombre = nombre
                                }
                            }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Sonido", color = Texto, fontSize = 16.sp)
                            // Stays an empty string until a sound is picked, so this line shows no
                            // text at first.
                            Text(sonidoNombre, color = OroClaro, fontSize = 14.sp)
                        }
                        Text("\u203a", color = Suave, fontSize = 22.sp)
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Vibrar", Modifier.weight(1f), color = Texto, fontSize = 16.sp)
                        Interruptor(vibrar) { vibrar = it }
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Posponer", Modifier.weight(1f), color = Texto, fontSize = 16.sp)
                        Interruptor(posponer) { posponer = it }
                    }
                }
                // Turning snoozing off only hides these choices. The interval and count keep their
                // values and reappear if it is turned back on.
                if (posponer) {
                    Rotulo("Posponer cada")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (m in listOf(5, 10, 15, 30)) {
                            // A chip is highlighted only when the stored interval equals it
                            // exactly. The default of 10 is one of the options.
                            Ficha("$m min", posponerMin == m, Modifier.weight(1f)) { posponerMin = m }
                        }
                    }
                    Rotulo("Cuántas veces")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // 0 significa posponer sin límite
                        for ((veces, etiqueta) in listOf(3 to "3", 5 to "5", 0 to "Siempre")) {
                            Ficha(etiqueta, posponerVeces == veces, Modifier.weight(1f)) { posponerVeces = veces }
                        }
                    }
                } else {
                    Text("Sin posponer: cuando suene, solo \"Apagar\".", color = Suave, fontSize = 13.sp)
                }
                // Just closes the dialog. The values stay in the remembered state.
                Boton("Listo", Oro, Color(0xFF1B1408), Modifier.fillMaxWidth()) {
                    ajustando = false
                }
            }
        }
    }
}
