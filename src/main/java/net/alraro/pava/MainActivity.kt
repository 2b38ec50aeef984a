/*
 * Runs the single screen of the app, which finds a pava over Bluetooth, connects to it and
 * controls its heating, memories and alarm programs. MainActivity implements Oyente, so each
 * Bluetooth event arrives as a callback that writes into the one Tablero t, and every composable
 * below reads and writes that same object. User actions go the other way: a screen or dialog calls
 * ordenar with a short text order, and ordenar hands it to Ble. Alarm programs live on the pava,
 * and the ones synced with the phone are mirrored through Despertador, which reconciles them
 * whenever an alarm line is read back. The top-level functions hold the day-mask and time
 * arithmetic that the screens and the save path share.
 */
@file:JvmName("MainActivityKt")

package net.alraro.pava

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.Context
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Calendar
import java.util.Locale

/** La pantalla. Conecta el bluetooth con el tablero. */
@SuppressLint("MissingPermission")
class MainActivity : ComponentActivity(), Oyente {
    /**
     * The one state holder for the whole activity: the composables get this same instance and the
     * Oyente callbacks write into it, so both sides see every change.
     */
    private val t = Tablero()
    /**
     * Assigned in onCreate before setContent runs, so every launcher callback and every UI action
     * that reaches ble runs after it exists.
     */
    private lateinit var ble: Ble
    /**
     * Private preferences file that holds two keys: "id" (this install's random id) and "ultima"
     * (the address of the last pava that connected).
     */
    private val memoria by lazy { getSharedPreferences("pava", MODE_PRIVATE) }

