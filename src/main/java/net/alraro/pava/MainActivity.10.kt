package net.alraro.pava

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import androidx.compose.foundation.shape.CircleShape

// Paleta.
private val Noche2 = Color(0xFF0B2230)
private val Niebla = Color(0xFF133647)
private val Petrol = Color(0xFF205165)
private val Oro = Color(0xFFD9A85A)
private val OroClaro = Color(0xFFEFCB8C)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)
private val Alerta = Color(0xFFF0B46A)
// Nombres de los dias, de lunes a domingo.
private val DIAS = listOf("L", "M", "M", "J", "V", "S", "D")

// Titulos en serif.
private val Titulos = FontFamily.Serif

// --- Cuadro para crear o editar un programa de alarma -----------------------
// Nombre, hora del dia, dias de la semana (bit i = DIAS[i]), memoria o
// temperatura manual, alarma sonora y botones para cancelar o guardar.
@Composable
@Suppress("UNUSED_PARAMETER")
fun CuadroAlarma(
    nueva: Boolean,
    nombre: MutableState<String>, hora: MutableState<Int>, minuto: MutableState<Int>,
    dias: MutableState<Int>, t: Tablero, prog: MutableState<Int>, temp: MutableState<Int>,
    desfase: String, sync: MutableState<Boolean>, sonidoNombre: MutableState<String>,
    vibrar: MutableState<Boolean>, falta: MutableState<String>,
    ajustando: MutableState<Boolean>, i: Int,
    nombreCelular: String, ordenar: (String) -> Unit, ctx: Context,
    alGuardarSonora: () -> Unit, antes: MutableState<Boolean>, sonido: MutableState<String>,
    posponer: MutableState<Boolean>, posponerMin: MutableState<Int>, posponerVeces: MutableState<Int>,
) {
    Text(if (nueva) "Nuevo programa" else "Programa", color = Texto, fontSize = 22.sp, fontFamily = Titulos)

    CampoNombre(nombre.value) { nombre.value = it }

    // Hora del dia.
    Rotulo("Hora")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Stepping down adds 23 and takes the remainder, so 0 wraps to 23 and the value never goes
        // negative, which Kotlin's % would keep: (0 + 23) % 24 = 23.
        PasoChico("−") { hora.value = (hora.value + 23) % 24 }
        // Locale.US keeps ASCII digits whatever the device locale; the hour is unpadded, the
        // minute always two digits (7:05).
        Text(String.format(Locale.US, "%d", hora.value), color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        PasoChico("+") { hora.value = (hora.value + 1) % 24 }
        Text(":", color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        // Same wrap for minutes: (0 + 59) % 60 = 59, so minute stays in 0..59.
        PasoChico("−") { minuto.value = (minuto.value + 59) % 60 }
        Text(String.format(Locale.US, "%02d", minuto.value), color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        PasoChico("+") { minuto.value = (minuto.value + 1) % 60 }
    }

    // Dias de la semana.
    Rotulo("Días")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Here i is the day index, not the parameter i; bit i of dias matches DIAS[i], so Monday
        // is 1 and Sunday is 64.
        DIAS.forEachIndexed { i, n ->
            val on = (dias.value and (1 shl i)) != 0
            Box(
                modifier = Modifier.weight(1f).height(38.dp).clip(CircleShape)
                    .background(if (on) Oro else Niebla)
                    .clickable { val bit = 1 shl i; dias.value = if (on) dias.value and bit.inv() else dias.value or bit },
                contentAlignment = Alignment.Center,
            ) { Text(n, color = if (on) Color(0xFF1B1408) else Suave, fontSize = 14.sp, fontWeight = if (on) FontWeight.Medium else FontWeight.Normal) }
        }
    }
    // A mask of 0 is allowed and means the program runs once.
    if (dias.value == 0) {
        Text("Sin días marcados: una sola vez.", color = Suave, fontSize = 13.sp)
    }

    // La pava: una memoria programada o manual.
    Rotulo("Memorias")
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // prog stores the memory number counting from 1, so 0 is free to mean manual; this i is
        // the list index, not the parameter i.
        for ((i, p) in t.programas.withIndex()) {
            val on = prog.value == i + 1
            Column(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .background(if (on) Oro else Niebla)
                    .clickable { prog.value = i + 1 }
                    .padding(start = 6.dp, end = 6.dp, top = 10.dp, bottom = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // minLines = 2 keeps every memory card the same height when some names fit on one
                // line.
                Text(
                    p.nombre, color = if (on) Color(0xFF4A3410) else Suave,
                    fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 16.sp,
                    maxLines = 2, minLines = 2,
                )
                Text(
                    "${p.temp}°", color = if (on) Color(0xFF1B1408) else Texto,
                    fontSize = 26.sp, fontFamily = Titulos,
                )
            }
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ficha("Manual ${temp.value}°", prog.value == 0, Modifier.weight(1f)) { prog.value = 0 }
        // Changing the temperature switches to manual and moves in steps of 5 within 40..90, e.g.
        // 88 + 5 gives 90.
        PasoChico("−") { prog.value = 0; temp.value = (temp.value - 5).coerceAtLeast(40) }
        PasoChico("+") { prog.value = 0; temp.value = (temp.value + 5).coerceAtMost(90) }
    }

    // Alarma sonora: interruptor, resumen y acceso a sus ajustes.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Niebla).padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text("Activar alarma sonora", color = Texto, fontSize = 16.sp)
                // The time is passed as minutes of the day: 7:05 gives 7 * 60 + 5 = 425.
                Text(
                    if (sync.value)
                        "Suena a las ${horaTexto((hora.value * 60 + minuto.value))} · $desfase · ${sonidoNombre.value}" +
                            (if (vibrar.value) " · vibra" else "")
                    else
                        "La pava arranca a las ${horaTexto((hora.value * 60 + minuto.value))}. El celular no suena.",
                    color = Suave, fontSize = 13.sp,
                )
            }
            // Toggling the switch clears any pending warning.
            Interruptor(sync.value) { sync.value = it; falta.value = "" }
        }
        if (sync.value) {
            Text(
                "Ajustar alarma sonora ›",
                color = OroClaro,
                fontSize = 15.sp,
                modifier = Modifier.clickable { ajustando.value = true }.padding(top = 10.dp, bottom = 2.dp),
            )
        }
    }

    // Aviso de lo que falta y botones.
    if ((falta.value).isNotEmpty()) {
        Text(falta.value, color = Alerta, fontSize = 14.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Boton("Cancelar", Noche2, Texto, Modifier.weight(1f), Petrol) { t.editando = -1 }
        Boton("Guardar", Oro, Color(0xFF1B1408), Modifier.weight(1f)) {
            // Guarda el programa elegido y, con la alarma sonora encendida,
            // avisa para programarla.
            val m = prog.value
            // With manual (m = 0) this looks up index -1, which getOrNull turns into null.
            val mem = t.programas.getOrNull(m - 1)
            // A blank name takes the chosen memory's name, or "Alarma" in manual mode.
            val titulo = nombre.value.trim().ifEmpty { mem?.nombre ?: "Alarma" }
            // The manual temperature is stored even when a memory is chosen; i and the day mask go
            // alongside.
            t.guardarPrograma(
                Programa(titulo, temp.value, hora.value, minuto.value, m, posponerMin.value, posponerVeces.value),
                i, dias.value,
            )
            // The alarm callback runs only after the program has been saved and only with the
            // sound switch on.
            if (sync.value) {
                alGuardarSonora()
            }
            // Both buttons close the dialog by setting editando to -1.
            t.editando = -1
        }
    }
}
