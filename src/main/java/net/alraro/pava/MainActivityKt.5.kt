package net.alraro.pava

import android.content.Context
import androidx.compose.runtime.MutableState

// Toggles weekday d in the alarm dialog's day mask.
private fun toggleDia(d: Int, diasDelegate: MutableState<Int>) { setCuadroAlarmaDias(diasDelegate, cuadroAlarmaDias(diasDelegate) xor (1 shl d)) }

/**
 * Save action of the alarm editor: rebuilds the L<slot> line, then registers
 * or removes the phone alarm for this slot.
 */
private fun guardarAlarma(tablero: Tablero, nombreCelular: String, ordenar: (String) -> Unit, indice: Int, ctx: Context, alGuardarSonora: () -> Unit, nombreDelegate: MutableState<String>, horaDelegate: MutableState<Int>, minutoDelegate: MutableState<Int>, diasDelegate: MutableState<Int>, syncDelegate: MutableState<Boolean>, antesDelegate: MutableState<Int>, faltaDelegate: MutableState<String>, progDelegate: MutableState<Int>, tempDelegate: MutableState<Int>, sonidoDelegate: MutableState<String>, sonidoNombreDelegate: MutableState<String>, vibrarDelegate: MutableState<Boolean>, posponerDelegate: MutableState<Boolean>, posponerMinDelegate: MutableState<Int>, posponerVecesDelegate: MutableState<Int>) {
    // Semicolons are stripped because they separate the fields of the command line sent below. The
    // name is capped at 16 characters.
    val nombre = cuadroAlarmaNombre(nombreDelegate).filter { it != ';' && it != '"' && it != '\\' }.trim().take(16)
    val hhmmReal = cuadroAlarmaHora(horaDelegate) * 60 + cuadroAlarmaMinuto(minutoDelegate)   // instant the alarm rings

    // When synced, the stored time is shifted by antes, wrapping into the previous or next day.
    val fired = if (cuadroAlarmaSync(syncDelegate)) {
        val anchor = hhmmReal + cuadroAlarmaAntes(antesDelegate)
        // Example: ringing at 00:10 (10) with antes -30 gives -20, stored as 1420 (23:40) with the
        // day mask moved back one day. Past 1439 it wraps forward instead.
        when { anchor < 0 -> 1440 + anchor to Despertador.diasAtras(cuadroAlarmaDias(diasDelegate)); anchor >= 1440 -> anchor - 1440 to Despertador.diasAdelante(cuadroAlarmaDias(diasDelegate)); else -> anchor to cuadroAlarmaDias(diasDelegate) }
    } else hhmmReal to cuadroAlarmaDias(diasDelegate)

    // Block saving if the time clashes with another active alarm on this board.
    val chocada = tablero.alarmas.withIndex().firstOrNull { (j, o) -> j != indice && !o.libre && o.activa && seCruzan(fired.first, fired.second, o.hhmm, o.dias) }?.value
    // Returning here leaves the editor open and sends nothing, so the phone alarm stays as it was.
    if (chocada != null) { setCuadroAlarmaFalta(faltaDelegate, horarioReservado(chocada, tablero.idCelular)); return }
    val nombreFinal = nombre.ifEmpty { "Programa ${indice + 1}" }
    val alarm = Alarma(true, fired.first, fired.second, cuadroAlarmaProg(progDelegate), cuadroAlarmaTemp(tempDelegate), cuadroAlarmaSync(syncDelegate), cuadroAlarmaAntes(antesDelegate), tablero.idCelular, nombreFinal, nombreCelular)
    ordenar("L${indice + 1};${alarm.texto()}")
    // Register the alarm on the phone only when synced; otherwise remove it.
    if (cuadroAlarmaSync(syncDelegate)) {
        // The phone rings at the unshifted time and days, while the board keeps the shifted ones.
        Despertador.guardar(ctx, tablero.nombre, indice, nombreFinal, hhmmReal, cuadroAlarmaDias(diasDelegate), queCalienta(alarm, tablero.programas), fired.first, true, Sonora(cuadroAlarmaAntes(antesDelegate), cuadroAlarmaSonido(sonidoDelegate), cuadroAlarmaSonidoNombre(sonidoNombreDelegate), cuadroAlarmaVibrar(vibrarDelegate), cuadroAlarmaPosponer(posponerDelegate), cuadroAlarmaPosponerMin(posponerMinDelegate), cuadroAlarmaPosponerVeces(posponerVecesDelegate)))
        alGuardarSonora()
    } else Despertador.borrar(ctx, tablero.nombre, indice)
    // The editor closes only after a successful save.
    tablero.editando = -1
}
