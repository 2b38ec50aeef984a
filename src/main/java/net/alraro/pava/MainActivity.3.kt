package net.alraro.pava

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Paleta ──────────────────────────────────────────────
private val Petrol = Color(0xFF205165)
private val Teal = Color(0xFF6FCFC3)
private val Suave = Color(0xFF9DB4BD)

@Composable
fun Casita(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // el dibujo usa una cuadrícula de 24 unidades de ancho
        val k = size.width / 24f
        // The stroke is 1.8 grid units wide, for example 3.6 px on a 48 px canvas where k is 2.
        val trazo = Stroke(width = 1.8f * k, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun Float.X() = this * k
        // Y also scales by the width-based k, so the house keeps its shape. The drawing reaches
        // 20.9 units with the stroke, so a canvas shorter than about 21/24 of its width clips the
        // floor.
        fun Float.Y() = this * k
        // tejado
        drawPath(Path().apply { moveTo(3f.X(), 11.5f.Y()); lineTo(12f.X(), 4f.Y()); lineTo(21f.X(), 11.5f.Y()) }, color, style = trazo)
        // paredes
        drawPath(Path().apply { moveTo(5.5f.X(), 10f.Y()); lineTo(5.5f.X(), 20f.Y()); lineTo(18.5f.X(), 20f.Y()); lineTo(18.5f.X(), 10f.Y()) }, color, style = trazo)
        // puerta
        drawPath(Path().apply { moveTo(10f.X(), 20f.Y()); lineTo(10f.X(), 14f.Y()); lineTo(14f.X(), 14f.Y()); lineTo(14f.X(), 20f.Y()) }, color, style = trazo)
    }
}

@Composable
fun Rotulo(texto: String) {
    Text(
        text = texto.uppercase(), color = Suave, fontSize = 13.sp, letterSpacing = 1.sp,
        modifier = Modifier.padding(start = 2.dp, top = 4.dp)
    )
}

@Composable
fun Interruptor(prendido: Boolean, alCambiar: (Boolean) -> Unit) {
    val fondo = if (prendido) Teal else Petrol
    // The 13dp radius is half the 26dp height, which gives a pill shape. Padding comes after
    // clickable, so the whole track takes taps. The 20dp knob fills the 20dp inner height and
    // slides across the 40dp inner width.
    Box(
        modifier = Modifier
            .width(46.dp).height(26.dp).clip(RoundedCornerShape(13.dp)).background(fondo)
            .clickable { alCambiar(!prendido) }.padding(3.dp),
        contentAlignment = if (prendido) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(
            modifier = Modifier
                .size(20.dp).clip(CircleShape)
                .background(if (prendido) Color(0xFF062A28) else Suave)
        )
    }
}
