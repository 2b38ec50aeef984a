package net.alraro.pava

import androidx.compose.runtime.MutableState

// ── HELPERS DE ESTADO DE CUADROALARMA ──────────────────────────────────────
// Leen y escriben los estados delegados usados en CuadroAlarma().

private fun setCuadroAlarmaSonido(sonido: MutableState<String>, s: String) {
    // Writing value goes through the Compose snapshot system, so composables that read this state
    // are scheduled to recompose.
    sonido.value = s
}

/**
 * A read made during composition subscribes the caller to later writes of this state.
 */
private fun getCuadroAlarmaSonidoNombre(sonidoNombre: MutableState<String>): String =
    sonidoNombre.value

private fun setCuadroAlarmaSonidoNombre(sonidoNombre: MutableState<String>, s: String) {
    sonidoNombre.value = s
}

private fun getCuadroAlarmaVibrar(vibrar: MutableState<Boolean>): Boolean =
    vibrar.value

private fun setCuadroAlarmaVibrar(vibrar: MutableState<Boolean>, z: Boolean) {
    vibrar.value = z
}

private fun getCuadroAlarmaPosponer(posponer: MutableState<Boolean>): Boolean =
    posponer.value

private fun setCuadroAlarmaPosponer(posponer: MutableState<Boolean>, z: Boolean) {
    posponer.value = z
}

private fun getCuadroAlarmaPosponerMin(posponerMin: MutableState<Int>): Int =
    posponerMin.value

/**
 * The value is stored as given, with no range check, so zero or negative minutes pass through
 * unchanged.
 */
private fun setCuadroAlarmaPosponerMin(posponerMin: MutableState<Int>, i: Int) {
    posponerMin.value = i
}

private fun getCuadroAlarmaPosponerVeces(posponerVeces: MutableState<Int>): Int =
    posponerVeces.value

/**
 * No bounds are enforced here, and any Int count is stored as is.
 */
private fun setCuadroAlarmaPosponerVeces(posponerVeces: MutableState<Int>, i: Int) {
    posponerVeces.value = i
}

private fun getCuadroAlarmaAjustando(ajustando: MutableState<Boolean>): Boolean =
    ajustando.value

private fun setCuadroAlarmaAjustando(ajustando: MutableState<Boolean>, z: Boolean) {
    ajustando.value = z
}

private fun getCuadroAlarmaFalta(falta: MutableState<String>): String =
    falta.value

private fun setCuadroAlarmaFalta(falta: MutableState<String>, s: String) {
    falta.value = s
}
