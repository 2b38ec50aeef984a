package net.alraro.pava

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.collections.forEachIndexed

// ---------------- Paleta: noche de luna llena + petróleo + oro ----------------
private val Noche2    = Color(0xFF0B2230)   // paneles de contenido
private val Niebla    = Color(0xFF133647)   // botones / tarjetas secundarias
private val Petrol    = Color(0xFF205165)   // outline de apagar
private val Oro       = Color(0xFFD9A85A)   // outline principal + acento
private val OroClaro  = Color(0xFFEFCB8C)   // texto de botón outline
private val Teal      = Color(0xFF6FCFC3)   // manteniendo
private val Texto     = Color(0xFFEAF2F4)
private val Suave     = Color(0xFF9DB4BD)   // texto secundario
private val Calor     = Color(0xFFE8824A)   // calentando

private val Titulos = FontFamily.Serif

@Composable
fun PantallaPrincipal(t: Tablero, ordenar: (String) -> Unit, reconectar: () -> Unit,
                      pedirCalentar: (String) -> Unit, cambiar: () -> Unit,
                      permitir: () -> Unit) {
    // ¿la pava tiene corriendo una memoria o un despertador?
    val numero = Regex("""^programa (\d)$""").find(t.origen)?.groupValues?.get(1)?.toIntOrNull()
    // An origen of "programa N" or "alarma N" yields N. The pattern takes a single digit only, so
    // "alarma 12" gives null and is treated like any other origen.
    val alarmaN = Regex("""^alarma (\d)$""").find(t.origen)?.groupValues?.get(1)?.toIntOrNull()
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Cabecera(t)

        if (t.aviso.isNotEmpty()) {
            // The action label is passed only when the notice comes from a lost connection.
            // Otherwise it is null.
            Aviso(t.aviso, if (t.avisoReconectar) "Reconectar" else null) { reconectar() }
        }
        if (t.sinHora) {
            Aviso("La pava perdió la hora. Revisa la pila del reloj: los programas no van a arrancar hasta que la cambies.")
        }
        if (t.faltaPermiso.isNotEmpty()) {
            Aviso(textoPermiso(t.faltaPermiso), "Permitir") { permitir() }
        }

        // ---- Tarjeta de estado: la temperatura, gigante ----
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Noche2)
                .padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text("TEMPERATURA DEL AGUA", color = Suave, fontSize = 13.sp, letterSpacing = 1.sp)
            Row(verticalAlignment = Alignment.Bottom) {
                // Locale.US keeps the decimal point whatever the device locale is, so 71.24 shows
                // as "71.2" and not "71,2".
                Text(t.temp?.let { "%.1f".format(Locale.US, it) } ?: "--",
                    color = Texto, fontSize = 76.sp, fontFamily = Titulos)
                Text(" °C", color = Suave, fontSize = 27.sp, fontFamily = Titulos,
                    modifier = Modifier.padding(bottom = 14.dp))
            }
            val sufijo = when {
                // The range checks drop digits the pattern accepts but the lists can't index.
                // Without them "programa 0" would read index -1.
                numero != null && numero in 1..3 -> " · ${t.programas[numero - 1].nombre}"
                // An alarm with an empty name falls back to "Programa N", where N is the same
                // 1-based number.
                alarmaN != null && alarmaN in 1..5 -> " · ${t.alarmas[alarmaN - 1].nombre.ifEmpty { "Programa $alarmaN" }}"
                t.origen == "manual" -> " · Manual"
                else -> ""
            }
            // A null temp is checked first, so "Fuera de la base" wins over any estado the board
            // still reports.
            val (texto, color) = when {
                t.temp == null -> "Fuera de la base" to Suave
                t.estado == "calentando" -> "Calentando a ${t.objetivo}°$sufijo" to Calor
                t.estado == "manteniendo" -> "Manteniendo a ${t.objetivo}°$sufijo" to Teal
                else -> "Apagada" to Suave
            }
            Text(texto, color = color, fontSize = 16.sp, textAlign = TextAlign.Center)
            // Apagar only exists while heating or holding, and it sends the order "A".
            if (t.estado == "calentando" || t.estado == "manteniendo") {
                Spacer(Modifier.height(12.dp))
                Boton("Apagar", Noche2, Texto, Modifier.fillMaxWidth(), borde = Petrol) { ordenar("A") }
            }
        }

        // ---- Programas: qué viene y qué se prepara (lo configura en otra pantalla) ----
        Rotulo("Programas")
        val proxima = proximaAlarma(t.alarmas)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Noche2)
                .clickable { t.pantalla = "alarmas" }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                if (proxima != null) {
                    Text("Próximo: ${proxima.first.nombre}", color = Texto, fontSize = 16.sp)
                    val calienta = queCalienta(proxima.first, t.programas)
                    Text("${proxima.second} · $calienta", color = Suave, fontSize = 13.sp)
                    // The ring time is shown only for alarms with sync set.
                    if (proxima.first.sync) {
                        val suena = horaTexto(Despertador.horaDeAlarma(proxima.first).first.toInt())
                        Text("🔔 suena $suena", color = Suave, fontSize = 13.sp)
                    }
                } else {
                    // With no next alarm, a missing clock is named as the cause, because programs
                    // are paused until the time is restored.
                    Text(
                        if (t.sinHora) "Sin hora: los programas están pausados" else "Sin programas",
                        color = Suave, fontSize = 15.sp
                    )
                }
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, Oro, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("Setear\nprogramas\ny alarmas", color = OroClaro, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 18.sp)
            }
        }

        // ---- Memorias ----
        Rotulo("Memorias")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            t.programas.forEachIndexed { i, p ->
                // se señala SOLO cuando ESTA memoria es la que está calentando
                val es = (t.estado == "calentando" || t.estado == "manteniendo") && numero == i + 1
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Niebla)
                        .then(
                            if (es) Modifier.border(2.dp, Calor, RoundedCornerShape(16.dp))
                            else Modifier)
                        .clickable { pedirCalentar("P${i + 1}") }
                        .padding(start = 6.dp, top = 12.dp, end = 6.dp, bottom = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(p.nombre, color = Suave, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 16.sp,
                        maxLines = 2, minLines = 2)
                    Text("${p.temp}°", color = Texto, fontSize = 30.sp, fontFamily = Titulos,
                        modifier = Modifier.padding(bottom = 8.dp))
                }
            }
        }

        // ---- Hervir (a futuro) ----
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Niebla)
                .clickable { t.aviso = "Hervir todavía no está disponible."; t.avisoReconectar = false }
                .padding(14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Bottom
        ) {
            Text("Hervir", color = Texto, fontSize = 17.sp)
            Text("  pronto", color = Suave, fontSize = 12.sp)
        }

        // ---- Manual: calentar a temperatura ----
        Rotulo("Manual")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Noche2)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The value moves in steps of 5 and never goes below 40. For example, 42 - 5 = 37
                // becomes 40.
                Paso("−") { t.manual = (t.manual - 5).coerceAtLeast(40) }
                // Step-based autosize shrinks the number from 42 sp down to 22 sp, so it stays on
                // one line between the buttons.
                BasicText(
                    "${t.manual}°",
                    modifier = Modifier.weight(1f),
                    style = TextStyle(color = Texto, fontSize = 42.sp, fontFamily = Titulos,
                        textAlign = TextAlign.Center),
                    softWrap = false,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(minFontSize = 22.sp, maxFontSize = 42.sp)
                )
                // The ceiling is 90. For example, 85 + 5 = 90, and pressing again stays at 90.
                Paso("+") { t.manual = (t.manual + 5).coerceAtMost(90) }
                Box(
                    modifier = Modifier
                        .height(54.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, Oro, RoundedCornerShape(14.dp))
                        .clickable { t.guardando = true }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center
                ) { Text("Guardar", color = OroClaro, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
            }
            Boton("Calentar a ${t.manual}°", Calor, Color(0xFF22100A), Modifier.fillMaxWidth()) {
                // A manual request is "C" followed by the degrees, e.g. "C75".
                pedirCalentar("C${t.manual}")
            }
        }

        // ---- Salida: cambiar de pava ----
        Boton("Cambiar de pava", Noche2, Texto, Modifier.fillMaxWidth(), borde = Petrol) { cambiar() }

        Text("ALRARO · app 0.7", fontSize = 12.sp, letterSpacing = 2.sp, color = Petrol,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
}
