package net.alraro.pava

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Teal = Color(0xFF6FCFC3)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)
// Títulos con serif.
private val Titulos = FontFamily.Serif

@Composable
fun Cabecera(t: Tablero, titulo: String? = null, volver: (() -> Unit)? = null) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A back action replaces the logo.
        if (volver != null) {
            Text("‹", color = Texto, fontSize = 26.sp, modifier = Modifier.clickable { volver() }.padding(end = 12.dp))
        } else {
            // Decorative logo, so screen readers skip it.
            Image(painter = painterResource(R.drawable.triskel), contentDescription = null, modifier = Modifier.size(30.dp))
        }
        // weight(1f) gives the title all leftover width, pushing the dot and status to the right
        // edge. No start padding with a back arrow, whose own end padding already spaces it; a
        // null titulo shows t.nombre.
        Text(titulo ?: t.nombre, color = Texto, fontSize = 20.sp, fontFamily = Titulos, modifier = Modifier.weight(1f).padding(start = if (volver != null) 0.dp else 10.dp))
        // Dot color and label both follow t.conectada.
        Box(Modifier.size(9.dp).clip(CircleShape).background(if (t.conectada) Teal else Suave))
        Text(if (t.conectada) "conectada" else "sin conexión", color = Suave, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
    }
}
