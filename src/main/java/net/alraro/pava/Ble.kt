/*
 * Drives the Bluetooth LE link with the kettle: scanning for devices that advertise SERVICIO,
 * connecting, reading every slot once linked, and sending orders, with every result reported to
 * oyente. GATT callbacks are posted to the main thread through enPrincipal, which drops any
 * callback whose BluetoothGatt is no longer the current one. Reads, writes, the MTU request and
 * descriptor writes all pass through cola. siguiente starts one operation and sets ocupada, and
 * the matching callback calls listo to start the next. After service discovery, leerTodo queues
 * the whole first sweep and ends with a step that marks the link enlazada and calls conectada.
 */
package net.alraro.pava

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.Locale
import java.util.UUID

/*
 * El enlace Bluetooth LE con la pava. La pava ofrece un servicio, SERVICIO, con estas
 * características, todas en texto UTF-8:
 *   ORDEN        escribir            la orden: R…, Y…, A, P<n>, C<t>, G<n>;<t>;<nombre>, L<n>;<línea>, X<n>
 *   ESTADO       leer y notificar    "temp;estado;objetivo"
 *   MENSAJE      leer y notificar    el último mensaje ("manual", "sin agua", "guardado P2"…)
 *   MEMORIA(i)   leer, i = 0..2      "temp;nombre"
 *   PROGRAMA(i)  leer, i = 0..4      la línea de Alarma.texto()
 * Cada UUID lleva su número en el segundo grupo; las notificaciones se piden con CCCD.
 */
@SuppressLint("MissingPermission")
class Ble(private val contexto: Context, private val oyente: Oyente) {
    /**
     * Null when there is no BluetoothManager; encendido is then false and buscar ends at once.
     */
    private val adaptador = contexto.getSystemService(BluetoothManager::class.java)?.adapter
    // Every GATT callback is handed to the main thread, where the screens and this queue live.
    private val principal = Handler(Looper.getMainLooper())
    /**
     * The last device passed to conectar. soltar leaves it set, so reconectar can return to it
     * after the link drops.
     */
    private var aparato: BluetoothDevice? = null
    private var gatt: BluetoothGatt? = null
    /**
     * Set only by the last step of leerTodo. onConnectionStateChange reads it to tell a lost link
     * (desconectada) from a failed attempt (fallo).
     */
    private var enlazada = false
    /**
     * Non-null while a scan may be running; detenerBusqueda clears it.
     */
    private var buscador: BluetoothLeScanner? = null
    // Android drops a GATT operation started while another is pending: they wait here, one at a time.
    private val cola = ArrayDeque<(BluetoothGatt) -> Boolean>()
    /**
     * True from the moment an operation starts until listo runs; while it is true, siguiente
     * starts nothing.
     */
    private var ocupada = false

    val encendido get() = adaptador?.isEnabled == true
    val direccion: String? get() = aparato?.address

