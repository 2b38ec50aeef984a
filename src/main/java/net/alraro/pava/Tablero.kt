package net.alraro.pava

import android.bluetooth.BluetoothDevice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

// La "pizarra" del mando: lo que se ve en la pantalla.
// Cada campo es estado de Compose: al cambiar, la pantalla se redibuja.
class Tablero {
    // Pestana y dialogos
    var enPrincipal by mutableStateOf(false)
    /**
     * The screen is chosen by this text key, starting at "principal".
     */
    var pantalla by mutableStateOf("principal")
    var nota by mutableStateOf("")                 // dialogo de aviso
    // Conexion BLE
    var conectando by mutableStateOf(false)        // hay un intento en curso
    var conectada by mutableStateOf(false)         // hay un enlace ble abierto
    var elegir by mutableStateOf(false)            // mostrar el dialogo que pide elegir pava
    var ultima: String? by mutableStateOf(null)    // ultima pava usada
    // Pavas vistas mientras se escanea: dispositivo + nombre.
    val encontradas: SnapshotStateList<Pair<BluetoothDevice, String>> = mutableStateListOf<Pair<BluetoothDevice, String>>()
    // Estado leido de la pava
    var nombre by mutableStateOf("Pava")
    /**
     * Starts null, meaning no temperature has been read yet.
     */
    var temp: Float? by mutableStateOf(null)
    var estado by mutableStateOf("reposo")
    var objetivo by mutableStateOf(75)
    var origen by mutableStateOf("")
    var mensaje by mutableStateOf("")
    var aviso by mutableStateOf("")
    var avisoReconectar by mutableStateOf(false)
    var sinHora by mutableStateOf(false)
    // Memorias y alarmas
    val programas = mutableStateListOf(Programa("Memoria 1", 70), Programa("Memoria 2", 75), Programa("Memoria 3", 80))
    /**
     * Five alarm slots, all built with Alarma defaults.
     */
    val alarmas = mutableStateListOf(Alarma(), Alarma(), Alarma(), Alarma(), Alarma())
    // El dial del modo manual
    var manual by mutableStateOf(75)
    // Identificador de este celular
    var idCelular = ""
    // Operacion en curso mientras la pava responde
    var guardando by mutableStateOf(false)
    var editando by mutableStateOf(-1)        // memoria en edicion (-1 = ninguna)
    var liberando by mutableStateOf(-1)       // -1 = ninguna
    var borrando by mutableStateOf(-1)        // memoria que se esta borrando (-1 = ninguna)
    var confirmando by mutableStateOf("")      // texto del dialogo de confirmacion (vacio = ninguno)
    var faltaPermiso by mutableStateOf("")      // permiso que hace falta (vacio = ninguno)

    /**
     * A plain field, not Compose state, so changing it never redraws the screen.
     */
    var notifPedidas = false
}
