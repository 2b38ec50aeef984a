package net.alraro.pava

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// === Colores ============================================================
private val Noche2 = Color(0xFF0B2230)
private val Petrol = Color(0xFF205165)
private val Oro = Color(0xFFD9A85A)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)

// Títulos con serif.
private val Titulos = FontFamily.Serif

/** Contenido del cuadro que confirma borrar el programa [i]. */
@Composable private fun CuadroBorrarContenido(a: Alarma, t: Tablero, ordenar: (String) -> Unit, i: Int, ctx: Context) {
    Text(text = "Borrar programa", color = Texto, fontSize = 22.sp, fontFamily = Titulos)
    Text(
        text = "\"${a.nombre}\" se borra de la pava" + if (a.sync) " junto con su alarma sonora." else ".",
        color = Suave, fontSize = 15.sp,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Boton("Cancelar", Noche2, Texto, Modifier.weight(1f), Petrol) { t.borrando = -1 }
        Boton("Borrar", Oro, Color(0xFF1B1408), Modifier.weight(1f)) {
            // The device command numbers slots from 1, while i is a 0-based index, so i = 0 sends
            // "X1".
            ordenar("X${i + 1}")
            // The local alarm is keyed by the device name and the 0-based index, not the slot
            // number.
            Despertador.borrar(ctx, t.nombre, i)
            // Setting -1 closes the dialog, after the command has already been sent.
            t.borrando = -1
        }
    }
}

@Composable
fun CuadroLiberar(t: Tablero, i: Int, ordenar: (String) -> Unit) {
    val ctx = LocalContext.current
    val a = t.alarmas[i]
    // Ownership decides both the warning text and whether the local alarm for this slot is
    // removed.
    val mia = a.dueno == t.idCelular
    // Dismissing the dialog resets liberando just like Cancelar, so nothing is sent to the device.
    Cuadro(alCerrar = { t.liberando = -1 }) {
        Text(text = "Liberar este programa", color = Texto, fontSize = 22.sp, fontFamily = Titulos)
        Text(
            text = if (mia) "\"${a.nombre}\" se borra y el lugar queda libre."
                   else "\"${a.nombre}\" fue configurado desde otro celular. Si lo liberas, " +
                        "ese celular deja de manejarlo y el lugar queda libre para configurarlo de nuevo.",
            color = Suave, fontSize = 15.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Boton("Cancelar", Noche2, Texto, Modifier.weight(1f), Petrol) { t.liberando = -1 }
            Boton("Liberar", Oro, Color(0xFF1B1408), Modifier.weight(1f)) {
                // Same 1-based slot command as when deleting, so i = 2 sends "X3".
                ordenar("X${i + 1}")
                // Solo el celular dueño tiene la alarma sonora para borrar
                if (mia) Despertador.borrar(ctx, t.nombre, i)
                t.liberando = -1
            }
        }
    }
}
