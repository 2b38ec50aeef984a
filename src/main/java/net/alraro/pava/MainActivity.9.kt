package net.alraro.pava

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Noche2     = Color(0xFF0B2230)
private val Petrol     = Color(0xFF205165)
private val Oro        = Color(0xFFD9A85A)
private val OroClaro   = Color(0xFFEFCB8C)
private val Texto      = Color(0xFFEAF2F4)
private val Suave      = Color(0xFF9DB4BD)
private val Titulos     = FontFamily.Serif

// Body of the save dialog: pick the memory slot to overwrite, name it and confirm.
@Composable
internal fun cuadroGuardarContenido(
    tablero: Tablero,
    nombre: MutableState<String>,
    elegido: MutableState<Int>,
    ordenar: (String) -> Unit,
) {
    Text(
        "Guardar ${tablero.manual}° en…",
        color = Texto, fontSize = 22.sp, fontFamily = Titulos,
    )
    Text(
        "Toca la memoria que quieres reemplazar.",
        color = Suave, fontSize = 15.sp,
    )
    tablero.programas.forEachIndexed { i, p ->
        val forma = RoundedCornerShape(14.dp)
        // Only the row whose index matches elegido is highlighted. An out-of-range elegido leaves
        // every row plain.
        val tocado = i == elegido.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(forma)
                .background(if (tocado) Color(0x1FD9A85A) else Color.Transparent)
                .border(1.dp, if (tocado) Oro else Petrol, forma)
                .clickable { elegido.value = i }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = p.nombre,
                modifier = Modifier.weight(1f),
                color = Texto, fontSize = 16.sp,
            )
            // The selected row previews its current temperature being replaced by the manual one.
            // Other rows show only their current value.
            Text(
                text = if (tocado) "${p.temp}° → ${tablero.manual}°"
                       else "ahora ${p.temp}°",
                color = if (tocado) OroClaro else Suave,
                fontSize = 14.sp,
            )
        }
    }
    CampoNombre(valor = nombre.value) { nombre.value = it }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Boton(
            texto = "Cancelar", fondo = Noche2, letra = Texto,
            modifier = Modifier.weight(1f),
            borde = Petrol,
        ) { tablero.guardando = false }
        Boton(
            texto = "Guardar", fondo = Oro, letra = Color(0xFF1B1408),
            modifier = Modifier.weight(1f),
        ) {
            // Slots are 1-based in the command while elegido is 0-based. For example, slot index 0
            // with manual 21 sends "G1;21;" followed by the name from nombreValido.
            ordenar("G${elegido.value + 1};${tablero.manual};${nombreValido(nombre.value, elegido.value)}")
            // The dialog closes only after the command has been handed to ordenar.
            tablero.guardando = false
        }
    }
}
