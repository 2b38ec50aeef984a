package net.alraro.pava

import androidx.compose.foundation.background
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Niebla = Color(0xFF133647)
private val Oro = Color(0xFFD9A85A)
private val Texto = Color(0xFFEAF2F4)

/**
 * Tapping only calls alTocar; the caller must pass the new elegida back.
 */
@Composable
fun Ficha(texto: String, elegida: Boolean, modifier: Modifier = Modifier, alTocar: () -> Unit) {
    // Clip precedes background and clickable so the fill and ripple follow the rounded corners;
    // padding comes last, so the whole padded area stays tappable.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (elegida) Oro else Niebla)
            .clickable { alTocar() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // Dark text on gold keeps contrast when selected.
        Text(
            text = texto,
            color = if (elegida) Color(0xFF1B1408) else Texto,
            fontSize = 15.sp,
            fontWeight = if (elegida) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}
