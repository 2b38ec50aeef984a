package net.alraro.pava

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The alarm-screen helper that applies a toggle to one alarm and the two small
// tappable labelled button composables.

private val Niebla = Color(0xFF133647)
private val Texto = Color(0xFFEAF2F4)

// Turning an alarm on is refused when another active, non-free alarm overlaps its schedule.
private fun alternarAlarma(t: Tablero, ordenar: (String) -> Unit, i: Int, a: Alarma, ctx: Context, prender: Boolean) {
    // Turning an alarm off is never checked for clashes.
    val choque = if (prender) {
        // A clash skips the alarm itself, free alarms and inactive ones; the first match found is
        // reported.
        t.alarmas.withIndex().firstOrNull { (j, otra) ->
            j != i && !otra.libre && otra.activa && seCruzan(a.hhmm, a.dias, otra.hhmm, otra.dias)
        }?.value
    } else null
    if (choque != null) {
        // On a clash nothing is sent, so the alarm stays as it was and only the notice changes.
        t.aviso = horarioReservado(choque, t.idCelular)
    } else {
        // The command index is one-based: i = 0 sends "L1;…".
        ordenar("L" + (i + 1) + ";" + a.copy(prender).texto())
        if (a.sync) {
            Despertador.activar(ctx, t.nombre, i, prender)
        }
    }
}

@Composable
fun Paso(signo: String, alTocar: () -> Unit) {
    // Clipping before background and clickable keeps the fill and the touch ripple inside the
    // rounded corners.
    Box(
        Modifier
            .size(54.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Niebla)
            .clickable { alTocar() },
        contentAlignment = Alignment.Center
    ) {
        Text(signo, color = Texto, fontSize = 28.sp)
    }
}

@Composable
fun PasoChico(signo: String, alTocar: () -> Unit) {
    Box(
        Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Niebla)
            .clickable { alTocar() },
        contentAlignment = Alignment.Center
    ) {
        Text(signo, color = Texto, fontSize = 22.sp)
    }
}