    /**
     * Android 12 and later need the two Bluetooth runtime permissions to scan and connect; older
     * versions need fine location to scan instead.
     */
    private val permisos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * When every requested permission is granted, tocarConectar runs again and continues past its
     * permission check; if any is refused, only a note is shown and no search starts.
     */
    private val pedirPermisos = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        if (r.values.all { it }) tocarConectar()
        else t.nota = "Sin ese permiso la app no puede buscar la pava."
    }
    /**
     * The result code is ignored: whatever the user answered in the system dialog, only
     * ble.encendido decides whether the search starts or a note is shown.
     */
    private val pedirBluetooth = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (ble.encendido) tocarConectar() else t.nota = "Prende el Bluetooth para conectar con la pava." }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built with the application context and this activity as listener, so the Oyente methods
        // further down receive every Bluetooth event.
        ble = Ble(applicationContext, this)
        // El id de esta instalación: se crea una vez, al azar, y queda en el celular.
        t.idCelular = memoria.getString("id", null) ?: run {
            // Eight characters drawn at random from the hex digits; the id is stored on first run
            // and read back afterwards, so it stays the same until the app's data is cleared.
            val nuevo = List(8) { "0123456789abcdef".random() }.joinToString("")
            memoria.edit().putString("id", nuevo).apply()
            nuevo
        }
        // The whole UI is one Box; the content is chosen from fields of t, so changing those
        // fields is what moves the user between screens and dialogs.
        setContent {
            Box(Modifier.fillMaxSize().background(Noche).safeDrawingPadding()) {
                // enPrincipal becomes true only in conectada(); until then the start screen with
                // the search and the device list is shown.
                if (t.enPrincipal) {
                    when (t.pantalla) {
                        "alarmas" -> PantallaAlarmas(t, ::ordenar, ::abrirPermiso) { t.pantalla = "principal" }
                        else -> PantallaPrincipal(t, ::ordenar, ::reconectar, ::pedirCalentar, ::cambiarPava, ::abrirPermiso)
                    }
                } else {
                    PantallaInicio(t, ::tocarConectar, ::conectarCon)
                }
                // The dialogs are checked one by one in this order, each with its own flag or
                // index, where -1 means closed and an empty confirmando means no question is
                // pending.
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
        // Re-checks the alarm permissions only while one is known to be missing, so coming back
        // from the settings page that abrirPermiso opened clears the warning once the user grants
        // it.
        if (t.faltaPermiso.isNotEmpty()) revisarPermisosAlarma()
    }

    /**
     * Closes the Bluetooth link before the activity goes away.
     */
    override fun onDestroy() { ble.cerrar(); super.onDestroy() }

    // Pedir sonido para una alarma: el selector del sistema, sin permisos,
    // con opciones para decir "ninguno (solo vibra)" y "el sonido de siempre".
    private val pedirSonido = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode != RESULT_OK) return@registerForActivityResult
        // A null uri here means the user chose the silent entry of the picker.
        val uri = r.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        val nombre = if (uri == null) "Sin sonido (solo vibra)"
                     else (try { RingtoneManager.getRingtone(this, uri)?.getTitle(this) } catch (_: Exception) { null }) ?: "Sonido elegido"
        // The sound is handed on as a string: the picked uri, or "silencio" for none; elegirSonido
        // reads these same two forms back when it opens the picker again.
        alElegirSonido?.invoke(uri?.toString() ?: "silencio", nombre)
    }
    /**
     * Set by elegirSonido just before it opens the picker and read when the result comes back, so
     * only the most recently opened picker gets the answer.
     */
    private var alElegirSonido: ((String, String) -> Unit)? = null

    // Tras pedir el permiso de avisos (Android 13+), volver a revisar los permisos de las alarmas.
    private val pedirNotificaciones = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { revisarPermisosAlarma() }

    /** Deja en t.faltaPermiso cuál de los tres permisos de las alarmas falta, si alguno. */
    internal fun revisarPermisosAlarma() {
        // Before Android 13 there is no notification runtime permission, so the check counts as
        // passed there.
        val avisos = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // The permission is requested at most once per Tablero lifetime: notifPedidas stops a
        // loop, because the launcher's callback calls this method again; on that second call the
        // dialog is skipped and the missing permission is reported instead.
        if (!avisos && !t.notifPedidas) {
            t.notifPedidas = true
            pedirNotificaciones.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // Only the first missing permission is reported, in this order: exact alarms, then
        // full-screen notifications (Android 14 and later), then notifications; an empty string
        // means nothing is missing.
        t.faltaPermiso = when {
            !Despertador.puedeAlarmasExactas(this) -> "exactas"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                !getSystemService(NotificationManager::class.java).canUseFullScreenIntent() -> "pantalla"
            !avisos -> "avisos"
            else -> ""
        }
    }

    /**
     * Opens the system settings page that matches the value revisarPermisosAlarma left in
     * t.faltaPermiso; any other value, "avisos" included, opens the app's notification settings.
     */
    internal fun abrirPermiso() {
        val pkg = Uri.parse("package:$packageName")
        val intent = when (t.faltaPermiso) {
            "exactas" -> Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)
            "pantalla" -> Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg)
            else -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        // If the specific page can't be opened, the app details page is tried next, and a second
        // failure is swallowed so the tap simply does nothing.
        try { startActivity(intent) }
        catch (_: Exception) {
            try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)) }
            catch (_: Exception) { }
        }
    }

    /**
     * The device name setting is tried first and used only when it is not blank; otherwise the
     * Bluetooth adapter's name is used, and any exception on either path counts as no name.
     */
    private fun nombreDelCelular(): String {
        // El nombre que el usuario le puso al celular; si no, el del Bluetooth.
        val raw = (try { Settings.Global.getString(contentResolver, "device_name") } catch (_: Exception) { null })
            ?.takeIf { it.isNotBlank() }
            ?: try { BluetoothAdapter.getDefaultAdapter()?.name } catch (_: Exception) { null }
        // The name goes into the "Y" order after a ';', so ';' and the quote and backslash
        // characters are removed, then it is trimmed and cut to 16 characters; a name like "  ; ;
        // " ends up empty and becomes "Celular".
        return raw.orEmpty().filter { it !in ";\"\\" }.trim().take(16).ifEmpty { "Celular" }
    }

    /**
     * Builds the fixed 14-digit year, month, day, hour, minute and second string that conectada
     * sends after "R"; the month is incremented because Calendar counts months from 0, and
     * Locale.US keeps the digits ASCII.
     */
    private fun horaDelCelular(): String {
        val c = Calendar.getInstance()
        return "%04d%02d%02d%02d%02d%02d".format(Locale.US,
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
    }

    /**
     * Opens the system ringtone picker preselected on the current choice, and routes the picked
     * sound to alElegir through the pedirSonido launcher.
     */
    internal fun elegirSonido(actual: String, alElegir: (String, String) -> Unit) {
        alElegirSonido = alElegir
        // Maps the stored forms back to a uri: an empty string means the default alarm sound,
        // "silencio" means no sound, and anything else is a stored uri string.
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
        // A phone without a ringtone picker activity gets a message in t.aviso instead of a crash.
        try { pedirSonido.launch(intent) }
        catch (_: ActivityNotFoundException) { t.aviso = "Este celular no tiene la lista de sonidos." }
    }
    /**
     * Each failed precondition launches a request and returns; the request's callback calls this
     * method again, so it only gets to the search once permissions are granted and Bluetooth is
     * on.
     */
    internal fun tocarConectar() {
        if (permisos.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            pedirPermisos.launch(permisos); return
        }
        // Bluetooth being off is checked after the permissions, so the enable request is never
        // made without them.
        if (!ble.encendido) { pedirBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); return }
        // Clears the list of a previous search and hides the choice buttons; ultima is reloaded so
        // the start screen can mark the last pava used.
        t.encontradas.clear(); t.elegir = false
        t.ultima = memoria.getString("ultima", null)
        t.nota = "Buscando pavas…"
        ble.buscar()
    }

    /**
     * Marks the connection as in progress so the Conectar button and a late busquedaTerminada do
     * nothing meanwhile; nombre is kept for the header and for Despertador calls.
     */
    internal fun conectarCon(aparato: BluetoothDevice, nombre: String) {
        t.conectando = true; t.elegir = false; t.nombre = nombre
        ble.conectar(aparato)
    }

    /** Dejar esta pava y volver a buscar otra. */
    internal fun cambiarPava() {
        // Closes the link first, then resets the connection flags and the screen fields so the
        // start screen shows, and starts a new search.
        ble.cerrar()
        t.conectada = false; t.conectando = false; t.aviso = ""; t.avisoReconectar = false
        t.pantalla = "principal"; t.enPrincipal = false
        tocarConectar()
    }

    /** Intenta volver a la última pava; si no se puede, vuelve a buscar. */
    internal fun reconectar() {
        t.aviso = "Reconectando…"; t.avisoReconectar = false
        // When ble.reconectar returns false, the app goes back to the start screen and searches
        // again instead of showing the reconnect message.
        if (!ble.reconectar()) { t.enPrincipal = false; t.aviso = ""; tocarConectar() }
    }

    /**
     * Sends an order to the pava through Ble; every button and dialog that talks to the pava goes
     * through here.
     */
    internal fun ordenar(orden: String) {
        // Clears only the short-lived warnings (in use, no water, the "not yet available" messages
        // and the per-program ones starting with "Programa ") so a new order doesn't leave an old
        // warning on screen; connection warnings stay.
        if (t.aviso == "Pava en uso." || t.aviso == "Pava sin agua." ||
            t.aviso.endsWith("disponible.") || t.aviso.startsWith("Programa ")) t.aviso = ""
        ble.ordenar(orden)
    }

    /** Si hay una alarma en la próxima hora, pregunta antes de calentar. */
    internal fun pedirCalentar(orden: String) {
        // The order is only kept here while the CuadroCalentarIgual dialog shows; it is sent when
        // the user picks Seguir there.
        if (alarmaEnLaProximaHora(t.alarmas) != null) t.confirmando = orden
        else ordenar(orden)
    }

    // Oyente ---------------------------------------------------------------
    override fun paso(texto: String) { if (t.enPrincipal) t.aviso = texto else t.nota = texto }
    /**
     * Devices are kept unique by Bluetooth address, so one pava heard several times during a scan
     * shows up once.
     */
    override fun encontrada(aparato: BluetoothDevice, nombre: String) {
        if (t.encontradas.none { it.first.address == aparato.address }) t.encontradas.add(aparato to nombre)
    }
    /**
     * Nothing changes if a connection already started, so the end of the scan can't replace the
     * screen the user is on.
     */
    override fun busquedaTerminada() {
        if (t.conectando) return
        when (t.encontradas.size) {
            0 -> t.nota = "No encuentro ninguna pava cerca. ¿Está enchufada?" +
                // En Android viejos para buscar Bluetooth hace falta la Ubicación.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) " Revisa también que la Ubicación del celular esté prendida." else ""
            1 -> { t.nota = "Encontré esta pava. Tócala para conectar."; t.elegir = true }
            else -> { t.nota = "Encontré ${t.encontradas.size} pavas. Elige con cuál."; t.elegir = true }
        }
    }
    /**
     * The link is ready: the flags switch to the main screen and the address is saved as "ultima"
     * for the next search.
     */
    override fun conectada() {
        t.conectando = false; t.conectada = true; t.nota = ""; t.aviso = ""
        t.avisoReconectar = false; t.enPrincipal = true
        ble.direccion?.let { memoria.edit().putString("ultima", it).apply() }
        // The clock order goes first and the id order second; both go through ordenar, so any
        // leftover warning is also cleared.
        ordenar("R" + horaDelCelular())              // la pava toma la hora del celular
        ordenar("Y${t.idCelular};${nombreDelCelular()}")  // y sabe quién es quién al editar
    }
    /**
     * Sets the warning and whether it gets a "Reconectar" action; on the main screen Aviso shows
     * that action only when reconectar is true.
     */
    override fun aviso(texto: String, reconectar: Boolean) { t.aviso = texto; t.avisoReconectar = reconectar }
    /**
     * The connection flags are reset and a warning with the Reconectar action is shown.
     */
    override fun desconectada() {
        t.conectada = false; t.conectando = false
        aviso("Se perdió la conexión. La pava sigue con lo que estaba haciendo.", reconectar = true)
    }
    /**
     * Where the failure shows depends on the screen: as a warning with Reconectar on the main
     * screen, or as the note on the start screen.
     */
    override fun fallo(texto: String) {
        t.conectando = false; t.conectada = false
        if (t.enPrincipal) aviso(texto, reconectar = true) else t.nota = texto
    }
    override fun estado(texto: String) {
        // The status line is "temperature;state;target", for example "63.5;calentando;70" gives
        // temp 63.5, estado "calentando" and objetivo 70.
        val partes = texto.split(";")
        // Lines with fewer than three fields are dropped without touching t, so partial reads
        // never overwrite the last good status.
        if (partes.size < 3) return                  // una línea cortada: se espera la próxima
        // A temperature field that isn't a number makes temp null, which the main screen shows as
        // "--" and "Fuera de la base".
        t.temp = partes[0].toFloatOrNull(); t.estado = partes[1]
        t.objetivo = partes[2].toIntOrNull() ?: t.objetivo
    }
    override fun mensaje(texto: String, alEntrar: Boolean) {
        t.mensaje = texto
        // The first when only decides which run origen shows: manual, a memory or an alarm;
        // "apagada" and "recien encendida" clear it, and any other text keeps the previous origen.
        when {
            // origen is later read by PantallaPrincipal's regexes, so it must keep the exact
            // "programa N" or "alarma N" form with a single digit.
            texto == "manual" || texto.matches(Regex("^programa \\d$")) || texto.matches(Regex("^alarma \\d$")) -> t.origen = texto
            texto == "apagada" || texto == "recien encendida" -> t.origen = ""
        }
        when {
            // The second when turns known messages into warnings and updates; the first matching
            // branch wins.
            texto == "pava en uso" -> aviso("Pava en uso.", reconectar = false)
            texto.matches(Regex("^alarma \\d pava en uso$")) -> {
                // In "alarma N ..." the digit sits at index 7, right after the seven characters
                // "alarma ", so "alarma 2 pava en uso" reads slot 1; an empty name falls back to
                // the digit.
                val nombre = t.alarmas[texto[7].digitToInt() - 1].nombre
                aviso("Programa ${nombre.ifEmpty { texto[7].toString() }}: pava en uso.", reconectar = false)
            }
            texto == "sin hora" -> t.sinHora = true
            texto == "hora puesta" -> t.sinHora = false
            texto == "sin agua" -> aviso("Pava sin agua.", reconectar = false)
            texto.matches(Regex("^alarma \\d fuera de base$")) -> {
                val nombre = t.alarmas[texto[7].digitToInt() - 1].nombre
                aviso("Programa ${nombre.ifEmpty { texto[7].toString() }}: pava fuera de la base.", reconectar = false)
            }
            // "guardado P2" takes the last character, 2, and rereads program index 1 so the memory
            // card shows the new values.
            texto.matches(Regex("^guardado P\\d$")) -> ble.releerPrograma(texto.last().digitToInt() - 1)
            // Al guardar o liberar una alarma, volver a leerla.
            texto.matches(Regex("^alarma \\d (guardada|libre)$")) -> ble.releerAlarma(texto[7].digitToInt() - 1)
            // These three messages become a translated, capitalised warning only when alEntrar is
            // false; with alEntrar true they only update t.mensaje.
            !alEntrar && (texto == "fuera de rango" || texto == "hervir: etapa 5" || texto == "orden no valida") ->
                aviso(traducir(texto).replaceFirstChar { it.uppercase() } + ".", reconectar = false)
        }
    }
    /**
     * Parses a memory line as "temperature;name" into slot i of t.programas.
     */
    override fun programa(i: Int, texto: String) {
        val corte = texto.indexOf(';')
        // No ';' gives -1 and a ';' at the start gives 0: both lines are ignored, as is a
        // temperature that isn't a whole number.
        if (corte < 1) return
        val temp = texto.substring(0, corte).toIntOrNull() ?: return
        // An empty name becomes "Memoria N" with N counted from 1, so program index 0 reads
        // "Memoria 1".
        t.programas[i] = Programa(texto.substring(corte + 1).ifEmpty { "Memoria ${i + 1}" }, temp)
    }
    override fun alarma(i: Int, texto: String) {
        // A line that Alarma.de can't parse is dropped and slot i keeps its old value.
        val a = Alarma.de(texto) ?: return
        t.alarmas[i] = a
        // Reconciliar el despertador con esta alarma, según si es de este celular y qué calienta.
        Despertador.reconciliar(this, t.nombre, i, a, a.dueno == t.idCelular, queCalienta(a, t.programas))
    }
}

/**
 * Top of the manual temperature range; the + buttons clamp to this.
 */
const val MAXIMO = 90
/**
 * Bottom of the manual temperature range; the − buttons clamp to this.
 */
