/*
 * STAND-IN for the kettle, not the real device and never part of the app: a plain pava on
 * Robolectric's Bluetooth shadows, for the tests and the start. It offers Ble's service (see the
 * top of Ble.kt) and answers from its own state, computed from the orders it gets.
 */
package net.alraro.pava

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class PavaFalsa(val nombre: String = "Pava cocina", val direccion: String = "AA:BB:CC:00:00:01") {
    var temp: Float? = 21.5f             // null: fuera de la base
    var estado = "reposo"                // reposo, calentando, manteniendo
    var objetivo = 75
    var mensaje = ""
    var hora: String? = null             // puesta por R
    var celular: String? = null          // puesto por Y
    val memorias = mutableListOf("70;Memoria 1", "75;Memoria 2", "80;Memoria 3")
    val programas = MutableList(N_ALARMAS) { LIBRE }
    val ordenes = mutableListOf<String>()

    private val servicio = BluetoothGattService(Ble.SERVICIO, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val cOrden = caracteristica(Ble.ORDEN, BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val cEstado = caracteristica(Ble.ESTADO, LEE or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val cMensaje = caracteristica(Ble.MENSAJE, LEE or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val cMemorias = List(3) { caracteristica(Ble.MEMORIA(it), LEE) }
    private val cProgramas = List(N_ALARMAS) { caracteristica(Ble.PROGRAMA(it), LEE) }
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    private fun caracteristica(uuid: UUID, propiedades: Int) =
        BluetoothGattCharacteristic(uuid, propiedades, BluetoothGattCharacteristic.PERMISSION_READ or
            BluetoothGattCharacteristic.PERMISSION_WRITE).also {
            if (propiedades and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                it.addDescriptor(BluetoothGattDescriptor(Ble.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            servicio.addCharacteristic(it)
        }

    /** La pava entra en el alcance del celular: la búsqueda la encuentra por su servicio. */
    fun enAlcance(adaptador: BluetoothAdapter): BluetoothDevice {
        val aparato = adaptador.getRemoteDevice(direccion)
        shadowOf(aparato).setName(nombre)
        shadowOf(aparato).setGattConnectionInterceptor(::enlazar)
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(Ble.SERVICIO.leastSignificantBits).putLong(Ble.SERVICIO.mostSignificantBits).array()
        val texto = nombre.toByteArray()
        val anuncio = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((texto.size + 1).toByte(), 0x09) + texto
        shadowOf(adaptador.bluetoothLeScanner).addScanResult(ScanResult(aparato, ScanRecord.parseFromBytes(anuncio), -50, 0))
        return aparato
    }

    // connectGatt: offer the service, stand in front of the app's callback to see its writes, link.
    private fun enlazar(g: BluetoothGatt) {
        val sombra = shadowOf(g)
        sombra.addDiscoverableService(servicio)
        sombra.allowCharacteristicNotification(cEstado)
        sombra.allowCharacteristicNotification(cMensaje)
        val app = sombra.gattCallback
        sombra.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) = app.onConnectionStateChange(g, s, n)
            override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = app.onServicesDiscovered(g, s)
            override fun onMtuChanged(g: BluetoothGatt, m: Int, s: Int) = app.onMtuChanged(g, m, s)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) = app.onDescriptorWrite(g, d, s)
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, s: Int) =
                app.onCharacteristicRead(g, c, v, s)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
                app.onCharacteristicWrite(g, c, s)
                @Suppress("DEPRECATION")
                if (c.uuid == Ble.ORDEN) recibir(String(c.value))
            }
        })
        this.gatt = g
        this.app = app
        valores()
        sombra.notifyConnection(direccion)
    }

    /** La pava corta el enlace (se aleja o se apaga). */
    fun cortar() { gatt?.let { shadowOf(it).notifyDisconnection(direccion) } }

    fun recibir(orden: String) {
        ordenes += orden
        val n = orden.drop(1).substringBefore(';').toIntOrNull()
        val partes = orden.split(";", limit = 3)
        when {
            orden.startsWith("R") && orden.length == 15 && orden.drop(1).all(Char::isDigit) -> { hora = orden.drop(1); decir("hora puesta") }
            orden.startsWith("Y") -> celular = orden.drop(1)
            orden == "A" -> { estado = "reposo"; decir("apagada") }
            orden.startsWith("P") && n in 1..3 -> calentar(memorias[n!! - 1].substringBefore(';').toInt(), "programa $n")
            orden.startsWith("C") && n != null -> if (n in 40..90) calentar(n, "manual") else decir("fuera de rango")
            orden.startsWith("G") && n in 1..3 && partes.size == 3 && partes[1].toIntOrNull() != null -> {
                memorias[n!! - 1] = partes[1] + ";" + partes[2]; decir("guardado P$n")
            }
            orden.startsWith("L") && n in 1..N_ALARMAS && partes.size > 1 -> {
                programas[n!! - 1] = orden.substringAfter(';'); decir("alarma $n guardada")
            }
            orden.startsWith("X") && n in 1..N_ALARMAS -> { programas[n!! - 1] = LIBRE; decir("alarma $n libre") }
            else -> decir("orden no valida")
        }
    }

    private fun calentar(grados: Int, origen: String) { estado = "calentando"; objetivo = grados; decir(origen) }

    /** Un mensaje de la pava, seguido de su estado. */
    fun decir(texto: String) {
        mensaje = texto
        notificar(cMensaje, texto)
        informar()
    }

    /** Manda la línea de estado, "temp;estado;objetivo" ("-" de temperatura: fuera de la base). */
    fun informar() = notificar(cEstado, linea())

    private fun linea() = "${temp?.let { "%.1f".format(Locale.US, it) } ?: "-"};$estado;$objetivo"

    private fun notificar(c: BluetoothGattCharacteristic, texto: String) {
        valores()
        val g = gatt ?: return
        app?.onCharacteristicChanged(g, c, texto.toByteArray())
    }

    @Suppress("DEPRECATION")
    private fun valores() {
        cEstado.value = linea().toByteArray()
        cMensaje.value = mensaje.toByteArray()
        cMemorias.forEachIndexed { i, c -> c.value = memorias[i].toByteArray() }
        cProgramas.forEachIndexed { i, c -> c.value = programas[i].toByteArray() }
    }

    companion object {
        private const val LEE = BluetoothGattCharacteristic.PROPERTY_READ
        /** Un programa libre: sin dueño. */
        const val LIBRE = "0;390;0;1;75;0;-10;;;"
    }
}
