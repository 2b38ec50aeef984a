package net.alraro.pava

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val Noche = Color(0xFF071720)
private val Noche2 = Color(0xFF0B2230)
private val Petrol = Color(0xFF205165)
private val Oro = Color(0xFFD9A85A)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)

/** Campo de texto con etiqueta corta. Limita a 16 caracteres. */
@Composable
fun CampoNombre(valor: String, alCambiar: (String) -> Unit) {
    Column {
        Text("Nombre", fontSize = 13.sp, color = Suave)
        // Edits that would go past 16 characters are dropped whole, not cut down. A paste that
        // overflows leaves the old value unchanged.
        BasicTextField(
            value = valor,
            onValueChange = { if (it.length <= 16) alCambiar(it) },
            singleLine = true,
            textStyle = TextStyle(fontSize = 17.sp, color = Texto),
            cursorBrush = SolidColor(Oro),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Noche)
                .border(1.dp, Petrol, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 13.dp),
        )
    }
}

/**
 * Diálogo a todo el ancho con el contenido en una columna desplazable.
 * DialogProperties(usePlatformDefaultWidth = false) evita el ancho por defecto de la plataforma.
 */
@Composable
fun Cuadro(alCerrar: () -> Unit, contenido: @Composable () -> Unit) {
    Dialog(onDismissRequest = alCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Modifier order matters here. The outer padding leaves a 14dp side margin and a 24dp top
        // and bottom margin outside the card. Clip comes before background so the 22dp corners are
        // filled. The final 16dp padding is inside the coloured card.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 24.dp)
                .verticalScroll(rememberScrollState())
                .clip(RoundedCornerShape(22.dp))
                .background(Noche2)
                .padding(16.dp),
        ) { contenido() }
    }
}

/** Diálogo para guardar en el programa elegido. */
@Composable
fun CuadroGuardar(t: Tablero, ordenar: (String) -> Unit) {
    // Starts at index 0, so t.programas must not be empty when this dialog opens.
    var elegido by remember { mutableStateOf(0) }
    // El nombre se reinicia con el del programa cada vez que cambia la elección.
    var nombre by remember(elegido) { mutableStateOf(t.programas[elegido].nombre) }
    // Dismissing only clears t.guardando and does not call ordenar.
    Cuadro(alCerrar = { t.guardando = false }) {
        Text("Guardar posición en el programa", color = Texto, fontSize = 18.sp)
        BasicTextField(
            value = nombre,
            onValueChange = { nombre = it },
            singleLine = true,
            textStyle = TextStyle(fontSize = 17.sp, color = Texto),
            cursorBrush = SolidColor(Oro),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Noche)
                .border(1.dp, Petrol, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 13.dp),
        )
    }
}