const val MINIMO = 40
/**
 * Count of alarm slots; PantallaPrincipal only accepts an "alarma N" origin within 1..N_ALARMAS.
 */
const val N_ALARMAS = 5
/**
 * Step, in degrees, of every manual temperature button.
 */
const val PASO = 5
/**
 * Shown on the start screen and in the footers.
 */
const val VERSION = "app 0.7"

// ---------------- Paleta: noche de luna llena + petróleo + oro ----------------
val Noche = Color(0xFF071720)
/**
 * The remaining colors of the palette; the composables below refer to them by name.
 */
val Noche2 = Color(0xFF0B2230)
val Niebla = Color(0xFF133647)
val Petrol = Color(0xFF205165)
val Oro = Color(0xFFD9A85A)
val OroClaro = Color(0xFFEFCB8C)
val Teal = Color(0xFF6FCFC3)
val Texto = Color(0xFFEAF2F4)
val Suave = Color(0xFF9DB4BD)
val Calor = Color(0xFFE8824A)
val Alerta = Color(0xFFF0B46A)
val FondoAviso = Color(0xFF3A2A12)

/**
 * Weekday letters starting on Monday; index i is bit i of every day mask, so bit 0 is Monday and
 * bit 6 is Sunday.
 */
val DIAS = listOf("L", "M", "M", "J", "V", "S", "D")
/**
 * Short weekday names in the same Monday-first order, used by fechaCorta.
 */
val DIAS_CORTO = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")

/**
 * Serif family used for titles and large numbers.
 */
private val Titulos = FontFamily.Serif

/**
 * The help text for each value of t.faltaPermiso; any value other than "exactas" or "pantalla"
 * gets the notifications text.
 */
fun textoPermiso(falta: String) = when (falta) {
    "exactas" ->
        "Para que la alarma sonora suene a horario, Android pide permitir \"Alarmas y recordatorios\"."
    "pantalla" ->
        "Para que la alarma aparezca con el celular bloqueado, permite las notificaciones a pantalla completa."
    else ->
        "Permite las notificaciones: sin ellas la alarma no puede mostrar la pantalla para apagarla."
}

/** Pasa un aviso crudo de la pava a un texto para mostrar; los que no conoce quedan igual. */
fun traducir(m: String): String = when (m) {
    "fuera de base" -> "Fuera de la base"
    "sin agua" -> "Pava sin agua"
    "fuera de rango" -> "temperatura fuera de rango (40 a 90°)"
    "orden no valida" -> "la pava no entendió la orden"
    "hervir: etapa 5" -> "Hervir todavía no está disponible"
    else -> m
}

/** El nombre que escribe el usuario sin ; " ni \, recortado a 16 caracteres. */
fun nombreValido(crudo: String, i: Int): String =
    crudo.filter { it != ';' && it != '"' && it != '\\' }
        .trim()
        .take(16)
        .ifEmpty { "Memoria ${i + 1}" }

/**
 * Minutes since midnight to "H:MM", with the hour unpadded: 455 gives "7:35" and 5 gives "0:05".
 */
fun horaTexto(hhmm: Int): String =
    "${hhmm / 60}:${"%02d".format(Locale.US, hhmm % 60)}"

/**
 * 0 is a one-time alarm and 127, all seven bits set, is every day; otherwise set bits pick
 * letters, so 31 (bits 0 to 4) gives "L M M J V".
 */
fun diasTexto(dias: Int): String = when (dias) {
    0 -> "una sola vez"
    127 -> "todos los días"
    else -> DIAS.filterIndexed { i, _ -> dias and (1 shl i) != 0 }.joinToString(" ")
}

/** Qué va a hacer la pava cuando esa alarma suene, con el número al lado. */
fun queCalienta(a: Alarma, programas: List<Programa>): String =
    if (a.prog in 1..3) "${programas[a.prog - 1].nombre} ${programas[a.prog - 1].temp}°"
    else "Manual ${a.temp}°"

/** Los días que toca una alarma; la de una sola vez cuenta hoy y mañana. */
fun mascaraDias(dias: Int): Int {
    // Repeating alarms keep their mask unchanged.
    if (dias != 0) return dias
    // Calendar numbers Sunday as 1 and Saturday as 7; adding 5 and taking mod 7 moves that to
    // Monday 0 through Sunday 6, so Monday (2) gives 0 and Sunday (1) gives 6.
    val hoy = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
    // A one-time alarm counts as today plus tomorrow: on Sunday (6) that is bit 0 or bit 6, which
    // is 65.
    return (1 shl ((hoy + 1) % 7)) or (1 shl hoy)
}

/** Dos alarmas se cruzan si comparten algún día y suenan a menos de una hora. */
fun seCruzan(hhmm1: Int, dias1: Int, hhmm2: Int, dias2: Int): Boolean {
    // Alarms with no day in common never clash, whatever their times.
    if (mascaraDias(dias1) and mascaraDias(dias2) == 0) return false
    // Time difference brought into 0..1439 even when it is negative: 7:30 (450) against 8:10 (490)
    // gives -40, then 1400.
    val dif = ((hhmm1 - hhmm2) % 1440 + 1440) % 1440
    // The difference counts in both directions, so 1400 (40 minutes the other way) clashes, as do
    // 0..59; exactly 60 minutes apart does not.
    return dif < 60 || dif > 1380
}

/** La primera alarma activa que suena dentro de la próxima hora, hoy o pasada la medianoche. */
fun alarmaEnLaProximaHora(alarmas: List<Alarma>): Alarma? {
    // Only active slots that hold an alarm are considered; the first in list order whose time
    // falls in the coming 60 minutes is returned.
    val ahora = Calendar.getInstance()
    val minutoAhora = ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE)
    // Same Monday-0 weekday index as in mascaraDias.
    val hoy = (ahora.get(Calendar.DAY_OF_WEEK) + 5) % 7
    // d = 0 checks today and d = 1 checks tomorrow, adding 1440 minutes: at 23:30 (1410) an alarm
    // at 0:10 (10) gives 10 + 1440 − 1410 = 40, inside the hour; a one-time alarm (dias 0) passes
    // the day test for either day.
    return alarmas
        .filter { it.activa && !it.libre }
        .firstOrNull { a ->
            (0..1).any { d ->
                (a.dias == 0 || a.dias and (1 shl ((hoy + d) % 7)) != 0) &&
                    a.hhmm + 1440 * d - minutoAhora in 0 until 60
            }
        }
}

/** Cuándo es la próxima vuelta de una alarma activa: la alarma y su día y hora. */
fun proximaAlarma(alarmas: List<Alarma>): Pair<Alarma, String>? {
    // Finds, among active slots that hold an alarm, the one with the fewest minutes until it next
    // rings, and formats when that is.
    val ahora = Calendar.getInstance()
    val minutoAhora = ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE)
    val hoy = (ahora.get(Calendar.DAY_OF_WEEK) + 5) % 7
    var mejor: Pair<Alarma, Int>? = null
    for (a in alarmas) {
        if (!a.activa || a.libre) continue
        // Days from today to the alarm's next ring, with MAX_VALUE meaning none was found.
        var mejorDia = Int.MAX_VALUE   // días que faltan: 0 = hoy más tarde, etc.
        // The search runs to d = 7 so an alarm whose only day is today, at a time already past, is
        // found on the same weekday next week.
        for (d in 0..7) {
            val dia = (hoy + d) % 7
            // A one-time alarm (dias 0) accepts any day, so it lands on today if its time is still
            // ahead and tomorrow otherwise.
            if (a.dias != 0 && a.dias and (1 shl dia) == 0) continue
            // Today only counts if the alarm's minute is still ahead; an alarm at the current
            // minute counts as passed.
            if (d == 0 && a.hhmm <= minutoAhora) continue
            mejorDia = d
            break
        }
        if (mejorDia == Int.MAX_VALUE) continue
        // Minutes until it rings: on Monday at 22:00 (1320) an alarm at 6:30 (390) found on d = 1
        // gives 1440 + 390 − 1320 = 510.
        val falta = 1440 * mejorDia + a.hhmm - minutoAhora
        // Ties keep the earlier alarm in the list, because only a strictly smaller wait replaces
        // the best.
        if (mejor == null || falta < mejor.second) mejor = a to falta
    }
    val m = mejor ?: return null
    // Adding minutoAhora back and dividing by 1440 recovers the day offset, 510 + 1320 = 1830 and
    // 1830 / 1440 = 1, which fechaCorta turns into tomorrow's date.
    return m.first to "${fechaCorta((m.second + minutoAhora) / 1440)} ${horaTexto(m.first.hhmm)}"
}

/** "Lun 1/7" a `d` días de hoy. */
fun fechaCorta(d: Int): String {
    // Moves the calendar d days ahead and formats it as short weekday name, day and month; d = 0
    // is today.
    val c = Calendar.getInstance()
    c.add(Calendar.DAY_OF_MONTH, d)
    // Same Monday-first index as DIAS_CORTO; the month is incremented because Calendar counts
    // months from 0.
    val o = DIAS_CORTO[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7]
    return "$o ${c.get(Calendar.DAY_OF_MONTH)}/${c.get(Calendar.MONTH) + 1}"
}

