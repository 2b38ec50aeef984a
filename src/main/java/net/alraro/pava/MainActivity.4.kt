package net.alraro.pava

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Noche2 = Color(0xFF0B2230)
private val Petrol = Color(0xFF205165)
private val Oro = Color(0xFFD9A85A)
private val OroClaro = Color(0xFFEFCB8C)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)
private val FondoAviso = Color(0xFF3A2A12)
private val Titulos = FontFamily.Serif

// Aviso: una fila de texto de ayuda, con una acción opcional tocable a la derecha.
@Composable
fun Aviso(texto: String, accion: String? = null, alTocar: () -> Unit = {}) {
    Row(
        modifier = Modifier
            .fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(FondoAviso)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes the message take the leftover width, so a long message wraps instead of
        // pushing the action off the row.
        Text(
            texto, color = OroClaro, fontSize = 15.sp, modifier = Modifier.weight(1f),
        )
        // With no action text, nothing is tappable and alTocar is never called.
        if (accion != null) {
            // Acción subrayada y tocable, en la misma fila que el aviso
            Text(
                accion, color = OroClaro, fontSize = 15.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .clickable { alTocar() }
                    .padding(start = 10.dp, top = 6.dp, bottom = 6.dp),
            )
        }
    }
}

@Composable
fun PantallaInicio(t: Tablero, alConectar: () -> Unit, alElegir: (BluetoothDevice, String) -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null description marks the image as decorative, so screen readers skip it.
        Image(
            painter = painterResource(R.drawable.triskel),
            contentDescription = null,
            modifier = Modifier.size(96.dp),
        )
        Text(
            "Tu pava",
            color = Texto, fontSize = 30.sp, fontFamily = Titulos
        )
        Text(
            "Acércate a la pava y toca Conectar.", color = Suave, fontSize = 16.sp,
            textAlign = TextAlign.Center
        )

        Boton("Conectar", Oro, Color(0xFF1B1408), Modifier.fillMaxWidth()) {
            // Taps while a connection is in progress are ignored, so repeated presses never start
            // a second attempt.
            if (!t.conectando) alConectar()
        }

        if (t.elegir) {
            // The device list appears only while t.elegir is set. An entry whose address matches
            // t.ultima gets a "(la última)" suffix on its label only.
            t.encontradas.forEach { (dev, nombre) ->
                val etiqueta = if (dev.address == t.ultima) "$nombre  (la última)" else nombre
                // The callback receives the plain name, never the suffixed label.
                Boton(
                    etiqueta, Noche2, Texto, Modifier.fillMaxWidth(),
                    borde = Petrol
                ) { alElegir(dev, nombre) }
            }
        }

        // The status note from the board is always shown, even when empty.
        Text(
            t.nota,
            color = Suave,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Text(
            "app 0.7",
            color = Petrol,
            fontSize = 12.sp
        )    }
}
