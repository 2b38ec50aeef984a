@file:JvmName("MainActivityKt")

package net.alraro.pava

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

// The alarm card composable (CuadroAlarma) and the small state accessors it uses. The card loads
// the alarm and its saved sound settings, keeps the editable fields in remembered state, and opens
// the settings dialog (sound selector) while "ajustando" is set.
@Composable
fun CuadroAlarma(
    t: Tablero, i: Int, ordenar: (String) -> Unit,
    elegirSonido: (tipo: String, onElegido: (uri: String, nombre: String) -> Unit) -> Unit,
    alGuardarSonora: () -> Unit,
    nombreCelular: String,
) {
    val ctx = LocalContext.current
    val a = t.alarmas[i]
    val nueva = a.libre
    // remember has no key, so the saved settings load once while the card stays composed, and a
    // later change to t or i does not reload them.
    val guardada = remember { Despertador.ajustes(ctx, t.nombre, i) }   // ajustes sonora guardados

    // La vista muestra la hora que actúa en la pava: la propia, o la del celular si va Sync.
    val (horaVista, diasVista) = Despertador.horaDeAlarma(a)

    // Campos editables de la alarma.
    val fNombre  = remember { mutableStateOf(if (nueva) "" else a.nombre) }
    // hhmm holds minutes since midnight, for example 450 gives hour 7 and minute 30. With Sync the
    // fields start from the phone-driven time instead.
    val fHh      = remember { mutableStateOf((if (a.sync) horaVista else a.hhmm) / 60) }
    val fMm      = remember { mutableStateOf((if (a.sync) horaVista else a.hhmm) % 60) }
    // A new alarm starts with all seven day bits set. A synced one shows the days that actually
    // apply.
    val fDias    = remember { mutableStateOf(if (nueva) 0b1111111 else if (a.sync) diasVista else a.dias) }
    val fProg    = remember { mutableStateOf(a.prog) }
    val fTemp    = remember { mutableStateOf(a.temp) }
    val fSync    = remember { mutableStateOf(a.sync) }
    // A new alarm takes the saved default offset, while an existing one keeps its own value.
    val fAntes   = remember { mutableStateOf(if (nueva) guardada.antes else a.antes) }   // por alarma
    val sonOn    = remember { mutableStateOf(guardada.sonido) }
    val sonNom   = remember { mutableStateOf(guardada.sonidoNombre) }
    val vibrar   = remember { mutableStateOf(guardada.vibrar) }
    val posponer = remember { mutableStateOf(guardada.posponer) }
    val posMin   = remember { mutableStateOf(guardada.posponerMin) }
    val posVeces = remember { mutableStateOf(guardada.posponerVeces) }
    // ¿se está eligiendo el sonido (ventana aparte)?
    val ajustando = remember { mutableStateOf(false) }
    val falta    = remember { mutableStateOf("") }

    // ¿Cuánto arranca la pava respecto a mi hora sonando? (informativo, referido a hh:mm de la alarma)
    val antesPreview = leerAntes(fAntes)
    // A negative offset means the kettle starts earlier, so -5 reads "5 min antes".
    val desfase = when { antesPreview < 0 -> "la pava arranca ${-antesPreview} min antes"
                         antesPreview > 0 -> "la pava arranca $antesPreview min después"
                         else -> "la pava arranca a la misma hora" }

    // Keyed on t, the close lambda is rebuilt only when the board changes. Setting editando to -1
    // closes the card.
    val cerrar = remember(t) { { t.editando = -1 } }
    Cuadro(alCerrar = cerrar) { cuadroAlarmaContenido(nueva, fNombre, fHh, fMm, fDias, t, fProg, fTemp, desfase, fSync, sonNom, vibrar, falta, ajustando, i, nombreCelular, ordenar, ctx, alGuardarSonora, fAntes, sonOn, posponer, posMin, posVeces) }
    // Ventana de ajustes de alarma (selector de sonido), encima del cuadro
    if (leerAjustando(ajustando)) { val cerrarA = remember { { escribirAjustando(ajustando, false) } }; Cuadro(alCerrar = cerrarA) { cuadroAlarmaAjustes(fAntes, elegirSonido, sonOn, sonNom, vibrar, posponer, posMin, posVeces, ajustando) } }
}

/**
 * These accessors only read or write the state value, with no checks.
 */
private fun leerNombre(s: MutableState<String>) = s.value
private fun escribirNombre(s: MutableState<String>, v: String) { s.value = v }
private fun leerHora(s: MutableState<Int>) = s.value
private fun escribirHora(s: MutableState<Int>, v: Int) { s.value = v }
private fun leerMinuto(s: MutableState<Int>) = s.value
private fun escribirMinuto(s: MutableState<Int>, v: Int) { s.value = v }
private fun leerDias(s: MutableState<Int>) = s.value
private fun escribirDias(s: MutableState<Int>, v: Int) { s.value = v }
private fun leerProg(s: MutableState<Int>) = s.value
private fun escribirProg(s: MutableState<Int>, v: Int) { s.value = v }
private fun leerTemp(s: MutableState<Int>) = s.value
private fun escribirTemp(s: MutableState<Int>, v: Int) { s.value = v }
private fun leerSync(s: MutableState<Boolean>) = s.value
private fun escribirSync(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun leerAntes(s: MutableState<Int>) = s.value
private fun escribirAntes(s: MutableState<Int>, v: Int) { s.value = v }
private fun leerSonido(s: MutableState<String>) = s.value