/** La fecha en la que suena una alarma de una sola vez. */
fun fechaAlarmaUnaVez(a: Alarma): String {
    // Today while the alarm's minute is still ahead, tomorrow from that minute on: at 9:00 (540),
    // 9:00 and earlier give tomorrow.
    val ahora = Calendar.getInstance()
    val minutoAhora = ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE)
    return fechaCorta(if (a.hhmm > minutoAhora) 0 else 1)   // hoy más tarde, o mañana
}

/**
 * The app's standard button: a rounded box of color fondo with centered text, an optional 1 dp
 * border and a tap action.
 */
@Composable
fun Boton(
    texto: String,
    fondo: Color,
    letra: Color,
    modifier: Modifier = Modifier,
    borde: Color? = null,
    alTocar: () -> Unit,
) {
    val forma = RoundedCornerShape(16.dp)
    // clip goes before background and clickable, so both the fill and the touch ripple keep the
    // rounded shape, and the padding sits inside the tappable area.
    Box(
        modifier = modifier
            .clip(forma)
            .background(fondo)
            .then(if (borde != null) Modifier.border(1.dp, borde, forma) else Modifier)
            .clickable(onClick = alTocar)
            .padding(horizontal = 14.dp, vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            texto,
            color = letra,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun Casita(color: Color, modifier: Modifier = Modifier) {
    // Draws a house outline in the given color, sized by the width it is given.
    Canvas(modifier = modifier) {
        // el dibujo usa una cuadrícula de 24 unidades de ancho
        val k = size.width / 24f
        val trazo = Stroke(width = 1.8f * k, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // X and Y scale by the same k, both taken from the width, so the drawing stays in
        // proportion only in a square area.
        fun Float.X() = this * k
        fun Float.Y() = this * k
        // tejado
        drawPath(Path().apply { moveTo(3f.X(), 11.5f.Y()); lineTo(12f.X(), 4f.Y()); lineTo(21f.X(), 11.5f.Y()) }, color, style = trazo)
        // paredes
        drawPath(Path().apply { moveTo(5.5f.X(), 10f.Y()); lineTo(5.5f.X(), 20f.Y()); lineTo(18.5f.X(), 20f.Y()); lineTo(18.5f.X(), 10f.Y()) }, color, style = trazo)
        // puerta
        drawPath(Path().apply { moveTo(10f.X(), 20f.Y()); lineTo(10f.X(), 14f.Y()); lineTo(14f.X(), 14f.Y()); lineTo(14f.X(), 20f.Y()) }, color, style = trazo)
    }
}

/**
 * Small upper-case section label above a group of controls.
 */
@Composable
fun Rotulo(texto: String) {
    Text(
        text = texto.uppercase(), color = Suave, fontSize = 13.sp, letterSpacing = 1.sp,
        modifier = Modifier.padding(start = 2.dp, top = 4.dp)
    )
}

/**
 * A pill-shaped switch that calls alCambiar with the opposite of prendido; it keeps no state of
 * its own, so the caller has to store the new value.
 */
@Composable
fun Interruptor(prendido: Boolean, alCambiar: (Boolean) -> Unit) {
    val fondo = if (prendido) Teal else Petrol
    // The knob moves by alignment alone: right end when on, left end when off.
    Box(
        modifier = Modifier
            .width(46.dp).height(26.dp).clip(RoundedCornerShape(13.dp)).background(fondo)
            .clickable { alCambiar(!prendido) }.padding(3.dp),
        contentAlignment = if (prendido) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(
            modifier = Modifier
                .size(20.dp).clip(CircleShape)
                .background(if (prendido) Color(0xFF062A28) else Suave)
        )
    }
}

// Aviso: una fila de texto de ayuda, con una acción opcional tocable a la derecha.
@Composable
fun Aviso(texto: String, accion: String? = null, alTocar: () -> Unit = {}) {
    // The text takes all free width through weight(1f), so a long message wraps and the optional
    // action stays at the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(FondoAviso)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            texto, color = OroClaro, fontSize = 15.sp, modifier = Modifier.weight(1f),
        )
        // With no accion, alTocar is never called and the row has no tappable part.
        if (accion != null) {
            // Acción subrayada y tocable, en la misma fila que el aviso
            Text(
                accion, color = OroClaro, fontSize = 15.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .clickable { alTocar() }
                    .padding(start = 10.dp, top = 6.dp, bottom = 6.dp),
            )
        }
    }
}

/**
 * Start screen: the Conectar button, the list of found pavas once t.elegir is set, and the current
 * note.
 */
@Composable
fun PantallaInicio(t: Tablero, alConectar: () -> Unit, alElegir: (BluetoothDevice, String) -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.triskel),
            contentDescription = null,
            modifier = Modifier.size(96.dp),
        )
        Text(
            "Tu pava",
            color = Texto, fontSize = 30.sp, fontFamily = Titulos
        )
        Text(
            "Acércate a la pava y toca Conectar.", color = Suave, fontSize = 16.sp,
            textAlign = TextAlign.Center
        )

        // Taps are ignored while a connection is in progress, so a second search can't start over
        // it.
        Boton("Conectar", Oro, Color(0xFF1B1408), Modifier.fillMaxWidth()) {
            if (!t.conectando) alConectar()
        }

        // encontradas can be filled while elegir is still false; the buttons only show after
        // busquedaTerminada sets it.
        if (t.elegir) {
            t.encontradas.forEach { (dev, nombre) ->
                val etiqueta = if (dev.address == t.ultima) "$nombre  (la última)" else nombre
                Boton(
                    etiqueta, Noche2, Texto, Modifier.fillMaxWidth(),
                    borde = Petrol
                ) { alElegir(dev, nombre) }
            }
        }

        Text(
            t.nota,
            color = Suave,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Text(
            VERSION,
            color = Petrol,
            fontSize = 12.sp
        )    }
}

/**
 * Header row: a back arrow when volver is given, the logo otherwise, then the title and a dot that
 * is teal while connected.
 */
@Composable
fun Cabecera(t: Tablero, titulo: String? = null, volver: (() -> Unit)? = null) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (volver != null) {
            Text("‹", color = Texto, fontSize = 26.sp, modifier = Modifier.clickable { volver() }.padding(end = 12.dp))
        } else {
            Image(painter = painterResource(R.drawable.triskel), contentDescription = null, modifier = Modifier.size(30.dp))
        }
        // With no titulo the connected pava's name is shown.
        Text(titulo ?: t.nombre, color = Texto, fontSize = 20.sp, fontFamily = Titulos, modifier = Modifier.weight(1f).padding(start = if (volver != null) 0.dp else 10.dp))
        Box(Modifier.size(9.dp).clip(CircleShape).background(if (t.conectada) Teal else Suave))
        Text(if (t.conectada) "conectada" else "sin conexión", color = Suave, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
    }
}

