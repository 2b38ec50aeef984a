package net.alraro.pava

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Modifier
import java.util.Calendar
import java.util.Locale

/** La pantalla. Conecta el bluetooth con el tablero. */
@SuppressLint("MissingPermission")
class MainActivity : ComponentActivity(), Oyente {
    /**
     * Tablero holds all screen state; the Compose tree and every Oyente callback read and write
     * this one object.
     */
    private val t = Tablero()
    private lateinit var ble: Ble
    private val memoria by lazy { getSharedPreferences("pava", MODE_PRIVATE) }

    /**
     * From API 31 scanning and connecting need the two Bluetooth permissions; below that, a scan
     * needs fine location instead.
     */
    private val permisos = if (Build.VERSION.SDK_INT >= 31)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Launchers are registered as fields so they exist before the activity starts, which
     * registerForActivityResult requires. Only a full grant retries the connect.
     */
    private val pedirPermisos = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        if (r.values.all { it }) tocarConectar()
        else t.nota = "Sin ese permiso la app no puede buscar la pava."
    }
    private val pedirBluetooth = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (ble.encendido) tocarConectar() else t.nota = "Prende el Bluetooth para conectar con la pava." }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before setContent, because the screens and callbacks call into ble.
        ble = Ble(applicationContext, this)
        // El id de esta instalación: se crea una vez, al azar, y queda en el celular.
        val id = memoria.getString("id", null) ?: run {
            // Eight hex characters, so one of 16^8 ids. It is saved once and reused on later
            // launches.
            val nuevo = List(8) { "0123456789abcdef".random() }.joinToString("")
            memoria.edit().putString("id", nuevo).apply()
            nuevo
        }
        t.idCelular = id
        setContent {
            Box(Modifier.fillMaxSize().background(noche).safeDrawingPadding()) {
                if (t.enPrincipal) {
                    when (t.pantalla) {
                        "alarmas" -> PantallaAlarmas(t, ::ordenar, ::abrirPermiso) { t.pantalla = "principal" }
                        else -> PantallaPrincipal(t, ::ordenar, ::reconectar, ::pedirCalentar, ::cambiarPava, ::abrirPermiso)
                    }
                } else {
                    PantallaInicio(t, ::tocarConectar, ::conectarCon)
                }
                if (t.guardando) CuadroGuardar(t, ::ordenar)
                if (t.editando >= 0) CuadroAlarma(t, t.editando, ::ordenar, ::elegirSonido, ::revisarPermisosAlarma, nombreDelCelular())
                if (t.liberando >= 0) CuadroLiberar(t, t.liberando, ::ordenar)
                if (t.borrando >= 0) CuadroBorrar(t, t.borrando, ::ordenar)

                // Preguntar antes de pisar la alarma de la próxima hora.
                if (t.confirmando.isNotEmpty()) CuadroCalentarIgual(t, ::ordenar)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Al volver a la app: reprogramar las alarmas y, si faltaba un permiso,
        // revisarlo de nuevo.
        Despertador.reprogramarTodas(this)
        if (t.faltaPermiso.isNotEmpty()) revisarPermisosAlarma()
    }

    override fun onDestroy() { ble.cerrar(); super.onDestroy() }

    // Pedir sonido para una alarma: el selector del sistema, sin permisos,
    // con opciones para decir "ninguno (solo vibra)" y "el sonido de siempre".
    private val pedirSonido = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode != RESULT_OK) return@registerForActivityResult
        val uri = r.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        val nombre = if (uri == null) "Sin sonido (solo vibra)"
                     else (try { RingtoneManager.getRingtone(this, uri)?.getTitle(this) } catch (_: Exception) { null }) ?: "Sonido elegido"
        // The picker's null pick is stored as "silencio". elegirSonido reads "" as the default
        // alarm sound and "silencio" as no sound. If no callback was set, the pick is dropped.
        alElegirSonido?.invoke(uri?.toString() ?: "silencio", nombre)
    }
    private var alElegirSonido: ((String, String) -> Unit)? = null

    // Tras pedir el permiso de avisos (Android 13+), volver a revisar los permisos de las alarmas.
    private val pedirNotificaciones = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { revisarPermisosAlarma() }

    /** Deja en t.faltaPermiso cuál de los tres permisos de las alarmas falta, si alguno. */
    internal fun revisarPermisosAlarma() {
        val avisos = Build.VERSION.SDK_INT < 33 ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Notification permission is asked only once per Tablero. Its result calls this method
        // again, which then falls through to the checks below.
        if (!avisos && !t.notifPedidas) {
            t.notifPedidas = true
            pedirNotificaciones.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // Only the first missing permission is reported, in the order exact alarms, full screen,
        // notifications.
        t.faltaPermiso = when {
            !Despertador.puedeAlarmasExactas(this) -> "exactas"
            Build.VERSION.SDK_INT >= 34 &&
                !getSystemService(NotificationManager::class.java).canUseFullScreenIntent() -> "pantalla"
            !avisos -> "avisos"
            else -> ""
        }
    }

    internal fun abrirPermiso() {
        val pkg = Uri.parse("package:$packageName")
        val intent = when (t.faltaPermiso) {
            "exactas" -> Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)
            "pantalla" -> Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg)
            else -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        try { startActivity(intent) }
        catch (_: Exception) {
            // Falls back to the app's details screen when the specific settings screen can't be
            // opened. If that fails too, nothing happens.
            try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)) }
            catch (_: Exception) { }
        }
    }

    private fun nombreDelCelular(): String {
        // El nombre que el usuario le puso al celular; si no, el del Bluetooth.
        val raw = (try { Settings.Global.getString(contentResolver, "device_name") } catch (_: Exception) { null })
            ?.takeIf { it.isNotBlank() }
            ?: try { BluetoothAdapter.getDefaultAdapter()?.name } catch (_: Exception) { null }
        // ';', '"' and '\' are removed because the name is sent inside the "Y<id>;<name>" order,
        // where ';' separates fields. The name is cut to 16 characters, and a blank result becomes
        // "Celular".
        return raw.orEmpty().filter { it !in ";\"\\" }.trim().take(16).ifEmpty { "Celular" }
    }

    private fun horaDelCelular(): String {
        val c = Calendar.getInstance()
        // Fourteen digits, yyyyMMddHHmmss. Calendar.MONTH counts from 0, hence +1. Locale.US keeps
        // the digits ASCII.
        return "%04d%02d%02d%02d%02d%02d".format(Locale.US,
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
    }

    internal fun elegirSonido(actual: String, alElegir: (String, String) -> Unit) {
        alElegirSonido = alElegir
        val existente = when (actual) {
            "" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            "silencio" -> null
            else -> Uri.parse(actual)
        }
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Sonido de la alarma")
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existente)
        try { pedirSonido.launch(intent) }
        catch (_: ActivityNotFoundException) { t.aviso = "Este celular no tiene la lista de sonidos." }
    }
    internal fun tocarConectar() {
        // Permissions come first, then Bluetooth power. Each launcher's result calls this method
        // again.
        if (permisos.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            pedirPermisos.launch(permisos); return
        }
        if (!ble.encendido) { pedirBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); return }
        // Clears the earlier results so a new scan starts from an empty list.
        t.encontradas.clear(); t.elegir = false
        t.ultima = memoria.getString("ultima", null)
        t.nota = "Buscando pavas…"
        ble.buscar()
    }

    internal fun conectarCon(aparato: BluetoothDevice, nombre: String) {
        t.conectando = true; t.elegir = false; t.nombre = nombre
        ble.conectar(aparato)
    }

    /** Dejar esta pava y volver a buscar otra. */
    internal fun cambiarPava() {
        ble.cerrar()
        t.conectada = false; t.conectando = false; t.aviso = ""; t.avisoReconectar = false
        // The next connection then opens on the main screen, not the alarms screen.
        t.pantalla = "principal"; t.enPrincipal = false
        tocarConectar()
    }

    /** Intenta volver a la última pava; si no se puede, vuelve a buscar. */
    internal fun reconectar() {
        t.aviso = "Reconectando…"; t.avisoReconectar = false
        // When reconnecting can't start, it drops back to the search screen and scans again.
        if (!ble.reconectar()) { t.enPrincipal = false; t.aviso = ""; tocarConectar() }
    }

    internal fun ordenar(orden: String) {
        // Clears one-shot notices before a new order. Connection and reconnect notices stay.
        if (t.aviso == "Pava en uso." || t.aviso == "Pava sin agua." ||
            t.aviso.endsWith("disponible.") || t.aviso.startsWith("Programa ")) t.aviso = ""
        ble.ordenar(orden)
    }

    /** Si hay una alarma en la próxima hora, pregunta antes de calentar. */
    internal fun pedirCalentar(orden: String) {
        // The order waits in t.confirmando while the confirm dialog is shown.
        if (alarmaEnLaProximaHora(t.alarmas) != null) t.confirmando = orden
        else ordenar(orden)
    }

    // Oyente ---------------------------------------------------------------
    override fun paso(texto: String) { if (t.enPrincipal) t.aviso = texto else t.nota = texto }
    override fun encontrada(aparato: BluetoothDevice, nombre: String) {
        // A scan can report the same device several times. Duplicates are dropped by address.
        if (t.encontradas.none { it.first.address == aparato.address }) t.encontradas.add(aparato to nombre)
    }
    override fun busquedaTerminada() {
        // A connection already in progress keeps its state, so scan results don't overwrite it.
        if (t.conectando) return
        when (t.encontradas.size) {
            0 -> t.nota = "No encuentro ninguna pava cerca. ¿Está enchufada?" +
                // En Android viejos para buscar Bluetooth hace falta la Ubicación.
                if (Build.VERSION.SDK_INT < 31) " Revisa también que la Ubicación del celular esté prendida." else ""
            1 -> { t.nota = "Encontré esta pava. Tócala para conectar."; t.elegir = true }
            else -> { t.nota = "Encontré ${t.encontradas.size} pavas. Elige con cuál."; t.elegir = true }
        }
    }
    override fun conectada() {
        t.conectando = false; t.conectada = true; t.nota = ""; t.aviso = ""
        t.avisoReconectar = false; t.enPrincipal = true
        // The address is saved as "ultima" and loaded back into t.ultima on the next search.
        ble.direccion?.let { memoria.edit().putString("ultima", it).apply() }
        ordenar("R" + horaDelCelular())              // la pava toma la hora del celular
        ordenar("Y${t.idCelular};${nombreDelCelular()}")  // y sabe quién es quién al editar
    }
    override fun aviso(texto: String, reconectar: Boolean) { t.aviso = texto; t.avisoReconectar = reconectar }
    override fun desconectada() {
        t.conectada = false; t.conectando = false
        aviso("Se perdió la conexión. La pava sigue con lo que estaba haciendo.", reconectar = true)
    }
    override fun fallo(texto: String) {
        t.conectando = false; t.conectada = false
        if (t.enPrincipal) aviso(texto, reconectar = true) else t.nota = texto
    }
    override fun estado(texto: String) {
        val partes = texto.split(";")
        // Expects "temp;estado;objetivo". A temp that isn't a number becomes null, while a bad
        // objetivo keeps the previous value.
        if (partes.size < 3) return                  // una línea cortada: se espera la próxima
        t.temp = partes[0].toFloatOrNull(); t.estado = partes[1]
        t.objetivo = partes[2].toIntOrNull() ?: t.objetivo
    }
    override fun mensaje(texto: String, alEntrar: Boolean) {
        t.mensaje = texto
        when {
            // Sets the origin for manual, program and alarm messages. "apagada" and "recien
            // encendida" clear it, and other messages leave it as it was.
            texto == "manual" || texto.matches(Regex("^programa \\d$")) || texto.matches(Regex("^alarma \\d$")) -> t.origen = texto
            texto == "apagada" || texto == "recien encendida" -> t.origen = ""
        }
        when {
            texto == "pava en uso" -> aviso("Pava en uso.", reconectar = false)
            texto.matches(Regex("^alarma \\d pava en uso$")) -> {
                // Index 7 is the digit right after "alarma ". It counts from 1, so "alarma 3 pava
                // en uso" reads t.alarmas[2].
                val nombre = t.alarmas[texto[7].digitToInt() - 1].nombre
                aviso("Programa ${nombre.ifEmpty { "Programa ${texto[7]}" }}: pava en uso.", reconectar = false)
            }
            texto == "sin hora" -> t.sinHora = true
            texto == "hora puesta" -> t.sinHora = false
            texto == "sin agua" -> aviso("Pava sin agua.", reconectar = false)
            texto.matches(Regex("^alarma \\d fuera de base$")) -> {
                val nombre = t.alarmas[texto[7].digitToInt() - 1].nombre
                aviso("Programa ${nombre.ifEmpty { "Programa ${texto[7]}" }}: pava fuera de la base.", reconectar = false)
            }
            // "guardado P4" rereads program index 3.
            texto.matches(Regex("^guardado P\\d$")) -> ble.releerPrograma(texto.last().digitToInt() - 1)
            // Al guardar o liberar una alarma, volver a leerla.
            texto.matches(Regex("^alarma \\d (guardada|libre)$")) -> ble.releerAlarma(texto[7].digitToInt() - 1)
            // These three errors are shown only when alEntrar is false.
            !alEntrar && (texto == "fuera de rango" || texto == "hervir: etapa 5" || texto == "orden no valida") ->
                aviso(traducir(texto).replaceFirstChar { it.uppercase() } + ".", reconectar = false)
        }
    }
    override fun programa(i: Int, texto: String) {
        val corte = texto.indexOf(';')
        // A value below 1 covers both a missing ';' (-1) and an empty temperature (0). "95;Té"
        // gives Programa("Té", 95), and "80;" at i=0 gives "Memoria 1".
        if (corte < 1) return
        val temp = texto.substring(0, corte).toIntOrNull() ?: return
        t.programas[i] = Programa(texto.substring(corte + 1).ifEmpty { "Memoria ${i + 1}" }, temp)
    }
    override fun alarma(i: Int, texto: String) {
        val a = Alarma.de(texto) ?: return
        t.alarmas[i] = a
        // Reconciliar el despertador con esta alarma, según si es de este celular y qué calienta.
        Despertador.reconciliar(this, t.nombre, i, a, a.dueno == t.idCelular, queCalienta(a, t.programas))
    }
}
