package net.alraro.pava

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colores
private val Niebla = Color(0xFF133647)      // fondo de las tarjetas de alarma
private val Petrol = Color(0xFF205165)
private val OroClaro = Color(0xFFEFCB8C)
private val Teal = Color(0xFF6FCFC3)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)

// Tipografía: serif para títulos
private val Titulos = FontFamily.Serif

/**
 * Lists every slot in t.alarmas; the slot position i is the index written to t.editando,
 * t.liberando or t.borrando, so it must match the order of t.alarmas.
 */
@Composable
fun PantallaAlarmas(t: Tablero, ordenar: (String) -> Unit, permitir: () -> Unit, volver: () -> Unit) {
    // The context is read here because a composition local can't be read inside the click
    // callbacks.
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // La casita: el camino de vuelta
            Column(
                Modifier.clickable { volver() }.padding(end = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Casita(OroClaro, Modifier.size(26.dp))
                Text("Principal", color = OroClaro, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            // The dot is Teal while connected and Suave otherwise, matching the label beside it.
            Box(Modifier.padding(top = 6.dp).size(9.dp).clip(CircleShape)
                .background(if (t.conectada) Teal else Suave))
            Text(if (t.conectada) "conectada" else "sin conexión",
                Modifier.padding(start = 6.dp, top = 2.dp), color = Suave, fontSize = 13.sp)
        }
        Text("Programas", fontSize = 24.sp, fontFamily = Titulos, color = Texto,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)

        // This warning has no action button because both action arguments are null.
        if (t.sinHora) {
            Aviso("La pava perdió la hora. Revisa la pila del reloj: los programas no van a arrancar hasta que la cambies.", null, null)
        }
        // Shown only while at least one permission is missing; "Permitir" calls permitir.
        if (t.faltaPermiso.isNotEmpty()) {
            Aviso(textoPermiso(t.faltaPermiso), "Permitir", permitir)
        }

        t.alarmas.forEachIndexed { i, a ->
            val forma = RoundedCornerShape(16.dp)
            // An empty slot is checked first, so it never counts as another phone's program,
            // whatever its dueno holds.
            if (a.libre) {
                // Ranura vacía: tocándola se empieza a editar
                Box(
                    Modifier.fillMaxWidth().clip(forma).border(1.dp, Petrol, forma)
                        .clickable { t.editando = i }.padding(14.dp),
                    contentAlignment = Alignment.Center
                ) { Text("+ Nuevo programa", color = Suave, fontSize = 15.sp) }
            } else if (a.dueno != t.idCelular) {
                // Programa de otro celular: se muestra atenuado, con quién lo mandó
                Row(
                    Modifier.fillMaxWidth().clip(forma).background(Niebla).alpha(0.55f)
                        .clickable { t.liberando = i }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(horaTexto(a.hhmm), fontSize = 30.sp, fontFamily = Titulos, color = Suave,
                        modifier = Modifier.width(92.dp))
                    Column(Modifier.weight(1f)) {
                        // Unnamed programs are labelled by position, so slot 0 shows "Programa 1".
                        Text((a.nombre.ifEmpty { "Programa ${i+1}" }) + if (!a.activa) " · apagado" else "",
                            color = Suave, fontSize = 16.sp)
                        // "Una vez" lleva su fecha
                        Text((if (a.dias == 0) fechaAlarmaUnaVez(a) else diasTexto(a.dias)) + " · " + queCalienta(a, t.programas),
                            color = Suave, fontSize = 13.sp)
                        // An empty celu shows "otro celular".
                        Text("Desde " + a.celu.ifEmpty { "otro celular" }, color = Suave, fontSize = 13.sp)
                    }
                }
            } else {
                // Ranura propia: tocándola se edita
                Row(
                    Modifier.fillMaxWidth().clip(forma).background(Niebla)
                        .clickable { t.editando = i }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Despite its name, this is a text color: a switched-off own program is dimmed
                    // to Suave instead of made transparent.
                    val alpha = if (a.activa) Texto else Suave
                    Text(horaTexto(a.hhmm), fontSize = 30.sp, fontFamily = Titulos, color = alpha,
                        modifier = Modifier.width(92.dp))
                    Column(Modifier.weight(1f)) {
                        Text(a.nombre.ifEmpty { "Programa ${i+1}" }, color = alpha, fontSize = 16.sp)
                        // dias == 0 marks a one-time program, so its date replaces the day list;
                        // synced programs also show the time from Despertador.horaDeAlarma.
                        Text((if (a.dias == 0) fechaAlarmaUnaVez(a) else diasTexto(a.dias)) + " · " + queCalienta(a, t.programas) +
                            (if (a.sync) " · 🔔 ${horaTexto(Despertador.horaDeAlarma(a).first)}" else ""),
                            color = Suave, fontSize = 13.sp)
                    }
                    // The toggle goes through alternarActiva, which receives ordenar and the
                    // context read above.
                    Interruptor(a.activa) { prender -> alternarActiva(t, ordenar, i, a, ctx, prender) }
                }
            }
            // Only own, non-empty slots offer deleting; another phone's program is reached by
            // tapping its card instead.
            if (!a.libre && a.dueno == t.idCelular) {
                // Link sutil debajo de los programas PROPIOS (los ajenos tienen su propio gesto)
                Text("Borrar programa",
                    color = OroClaro, fontSize = 14.sp,
                    modifier = Modifier.clickable { t.borrando = i }
                        .padding(start = 14.dp, top = 2.dp, bottom = 4.dp),
                    textDecoration = TextDecoration.Underline)
            }
        }
        Text("EJEMPLOTEC · app 0.7", Modifier.fillMaxWidth(), color = Petrol, fontSize = 12.sp,
            letterSpacing = 2.sp, textAlign = TextAlign.Center)
    }
}