@Composable
fun PantallaPrincipal(t: Tablero, ordenar: (String) -> Unit, reconectar: () -> Unit,
                      pedirCalentar: (String) -> Unit, cambiar: () -> Unit,
                      permitir: () -> Unit) {
    // ¿la pava tiene corriendo una memoria o un despertador?
    val numero = Regex("""^programa (\d)$""").find(t.origen)?.groupValues?.get(1)?.toIntOrNull()
    // Both numbers come from t.origen: "programa 2" gives numero 2 and "alarma 3" gives alarmaN 3,
    // and any other text gives null.
    val alarmaN = Regex("""^alarma (\d)$""").find(t.origen)?.groupValues?.get(1)?.toIntOrNull()
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Cabecera(t)

        // The Reconectar action appears only when the warning was raised with reconectar = true.
        if (t.aviso.isNotEmpty()) {
            Aviso(t.aviso, if (t.avisoReconectar) "Reconectar" else null) { reconectar() }
        }
        if (t.sinHora) {
            Aviso("La pava perdió la hora. Revisa la pila del reloj: los programas no van a arrancar hasta que la cambies.")
        }
        if (t.faltaPermiso.isNotEmpty()) {
            Aviso(textoPermiso(t.faltaPermiso), "Permitir") { permitir() }
        }

        // ---- Tarjeta de estado: la temperatura, gigante ----
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Noche2)
                .padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text("TEMPERATURA DEL AGUA", color = Suave, fontSize = 13.sp, letterSpacing = 1.sp)
            Row(verticalAlignment = Alignment.Bottom) {
                Text(t.temp?.let { "%.1f".format(Locale.US, it) } ?: "--",
                    color = Texto, fontSize = 76.sp, fontFamily = Titulos)
                Text(" °C", color = Suave, fontSize = 27.sp, fontFamily = Titulos,
                    modifier = Modifier.padding(bottom = 14.dp))
            }
            // The suffix names what is driving the heat; numbers outside the valid slots are left
            // out instead of being used as list indexes.
            val sufijo = when {
                numero != null && numero in 1..3 -> " · ${t.programas[numero - 1].nombre}"
                alarmaN != null && alarmaN in 1..N_ALARMAS -> " · ${t.alarmas[alarmaN - 1].nombre.ifEmpty { "Programa $alarmaN" }}"
                t.origen == "manual" -> " · Manual"
                else -> ""
            }
            // A null temperature is reported as off the base before the state is looked at; any
            // state other than heating or keeping warm shows as "Apagada".
            val (texto, color) = when {
                t.temp == null -> "Fuera de la base" to Suave
                t.estado == "calentando" -> "Calentando a ${t.objetivo}°$sufijo" to Calor
                t.estado == "manteniendo" -> "Manteniendo a ${t.objetivo}°$sufijo" to Teal
                else -> "Apagada" to Suave
            }
            Text(texto, color = color, fontSize = 16.sp, textAlign = TextAlign.Center)
            // The Apagar button only exists while the pava is heating or keeping warm, and it
            // sends the order "A".
            if (t.estado == "calentando" || t.estado == "manteniendo") {
                Spacer(Modifier.height(12.dp))
                Boton("Apagar", Noche2, Texto, Modifier.fillMaxWidth(), borde = Petrol) { ordenar("A") }
            }
        }

        // ---- Programas: qué viene y qué se prepara (lo configura en otra pantalla) ----
        Rotulo("Programas")
        // Recomputed at every recomposition from the current clock and alarm list.
        val proxima = proximaAlarma(t.alarmas)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Noche2)
                .clickable { t.pantalla = "alarmas" }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                if (proxima != null) {
                    Text("Próximo: ${proxima.first.nombre}", color = Texto, fontSize = 16.sp)
                    val calienta = queCalienta(proxima.first, t.programas)
                    Text("${proxima.second} · $calienta", color = Suave, fontSize = 13.sp)
                    // For synced alarms the phone's own ring time is also shown, taken from
                    // Despertador.horaDeAlarma.
                    if (proxima.first.sync) {
                        val suena = horaTexto(Despertador.horaDeAlarma(proxima.first).first)
                        Text("🔔 suena $suena", color = Suave, fontSize = 13.sp)
                    }
                } else {
                    Text(
                        if (t.sinHora) "Sin hora: los programas están pausados" else "Sin programas",
                        color = Suave, fontSize = 15.sp
                    )
                }
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, Oro, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("Setear\nprogramas\ny alarmas", color = OroClaro, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 18.sp)
            }
        }

        // ---- Memorias ----
        Rotulo("Memorias")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each card sends "P1", "P2" or "P3" through pedirCalentar, so the confirmation dialog
            // can step in when an alarm is close.
            t.programas.forEachIndexed { i, p ->
                // se señala SOLO cuando ESTA memoria es la que está calentando
                val es = (t.estado == "calentando" || t.estado == "manteniendo") && numero == i + 1
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Niebla)
                        .then(
                            if (es) Modifier.border(2.dp, Calor, RoundedCornerShape(16.dp))
                            else Modifier)
                        .clickable { pedirCalentar("P${i + 1}") }
                        .padding(start = 6.dp, top = 12.dp, end = 6.dp, bottom = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(p.nombre, color = Suave, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 16.sp,
                        maxLines = 2, minLines = 2)
                    Text("${p.temp}°", color = Texto, fontSize = 30.sp, fontFamily = Titulos,
                        modifier = Modifier.padding(bottom = 8.dp))
                }
            }
        }

        // ---- Hervir (a futuro) ----
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Niebla)
                .clickable { t.aviso = "Hervir todavía no está disponible."; t.avisoReconectar = false }
                .padding(14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Bottom
        ) {
            Text("Hervir", color = Texto, fontSize = 17.sp)
            Text("  pronto", color = Suave, fontSize = 12.sp)
        }

        // ---- Manual: calentar a temperatura ----
        Rotulo("Manual")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Noche2)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each tap moves PASO degrees and stops at MINIMO: 40 stays 40.
                Paso("−") { t.manual = (t.manual - PASO).coerceAtLeast(MINIMO) }
                BasicText(
                    "${t.manual}°",
                    modifier = Modifier.weight(1f),
                    style = TextStyle(color = Texto, fontSize = 42.sp, fontFamily = Titulos,
                        textAlign = TextAlign.Center),
                    softWrap = false,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(minFontSize = 22.sp, maxFontSize = 42.sp)
                )
                // Stops at MAXIMO: 90 stays 90.
                Paso("+") { t.manual = (t.manual + PASO).coerceAtMost(MAXIMO) }
                // Opens CuadroGuardar, which saves the current manual temperature into a memory
                // slot.
                Box(
                    modifier = Modifier
                        .height(54.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, Oro, RoundedCornerShape(14.dp))
                        .clickable { t.guardando = true }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center
                ) { Text("Guardar", color = OroClaro, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
            }
            // Sends "C" followed by the temperature, for example "C75", through the same alarm
            // check as the memory cards.
            Boton("Calentar a ${t.manual}°", Calor, Color(0xFF22100A), Modifier.fillMaxWidth()) {
                pedirCalentar("C${t.manual}")
            }
        }

        // ---- Salida: cambiar de pava ----
        Boton("Cambiar de pava", Noche2, Texto, Modifier.fillMaxWidth(), borde = Petrol) { cambiar() }

        Text("ALRARO · $VERSION", fontSize = 12.sp, letterSpacing = 2.sp, color = Petrol,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
}

@Composable
fun PantallaAlarmas(t: Tablero, ordenar: (String) -> Unit, permitir: () -> Unit, volver: () -> Unit) {
    // Taken here because the toggle handler runs outside composition and needs a context for
    // Despertador.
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
            Box(Modifier.padding(top = 6.dp).size(9.dp).clip(CircleShape)
                .background(if (t.conectada) Teal else Suave))
            Text(if (t.conectada) "conectada" else "sin conexión",
                Modifier.padding(start = 6.dp, top = 2.dp), color = Suave, fontSize = 13.sp)
        }
        Text("Programas", fontSize = 24.sp, fontFamily = Titulos, color = Texto,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)

        // This warning has no action button because no action is passed.
        if (t.sinHora) {
            Aviso("La pava perdió la hora. Revisa la pila del reloj: los programas no van a arrancar hasta que la cambies.")
        }
        if (t.faltaPermiso.isNotEmpty()) {
            Aviso(textoPermiso(t.faltaPermiso), "Permitir", permitir)
        }

        // Each slot gets one of three cards: an empty slot, an alarm set by another phone, or one
        // of this phone's own; ownership is decided by comparing dueno with t.idCelular.
        t.alarmas.forEachIndexed { i, a ->
            val forma = RoundedCornerShape(16.dp)
            // An empty slot opens the editor straight away; CuadroAlarma sees a.libre and starts
            // it as a new program.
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
                        Text((a.nombre.ifEmpty { "Programa ${i+1}" }) + if (!a.activa) " · apagado" else "",
                            color = Suave, fontSize = 16.sp)
                        // "Una vez" lleva su fecha
                        Text((if (a.dias == 0) fechaAlarmaUnaVez(a) else diasTexto(a.dias)) + " · " + queCalienta(a, t.programas),
                            color = Suave, fontSize = 13.sp)
                        // celu is the sending phone's name that came with the alarm; an empty name
                        // is shown as "otro celular".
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
                    // A switched-off own program is dimmed to Suave instead of made transparent.
                    val colorTexto = if (a.activa) Texto else Suave
                    // The time shown is the one stored on the pava; for a synced alarm the phone's
                    // ring time is added in the line below.
                    Text(horaTexto(a.hhmm), fontSize = 30.sp, fontFamily = Titulos, color = colorTexto,
                        modifier = Modifier.width(92.dp))
                    Column(Modifier.weight(1f)) {
                        Text(a.nombre.ifEmpty { "Programa ${i+1}" }, color = colorTexto, fontSize = 16.sp)
                        Text((if (a.dias == 0) fechaAlarmaUnaVez(a) else diasTexto(a.dias)) + " · " + queCalienta(a, t.programas) +
                            (if (a.sync) " · 🔔 ${horaTexto(Despertador.horaDeAlarma(a).first)}" else ""),
                            color = Suave, fontSize = 13.sp)
                    }
                    // The toggle goes through alternarAlarma, which receives ordenar and the
                    // context read above.
                    Interruptor(a.activa) { prender -> alternarAlarma(t, ordenar, i, a, ctx, prender) }
                }
            }
            // Only this phone's own programs get a delete link; another phone's are released by
            // tapping the card, which opens CuadroLiberar.
            if (!a.libre && a.dueno == t.idCelular) {
                // Link sutil debajo de los programas PROPIOS (los ajenos tienen su propio gesto)
                Text("Borrar programa",
                    color = OroClaro, fontSize = 14.sp,
                    modifier = Modifier.clickable { t.borrando = i }
                        .padding(start = 14.dp, top = 2.dp, bottom = 4.dp),
                    textDecoration = TextDecoration.Underline)
            }
        }
        Text("EJEMPLOTEC · $VERSION", Modifier.fillMaxWidth(), color = Petrol, fontSize = 12.sp,
            letterSpacing = 2.sp, textAlign = TextAlign.Center)
    }
}

/** Campo de texto con etiqueta corta. Limita a 16 caracteres. */
@Composable
fun CampoNombre(valor: String, alCambiar: (String) -> Unit) {
    // Labelled single-line name field whose text is owned by the caller.
    Column {
        Text("Nombre", fontSize = 13.sp, color = Suave)
        // An edit that would pass 16 characters is dropped whole instead of cut, so pasting 20
        // characters leaves the field as it was.
        BasicTextField(
            value = valor,
            onValueChange = { if (it.length <= 16) alCambiar(it) },
            singleLine = true,
            textStyle = TextStyle(fontSize = 17.sp, color = Texto),
            cursorBrush = SolidColor(Oro),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Noche)
                .border(1.dp, Petrol, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 13.dp),
        )
    }
}

