package net.alraro.pava

import android.bluetooth.BluetoothDevice

// Eventos que la app recibe de la conexión con la pava.
interface Oyente {
    fun paso(texto: String)
    fun programa(i: Int, texto: String)
    fun alarma(i: Int, texto: String)
    /**
     * reconectar defaults to false, so callers can omit it for plain notices.
     */
    fun aviso(texto: String, reconectar: Boolean = false)
    fun mensaje(texto: String, alEntrar: Boolean)
    fun estado(texto: String)
    fun fallo(texto: String)
    fun encontrada(aparato: BluetoothDevice, nombre: String)
    fun busquedaTerminada()
    fun conectada()
    fun desconectada()
}