    /** Busca pavas (por su servicio) durante BUSQUEDA_MS. */
    fun buscar() {
        // Stops any earlier scan and its timer, so a second call restarts the search instead of
        // stacking two.
        detenerBusqueda()
        buscador = adaptador?.bluetoothLeScanner ?: return oyente.busquedaTerminada()
        val filtro = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICIO)).build()
        val ajustes = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // The timeout is posted before the scan starts; after BUSQUEDA_MS (6000 ms) finBusqueda
        // stops the scan and reports the end.
        principal.postDelayed(finBusqueda, BUSQUEDA_MS)
        buscador?.startScan(listOf(filtro), ajustes, busqueda)
    }

    /**
     * Kept as a single instance so that removeCallbacks in detenerBusqueda can cancel the pending
     * timeout.
     */
    private val finBusqueda = Runnable { detenerBusqueda(); oyente.busquedaTerminada() }

    private val busqueda = object : ScanCallback() {
        // Each result is reported as it arrives, repeats of the same device included. The name
        // falls back from the advertised name to the device name, then to "Pava".
        override fun onScanResult(tipo: Int, r: ScanResult) =
            oyente.encontrada(r.device, r.scanRecord?.deviceName ?: r.device.name ?: "Pava")

        // A failed scan ends the search in the same way as the timeout.
        override fun onScanFailed(error: Int) = finBusqueda.run()
    }

    private fun detenerBusqueda() {
        principal.removeCallbacks(finBusqueda)
        // stopScan is called only while the adapter is on.
        if (encendido) buscador?.stopScan(busqueda)
        buscador = null
    }

    fun conectar(d: BluetoothDevice) {
        detenerBusqueda()
        // Closes the previous link before opening a new one, so only one BluetoothGatt is ever
        // current.
        soltar()
        aparato = d
        oyente.paso("Conectando con la pava…")
        // autoConnect is false, so this is a direct attempt. Its outcome arrives later in
        // onConnectionStateChange.
        gatt = d.connectGatt(contexto, false, enlace, BluetoothDevice.TRANSPORT_LE)
        if (gatt == null) oyente.fallo("No pude conectar con la pava. Acércate y prueba de nuevo.")
    }

    /** Vuelve a la última pava; false si no hubo ninguna. */
    fun reconectar(): Boolean {
        // Only starts an attempt; true does not mean the kettle answered.
        conectar(aparato ?: return false)
        return true
    }

    fun cerrar() { detenerBusqueda(); soltar() }

    fun ordenar(orden: String) {
        // Without a link, nothing is sent and the listener is warned with reconectar = true.
        if (gatt == null) return oyente.aviso("La pava no está conectada.", reconectar = true)
        encolar { g ->
            val c = g.getService(SERVICIO)?.getCharacteristic(ORDEN) ?: return@encolar false
            @Suppress("DEPRECATION")
            c.value = orden.toByteArray()
            @Suppress("DEPRECATION")
            g.writeCharacteristic(c)
        }
    }

    /**
     * releerPrograma reads MEMORIA(i) and releerAlarma reads PROGRAMA(i). The answers come back
     * through leido.
     */
    fun releerPrograma(i: Int) = encolar(leer(MEMORIA(i)))

    fun releerAlarma(i: Int) = encolar(leer(PROGRAMA(i)))

    // Forget the link first, so the callbacks of the one being closed are ignored.
    private fun soltar() {
        val g = gatt
        // Clearing the queue drops operations meant for the old link, and resetting ocupada lets
        // the next link start at once.
        gatt = null; enlazada = false; cola.clear(); ocupada = false
        g?.disconnect(); g?.close()
    }

    private fun encolar(op: (BluetoothGatt) -> Boolean) {
        // Without a link the operation is discarded, not kept for later.
        if (gatt == null) return
        cola.addLast(op)
        siguiente()
    }

    // An operation that could not start returns false, and the next one goes.
    private fun siguiente() {
        // The loop ends when the queue is empty, when the link is gone, or when an operation has
        // started. After that, only listo continues the queue.
        while (!ocupada) {
            val g = gatt ?: return
            val op = cola.removeFirstOrNull() ?: return
            ocupada = true
            if (!op(g)) ocupada = false
        }
    }

    /**
     * Called from each completion callback, already on the main thread.
     */
    private fun listo() { ocupada = false; siguiente() }

    /**
     * Returns false when the service or characteristic is missing or when readCharacteristic
     * refuses.
     */
    private fun leer(uuid: UUID): (BluetoothGatt) -> Boolean = { g ->
        g.getService(SERVICIO)?.getCharacteristic(uuid)?.let(g::readCharacteristic) == true
    }

    /**
     * Turns on local notifications and then writes ENABLE_NOTIFICATION_VALUE to the CCCD;
     * onDescriptorWrite frees the queue. Returns false if the descriptor is missing or
     * setCharacteristicNotification fails.
     */
    private fun notificar(uuid: UUID): (BluetoothGatt) -> Boolean = { g ->
        val c = g.getService(SERVICIO)?.getCharacteristic(uuid)
        val d = c?.getDescriptor(CCCD)
        if (d == null || !g.setCharacteristicNotification(c, true)) false
        else {
            @Suppress("DEPRECATION")
            d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            g.writeDescriptor(d)
        }
    }

    // Enlazada: pide notificaciones, lee memorias, programas, mensaje y estado, y avisa.
    private fun leerTodo() {
        // Goes first; its completion arrives in onMtuChanged, which only frees the queue.
        cola.addLast { g -> g.requestMtu(185) }
        cola.addLast(notificar(ESTADO))
        cola.addLast(notificar(MENSAJE))
        for (i in 0..2) cola.addLast(leer(MEMORIA(i)))
        for (i in 0 until N_ALARMAS) cola.addLast(leer(PROGRAMA(i)))
        cola.addLast(leer(MENSAJE))
        cola.addLast(leer(ESTADO))
        // Returns false so the queue does not wait for a callback. It runs only after every
        // earlier step has completed or failed to start, so conectada follows the first values.
        cola.addLast { enlazada = true; oyente.conectada(); false }
        siguiente()
    }

    /**
     * Maps a UUID back to its slot by comparing it with each MEMORIA(i) and PROGRAMA(i); an
     * unmatched UUID is ignored. Example: uuid(0x21) equals PROGRAMA(1), so alarma(1, texto) is
     * called.
     */
    private fun leido(uuid: UUID, texto: String) {
        when (uuid) {
            ESTADO -> oyente.estado(texto)
            // A read reports its message with alEntrar = true; a notification reports it with
            // alEntrar = false.
            MENSAJE -> oyente.mensaje(texto, alEntrar = true)
            else -> {
                val i = (0..2).firstOrNull { MEMORIA(it) == uuid }
                if (i != null) oyente.programa(i, texto)
                else (0 until N_ALARMAS).firstOrNull { PROGRAMA(it) == uuid }?.let { oyente.alarma(it, texto) }
            }
        }
    }

    private fun enPrincipal(g: BluetoothGatt, bloque: () -> Unit) {
        // Callbacks from a link that soltar has already released fail this check and are dropped.
        principal.post { if (g == gatt) bloque() }
    }

    private val enlace = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, estado: Int, nuevo: Int) = enPrincipal(g) {
            if (estado == BluetoothGatt.GATT_SUCCESS && nuevo == BluetoothProfile.STATE_CONNECTED) {
                oyente.paso("Conectada. Leyendo memorias y programas…")
                // If discovery cannot start, the link is released and the attempt reported as
                // failed.
                if (!g.discoverServices()) { soltar(); oyente.fallo("La pava no responde. Prueba de nuevo.") }
            } else if (nuevo == BluetoothProfile.STATE_DISCONNECTED) {
                // Captured before soltar, which resets enlazada.
                val estaba = enlazada
                soltar()
                if (estaba) oyente.desconectada()
                else oyente.fallo("No pude conectar con la pava. Acércate y prueba de nuevo.")
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, estado: Int) = enPrincipal(g) {
            // A device that connects but lacks SERVICIO is dropped with fallo.
            if (estado == BluetoothGatt.GATT_SUCCESS && g.getService(SERVICIO) != null) leerTodo()
            else { soltar(); oyente.fallo("Ese aparato no parece una pava.") }
        }

        // The MTU value and status are ignored; only the queue is released.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, estado: Int) = enPrincipal(g) { listo() }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, estado: Int) =
            enPrincipal(g) { listo() }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, estado: Int) =
            enPrincipal(g) {
                // A failed write still calls listo so the queue does not stall.
                if (estado != BluetoothGatt.GATT_SUCCESS) oyente.aviso("La pava no recibió la orden. Prueba de nuevo.")
                listo()
            }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, valor: ByteArray, estado: Int) =
            enPrincipal(g) {
                // A failed read is not reported but still frees the queue. The bytes are decoded
                // as UTF-8.
                if (estado == BluetoothGatt.GATT_SUCCESS) leido(c.uuid, String(valor))
                listo()
            }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, valor: ByteArray) =
            enPrincipal(g) {
                // Notifications bypass the queue and never call listo. Only ESTADO and MENSAJE are
                // passed on.
                when (c.uuid) {
                    ESTADO -> oyente.estado(String(valor))
                    MENSAJE -> oyente.mensaje(String(valor), alEntrar = false)
                }
            }

        // Before API 33 Android calls these forms, with the value in the characteristic.
        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, estado: Int) =
            onCharacteristicRead(g, c, c.value ?: ByteArray(0), estado)

        // A null value becomes an empty array, so the listener receives "".
        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) =
            onCharacteristicChanged(g, c, c.value ?: ByteArray(0))
    }

    companion object {
        const val BUSQUEDA_MS = 6000L
        /**
         * Formats n as four lowercase hex digits in the second group; Locale.US keeps the digits
         * ASCII. For example, uuid(0x12) is MEMORIA(2).
         */
        private fun uuid(n: Int) = UUID.fromString(String.format(Locale.US, "50415641-%04x-4c45-8000-00805f9b34fb", n))
        val SERVICIO: UUID = uuid(0)
        val ORDEN: UUID = uuid(1)
        val ESTADO: UUID = uuid(2)
        val MENSAJE: UUID = uuid(3)
        /**
         * There is no range check; any i yields a UUID, and leido only recognizes memory slots
         * 0..2.
         */
        fun MEMORIA(i: Int) = uuid(0x10 + i)
        fun PROGRAMA(i: Int) = uuid(0x20 + i)
        /**
         * The standard Client Characteristic Configuration descriptor, 0x2902.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