/**
 * Diálogo a todo el ancho con el contenido en una columna desplazable.
 * DialogProperties(usePlatformDefaultWidth = false) evita el ancho por defecto de la plataforma.
 */
@Composable
fun Cuadro(alCerrar: () -> Unit, contenido: @Composable () -> Unit) {
    // Tapping outside or pressing back calls alCerrar; the caller has to clear its own flag there,
    // because nothing else closes the dialog.
    Dialog(onDismissRequest = alCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The outer padding comes before verticalScroll, so the margin around the card stays fixed
        // while the card's content scrolls.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 24.dp)
                .verticalScroll(rememberScrollState())
                .clip(RoundedCornerShape(22.dp))
                .background(Noche2)
                .padding(16.dp),
        ) { contenido() }
    }
}

/** Diálogo para guardar en el programa elegido. */
@Composable
fun CuadroGuardar(t: Tablero, ordenar: (String) -> Unit) {
    // Selected memory index, starting at the first slot; it lives only while the dialog is shown.
    val elegido = remember { mutableStateOf(0) }
    // El nombre se reinicia con el del programa cada vez que cambia la elección.
    val nombre = remember(elegido.value) { mutableStateOf(t.programas[elegido.value].nombre) }
    // Closing the dialog only clears t.guardando, so nothing is sent.
    Cuadro(alCerrar = { t.guardando = false }) { cuadroGuardarContenido(t, nombre, elegido, ordenar) }
}

// Body of the save dialog: pick the memory slot to overwrite, name it and confirm.
@Composable
internal fun cuadroGuardarContenido(
    tablero: Tablero,
    nombre: MutableState<String>,
    elegido: MutableState<Int>,
    ordenar: (String) -> Unit,
) {
    // Title showing the manual temperature that is about to be stored.
    Text(
        "Guardar ${tablero.manual}° en…",
        color = Texto, fontSize = 22.sp, fontFamily = Titulos,
    )
    Text(
        "Toca la memoria que quieres reemplazar.",
        color = Suave, fontSize = 15.sp,
    )
    // The selected row gets the gold border and shows the old and new temperature, for example
    // "60° → 75°".
    tablero.programas.forEachIndexed { i, p ->
        val forma = RoundedCornerShape(14.dp)
        val tocado = i == elegido.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(forma)
                .background(if (tocado) Color(0x1FD9A85A) else Color.Transparent)
                .border(1.dp, if (tocado) Oro else Petrol, forma)
                .clickable { elegido.value = i }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = p.nombre,
                modifier = Modifier.weight(1f),
                color = Texto, fontSize = 16.sp,
            )
            Text(
                text = if (tocado) "${p.temp}° → ${tablero.manual}°"
                       else "ahora ${p.temp}°",
                color = if (tocado) OroClaro else Suave,
                fontSize = 14.sp,
            )
        }
    }
    CampoNombre(valor = nombre.value) { nombre.value = it }
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Boton(
            texto = "Cancelar", fondo = Noche2, letra = Texto,
            modifier = Modifier.weight(1f),
            borde = Petrol,
        ) { tablero.guardando = false }
        Boton(
            texto = "Guardar", fondo = Oro, letra = Color(0xFF1B1408),
            modifier = Modifier.weight(1f),
        ) {
            // Sends "G<slot>;<temperature>;<name>" with the slot counted from 1, such as
            // "G2;75;Té", and the name cleaned by nombreValido; an empty name becomes "Memoria 2".
            ordenar("G${elegido.value + 1};${tablero.manual};${nombreValido(nombre.value, elegido.value)}")
            tablero.guardando = false
        }
    }
}

// --- Cuadro para crear o editar un programa de alarma -----------------------
// Nombre, hora del dia, dias de la semana (bit i = DIAS[i]), memoria o
// temperatura manual, alarma sonora y botones para cancelar o guardar.
@Composable
@Suppress("UNUSED_PARAMETER")
fun cuadroAlarmaContenido(
    nueva: Boolean,
    nombre: MutableState<String>, hora: MutableState<Int>, minuto: MutableState<Int>,
    dias: MutableState<Int>, t: Tablero, prog: MutableState<Int>, temp: MutableState<Int>,
    desfase: String, sync: MutableState<Boolean>, sonidoNombre: MutableState<String>,
    vibrar: MutableState<Boolean>, falta: MutableState<String>,
    ajustando: MutableState<Boolean>, i: Int,
    nombreCelular: String, ordenar: (String) -> Unit, ctx: Context,
    alGuardarSonora: () -> Unit, antes: MutableState<Int>, sonido: MutableState<String>,
    posponer: MutableState<Boolean>, posponerMin: MutableState<Int>, posponerVeces: MutableState<Int>,
) {
    // Editor body: every field writes into a state owned by CuadroAlarma, and nothing reaches the
    // pava until Guardar calls guardarAlarma.
    Text(if (nueva) "Nuevo programa" else "Programa", color = Texto, fontSize = 22.sp, fontFamily = Titulos)

    CampoNombre(nombre.value) { nombre.value = it }

    // Hora del dia.
    Rotulo("Hora")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Adding 23 and taking mod 24 steps back one hour and wraps, so 0 becomes 23.
        PasoChico("−") { hora.value = (hora.value + 23) % 24 }
        Text(String.format(Locale.US, "%d", hora.value), color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        PasoChico("+") { hora.value = (hora.value + 1) % 24 }
        Text(":", color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        // The same wrap for minutes: adding 59 and taking mod 60 steps back, so 0 becomes 59.
        PasoChico("−") { minuto.value = (minuto.value + 59) % 60 }
        Text(String.format(Locale.US, "%02d", minuto.value), color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        PasoChico("+") { minuto.value = (minuto.value + 1) % 60 }
    }

    // Dias de la semana.
    Rotulo("Días")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each circle flips its own bit of the mask; bit i goes with DIAS[i], so with Monday and
        // Friday on the mask is 1 + 16 = 17.
        DIAS.forEachIndexed { i, n ->
            val on = (dias.value and (1 shl i)) != 0
            Box(
                modifier = Modifier.weight(1f).height(38.dp).clip(CircleShape)
                    .background(if (on) Oro else Niebla)
                    .clickable { val bit = 1 shl i; dias.value = if (on) dias.value and bit.inv() else dias.value or bit },
                contentAlignment = Alignment.Center,
            ) { Text(n, color = if (on) Color(0xFF1B1408) else Suave, fontSize = 14.sp, fontWeight = if (on) FontWeight.Medium else FontWeight.Normal) }
        }
    }
    // A mask of 0 is a one-time alarm, which mascaraDias counts as today and tomorrow.
    if (dias.value == 0) {
        Text("Sin días marcados: una sola vez.", color = Suave, fontSize = 13.sp)
    }

    // La pava: una memoria programada o manual.
    Rotulo("Memorias")
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Choosing a memory stores its 1-based number in prog; 0 means manual with temp.
        for ((i, p) in t.programas.withIndex()) {
            val on = prog.value == i + 1
            Column(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .background(if (on) Oro else Niebla)
                    .clickable { prog.value = i + 1 }
                    .padding(start = 6.dp, end = 6.dp, top = 10.dp, bottom = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    p.nombre, color = if (on) Color(0xFF4A3410) else Suave,
                    fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 16.sp,
                    maxLines = 2, minLines = 2,
                )
                Text(
                    "${p.temp}°", color = if (on) Color(0xFF1B1408) else Texto,
                    fontSize = 26.sp, fontFamily = Titulos,
                )
            }
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The manual chip is selected whenever prog is 0.
        Ficha("Manual ${temp.value}°", prog.value == 0, Modifier.weight(1f)) { prog.value = 0 }
        // Pressing − or + also switches to manual, so adjusting the temperature always selects it.
        PasoChico("−") { prog.value = 0; temp.value = (temp.value - PASO).coerceAtLeast(MINIMO) }
        PasoChico("+") { prog.value = 0; temp.value = (temp.value + PASO).coerceAtMost(MAXIMO) }
    }

    // Alarma sonora: interruptor, resumen y acceso a sus ajustes.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Niebla).padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text("Activar alarma sonora", color = Texto, fontSize = 16.sp)
                Text(
                    if (sync.value)
                        "Suena a las ${horaTexto(hora.value * 60 + minuto.value)} · $desfase · ${sonidoNombre.value}" +
                            (if (vibrar.value) " · vibra" else "")
                    else
                        "La pava arranca a las ${horaTexto(hora.value * 60 + minuto.value)}. El celular no suena.",
                    color = Suave, fontSize = 13.sp,
                )
            }
            // Turning the sound alarm on or off clears the clash message, since the shifted save
            // time depends on it.
            Interruptor(sync.value) { sync.value = it; falta.value = "" }
        }
        // The settings link only shows while the sound alarm is on.
        if (sync.value) {
            Text(
                "Ajustar alarma sonora ›",
                color = OroClaro,
                fontSize = 15.sp,
                modifier = Modifier.clickable { ajustando.value = true }.padding(top = 10.dp, bottom = 2.dp),
            )
        }
    }

    // Aviso de lo que falta y botones.
    if (falta.value.isNotEmpty()) {
        Text(falta.value, color = Alerta, fontSize = 14.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Boton("Cancelar", Noche2, Texto, Modifier.weight(1f), Petrol) { t.editando = -1 }
        // The button does nothing else itself: guardarAlarma either writes falta and leaves the
        // dialog open, or sends the program and closes it.
        Boton("Guardar", Oro, Color(0xFF1B1408), Modifier.weight(1f)) {
            // Guarda el programa elegido y, con la alarma sonora encendida,
            // avisa para programarla; guardarAlarma cierra el cuadro si no hay choque.
            guardarAlarma(t, nombreCelular, ordenar, i, ctx, alGuardarSonora, nombre, hora, minuto, dias, sync, antes,
                falta, prog, temp, sonido, sonidoNombre, vibrar, posponer, posponerMin, posponerVeces)
        }
    }
}

/**
 * Ajustes de la alarma sonora: margen de arranque, sonido, vibración y posponer. Works on the
 * states of CuadroAlarma, which shows it in its own Cuadro while ajustando is set.
 */
@Composable
fun cuadroAlarmaAjustes(
    fAntes: MutableState<Int>, elegirSonido: (String, (String, String) -> Unit) -> Unit,
    fSonido: MutableState<String>, sonNom: MutableState<String>, fVibrar: MutableState<Boolean>,
    fPosponer: MutableState<Boolean>, posMin: MutableState<Int>, posVeces: MutableState<Int>,
    fAjustando: MutableState<Boolean>,
) {
    // Start margin in minutes. The buttons keep it within -60..60.
    var antes by fAntes
    // Property delegates over the states passed in, so writing these vars updates the states that
    // CuadroAlarma keeps and later hands to guardarAlarma.
    var sonido by fSonido
    var sonidoNombre by sonNom
    var vibrar by fVibrar
    var posponer by fPosponer
    var posponerMin by posMin
    var posponerVeces by posVeces
    var ajustando by fAjustando

    Text("Alarma sonora", color = Texto, fontSize = 22.sp, fontFamily = Titulos)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column(Modifier.weight(1f)) {
            Text("La pava arranca", color = Texto, fontSize = 15.sp)
            Text("antes (\u2212) o después (+) de la alarma", color = Suave, fontSize = 13.sp)
        }
        // El margen se mueve de minuto en minuto entre -60 y +60
        PasoChico("\u2212") { antes = (antes - 1).coerceAtLeast(-60) }
        // Positive margins get an explicit +, so 5 reads "+5 min", −5 reads "-5 min" and 0 reads
        // "0 min".
        Text(
            (if (antes > 0) "+$antes" else antes.toString()) + " min",
            modifier = Modifier.width(84.dp),
            color = Texto,
            fontSize = 22.sp,
            fontFamily = Titulos,
            textAlign = TextAlign.Center
        )
        PasoChico("+") { antes = (antes + 1).coerceAtMost(60) }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Niebla)
            .padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // The picker's answer comes back later through the activity's launcher; the
                    // callback then writes both the sound string and its display name into these
                    // states.
                    elegirSonido(sonido) { uri, nombre ->
                        sonido = uri
                        sonidoNombre = nombre
                    }
                }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Sonido", color = Texto, fontSize = 16.sp)
                // The saved sound's name until another is picked.
                Text(sonidoNombre, color = OroClaro, fontSize = 14.sp)
            }
            Text("\u203a", color = Suave, fontSize = 22.sp)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Vibrar", Modifier.weight(1f), color = Texto, fontSize = 16.sp)
            // Vibration and snooze switches write straight into the shared states.
            Interruptor(vibrar) { vibrar = it }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Posponer", Modifier.weight(1f), color = Texto, fontSize = 16.sp)
            Interruptor(posponer) { posponer = it }
        }
    }
    // The interval and count choices only show while snooze is on; their values are kept even when
    // it is off.
    if (posponer) {
        Rotulo("Posponer cada")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Snooze interval, offered only as these four minute values.
            for (m in listOf(5, 10, 15, 30)) {
                Ficha("$m min", posponerMin == m, Modifier.weight(1f)) { posponerMin = m }
            }
        }
        Rotulo("Cuántas veces")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // 0 significa posponer sin límite
            for ((veces, etiqueta) in listOf(3 to "3", 5 to "5", 0 to "Siempre")) {
                // The selected chip is the one equal to the stored value.
                Ficha(etiqueta, posponerVeces == veces, Modifier.weight(1f)) { posponerVeces = veces }
            }
        }
    } else {
        Text("Sin posponer: cuando suene, solo \"Apagar\".", color = Suave, fontSize = 13.sp)
    }
    // Just closes the dialog. The values stay in CuadroAlarma's states.
    Boton("Listo", Oro, Color(0xFF1B1408), Modifier.fillMaxWidth()) {
        // Clears the ajustando flag; CuadroAlarma stops showing this dialog on the next
        // recomposition.
        ajustando = false
    }
}

/** Mensaje de horario ocupado: qué programa lo tiene tomado y de qué celular es. */
fun horarioReservado(otra: Alarma, idCelular: String): String {
    // The owner's phone name is only added for alarms that belong to another phone, for example
    // "Horario reservado: Té 7:30 (Celular)."
    val quien = if (otra.dueno == idCelular) "" else
        " (${otra.celu.ifEmpty { "otro celular" }})"
    return "Horario reservado: ${otra.nombre} ${horaTexto(otra.hhmm)}$quien."
}

/** Aviso: un programa arranca dentro de la próxima hora; pregunta si calentar igual. */
@Composable
fun CuadroCalentarIgual(t: Tablero, ordenar: (String) -> Unit) {
    // Searched again here, so the text names the alarm that is close at the time the dialog shows;
    // if none is found any more, a generic line is shown.
    val cerca = alarmaEnLaProximaHora(t.alarmas)
    Cuadro(alCerrar = { t.confirmando = "" }) {
        Text("Hay un programa", color = Texto, fontSize = 22.sp, fontFamily = Titulos)
        Text(
            if (cerca == null) "Un programa arranca dentro de la próxima hora."
            else "Programa ${horaTexto(cerca.hhmm)} ${cerca.nombre}"
                + (if (cerca.dueno == t.idCelular) "" else
                    " (${cerca.celu.ifEmpty { "otro celular" }})") + ". ¿Calentar igual?",
            color = Suave, fontSize = 15.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            Boton("Cancelar", Noche2, Texto, Modifier.weight(1f), Petrol) {
                t.confirmando = ""
            }
            Boton("Seguir", Oro, Color(0xFF1B1408), Modifier.weight(1f)) {
                // The order stored by pedirCalentar is sent as it was, then cleared so the dialog
                // closes.
                ordenar(t.confirmando); t.confirmando = ""
            }
        }
    }
}

/** Confirmación para borrar un programa */
@Composable
fun CuadroBorrar(t: Tablero, i: Int, ordenar: (String) -> Unit) {
    val ctx = LocalContext.current
    // i must be a valid index into alarmas, or this read throws.
    val a = t.alarmas[i]
    // Closing without confirming only resets t.borrando.
    Cuadro(alCerrar = { t.borrando = -1 }) { CuadroBorrarContenido(a, t, ordenar, i, ctx) }
}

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
            // Sends "X" followed by the 1-based slot to the pava and removes the matching phone
            // alarm for this pava and slot.
            ordenar("X${i + 1}")
            Despertador.borrar(ctx, t.nombre, i)
            t.borrando = -1
        }
    }
}

@Composable
fun CuadroLiberar(t: Tablero, i: Int, ordenar: (String) -> Unit) {
    val ctx = LocalContext.current
    val a = t.alarmas[i]
    // Decides whether the phone alarm is removed as well; only the owner phone has one to remove.
    val mia = a.dueno == t.idCelular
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
                // Frees the slot on the pava with the same "X" order as deleting.
                ordenar("X${i + 1}")
                // Solo el celular dueño tiene la alarma sonora para borrar
                if (mia) Despertador.borrar(ctx, t.nombre, i)
                t.liberando = -1
            }
        }
    }
}

// The alarm-screen helper that applies a toggle to one alarm and the two small
// tappable labelled button composables.

// Turning an alarm on is refused when another active, non-free alarm overlaps its schedule.
private fun alternarAlarma(t: Tablero, ordenar: (String) -> Unit, i: Int, a: Alarma, ctx: Context, prender: Boolean) {
    // Only switching on is checked for clashes; switching off always goes through.
    val choque = if (prender) {
        t.alarmas.withIndex().firstOrNull { (j, otra) ->
            j != i && !otra.libre && otra.activa && seCruzan(a.hhmm, a.dias, otra.hhmm, otra.dias)
        }?.value
    } else null
    // On a clash nothing is sent and the reason shows in the main warning instead.
    if (choque != null) {
        t.aviso = horarioReservado(choque, t.idCelular)
    } else {
        // a.copy(prender) replaces only the first constructor property of Alarma, the position
        // guardarAlarma fills with true, and the whole line is sent again as "L<slot>;<alarm
        // text>".
        ordenar("L" + (i + 1) + ";" + a.copy(prender).texto())
        // Only synced alarms have a phone alarm to switch.
        if (a.sync) {
            Despertador.activar(ctx, t.nombre, i, prender)
        }
    }
}

/**
 * Large square step button used by the manual temperature control.
 */
@Composable
fun Paso(signo: String, alTocar: () -> Unit) {
    Box(
        Modifier
            .size(54.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Niebla)
            .clickable { alTocar() },
        contentAlignment = Alignment.Center
    ) {
        Text(signo, color = Texto, fontSize = 28.sp)
    }
}

/**
 * Smaller step button used in the alarm editor and its settings.
 */
@Composable
fun PasoChico(signo: String, alTocar: () -> Unit) {
    Box(
        Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Niebla)
            .clickable { alTocar() },
        contentAlignment = Alignment.Center
    ) {
        Text(signo, color = Texto, fontSize = 22.sp)
    }
}

/**
 * Selectable chip: gold with dark text when chosen, plain otherwise.
 */
@Composable
fun Ficha(texto: String, elegida: Boolean, modifier: Modifier = Modifier, alTocar: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (elegida) Oro else Niebla)
            .clickable { alTocar() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = texto,
            color = if (elegida) Color(0xFF1B1408) else Texto,
            fontSize = 15.sp,
            fontWeight = if (elegida) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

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
    // Opens the editor for slot i: it loads the alarm and the saved sound settings, keeps every
    // editable field in remembered state, and shows the settings dialog on top while ajustando is
    // set.
    val ctx = LocalContext.current
    val a = t.alarmas[i]
    val nueva = a.libre
    // Remembered without keys, so the saved sound settings are read once when the dialog opens.
    val guardada = remember { Despertador.ajustes(ctx, t.nombre, i) }   // ajustes sonora guardados

    // La vista muestra la hora que actúa en la pava: la propia, o la del celular si va Sync.
    val (horaVista, diasVista) = Despertador.horaDeAlarma(a)

    // Campos editables de la alarma.
    val fNombre  = remember { mutableStateOf(if (nueva) "" else a.nombre) }
    // For a synced alarm the hour and minute start from the phone's ring time, not from the
    // shifted time stored on the pava; fMm takes the remainder of the same value.
    val fHh      = remember { mutableStateOf((if (a.sync) horaVista else a.hhmm) / 60) }
    val fMm      = remember { mutableStateOf((if (a.sync) horaVista else a.hhmm) % 60) }
    // A new program starts with all seven days on (127); a synced one starts with the days of the
    // phone's ring time.
    val fDias    = remember { mutableStateOf(if (nueva) 0b1111111 else if (a.sync) diasVista else a.dias) }
    val fProg    = remember { mutableStateOf(a.prog) }
    val fTemp    = remember { mutableStateOf(a.temp) }
    val fSync    = remember { mutableStateOf(a.sync) }
    // The margin for a new program comes from the saved sound settings, and for an existing one
    // from the alarm itself.
    val fAntes   = remember { mutableStateOf(if (nueva) guardada.antes else a.antes) }   // por alarma
    val fSonido  = remember { mutableStateOf(guardada.sonido) }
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
    // The preview text for the margin: −10 reads "10 min antes", 15 reads "15 min después".
    val desfase = when { antesPreview < 0 -> "la pava arranca ${-antesPreview} min antes"
                         antesPreview > 0 -> "la pava arranca $antesPreview min después"
                         else -> "la pava arranca a la misma hora" }

    // Closing the editor sets t.editando to -1, which removes the dialog from MainActivity's Box.
    val cerrar = remember(t) { { t.editando = -1 } }
    Cuadro(alCerrar = cerrar) { cuadroAlarmaContenido(nueva, fNombre, fHh, fMm, fDias, t, fProg, fTemp, desfase, fSync, sonNom, vibrar, falta, ajustando, i, nombreCelular, ordenar, ctx, alGuardarSonora, fAntes, fSonido, posponer, posMin, posVeces) }
    // Ventana de ajustes de alarma (selector de sonido), encima del cuadro
    if (getCuadroAlarmaAjustando(ajustando)) { val cerrarA = remember { { setCuadroAlarmaAjustando(ajustando, false) } }; Cuadro(alCerrar = cerrarA) { cuadroAlarmaAjustes(fAntes, elegirSonido, fSonido, sonNom, vibrar, posponer, posMin, posVeces, ajustando) } }
}

/**
 * Plain read and write helpers over the editor's states; guardarAlarma reads every field through
 * them.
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

// ── HELPERS DE ESTADO DE CUADROALARMA ──────────────────────────────────────
// Leen y escriben los estados delegados usados en CuadroAlarma().

private fun setCuadroAlarmaSonido(sonido: MutableState<String>, s: String) {
    // Getters and setters for the sound settings states and the ajustando and falta flags, each
    // reading or writing .value only.
    sonido.value = s
}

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

private fun setCuadroAlarmaPosponerMin(posponerMin: MutableState<Int>, i: Int) {
    posponerMin.value = i
}

private fun getCuadroAlarmaPosponerVeces(posponerVeces: MutableState<Int>): Int =
    posponerVeces.value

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

// Toggles weekday d in the alarm dialog's day mask.
private fun toggleDia(d: Int, diasDelegate: MutableState<Int>) { escribirDias(diasDelegate, leerDias(diasDelegate) xor (1 shl d)) }

/**
 * Save action of the alarm editor: rebuilds the L<slot> line, then registers
 * or removes the phone alarm for this slot.
 */
private fun guardarAlarma(tablero: Tablero, nombreCelular: String, ordenar: (String) -> Unit, indice: Int, ctx: Context, alGuardarSonora: () -> Unit, nombreDelegate: MutableState<String>, horaDelegate: MutableState<Int>, minutoDelegate: MutableState<Int>, diasDelegate: MutableState<Int>, syncDelegate: MutableState<Boolean>, antesDelegate: MutableState<Int>, faltaDelegate: MutableState<String>, progDelegate: MutableState<Int>, tempDelegate: MutableState<Int>, sonidoDelegate: MutableState<String>, sonidoNombreDelegate: MutableState<String>, vibrarDelegate: MutableState<Boolean>, posponerDelegate: MutableState<Boolean>, posponerMinDelegate: MutableState<Int>, posponerVecesDelegate: MutableState<Int>) {
    // Cleans the name the same way as nombreValido but keeps it empty when nothing is left, so the
    // fallback below can use the slot number.
    val nombre = leerNombre(nombreDelegate).filter { it != ';' && it != '"' && it != '\\' }.trim().take(16)
    // The minute of the day the phone is to ring, for example 6:30 gives 390.
    val hhmmReal = leerHora(horaDelegate) * 60 + leerMinuto(minutoDelegate)   // instant the alarm rings

    // When synced, the stored time is shifted by antes, wrapping into the previous or next day.
    val fired = if (leerSync(syncDelegate)) {
        // The pava's start minute is the ring minute plus the margin.
        val anchor = hhmmReal + leerAntes(antesDelegate)
        // A start before midnight wraps back: ringing at 0:20 (20) with margin −30 gives −10,
        // stored as 1430 with the mask from Despertador.diasAtras; past 1439 it wraps forward with
        // Despertador.diasAdelante.
        when { anchor < 0 -> 1440 + anchor to Despertador.diasAtras(leerDias(diasDelegate)); anchor >= 1440 -> anchor - 1440 to Despertador.diasAdelante(leerDias(diasDelegate)); else -> anchor to leerDias(diasDelegate) }
    } else hhmmReal to leerDias(diasDelegate)

    // Block saving if the time clashes with another active alarm on this board.
    val chocada = tablero.alarmas.withIndex().firstOrNull { (j, o) -> j != indice && !o.libre && o.activa && seCruzan(fired.first, fired.second, o.hhmm, o.dias) }?.value
    // The clash test uses the shifted time stored on the pava; a clash puts the message in the
    // dialog and returns, so nothing is sent and the editor stays open.
    if (chocada != null) { setCuadroAlarmaFalta(faltaDelegate, horarioReservado(chocada, tablero.idCelular)); return }
    // A blank name becomes "Programa N" with N counted from 1.
    val nombreFinal = nombre.ifEmpty { "Programa ${indice + 1}" }
    // The saved program is always marked as on with the first argument, and carries this phone's
    // id and name so other phones can see whose it is.
    val alarm = Alarma(true, fired.first, fired.second, leerProg(progDelegate), leerTemp(tempDelegate), leerSync(syncDelegate), leerAntes(antesDelegate), tablero.idCelular, nombreFinal, nombreCelular)
    // One "L" order carries the whole program; the pava's answer "alarma N guardada" makes mensaje
    // reread the slot.
    ordenar("L${indice + 1};${alarm.texto()}")
    // Register the alarm on the phone only when synced; otherwise remove it.
    if (leerSync(syncDelegate)) {
        // The phone alarm is registered with the unshifted ring time and days, the pava's start
        // time, the text of what it heats and the sound settings.
        Despertador.guardar(ctx, tablero.nombre, indice, nombreFinal, hhmmReal, leerDias(diasDelegate), queCalienta(alarm, tablero.programas), fired.first, true, Sonora(leerAntes(antesDelegate), leerSonido(sonidoDelegate), getCuadroAlarmaSonidoNombre(sonidoNombreDelegate), getCuadroAlarmaVibrar(vibrarDelegate), getCuadroAlarmaPosponer(posponerDelegate), getCuadroAlarmaPosponerMin(posponerMinDelegate), getCuadroAlarmaPosponerVeces(posponerVecesDelegate)))
        alGuardarSonora()
    } else Despertador.borrar(ctx, tablero.nombre, indice)
    // Closing the editor is the last step, after the order and the phone alarm update.
    tablero.editando = -1
}
