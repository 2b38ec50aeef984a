package net.alraro.pava

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Test helper, the user's hand: starts MainActivity on a phone with Bluetooth on, and reads and
 * taps its Compose screens (dialogs included) through their semantics.
 */
class Mano {
    private val raices = mutableListOf<ViewRootForTest>()
    val app = RuntimeEnvironment.getApplication()
    val adaptador = app.getSystemService(BluetoothManager::class.java).adapter
    lateinit var control: ActivityController<MainActivity>
    val actividad: MainActivity get() = control.get()

    init {
        ViewRootForTest.onViewCreatedCallback = { raices += it }
        shadowOf(adaptador).setEnabled(true)
        app.getSharedPreferences("pava", Context.MODE_PRIVATE).edit().putString("id", ID).commit()
    }

    fun permitir() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    fun abrir(): Mano { control = Robolectric.buildActivity(MainActivity::class.java).setup(); esperar(); return this }

    fun esperar(ms: Long = 100) = repeat((ms / 16 + 2).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** Con permisos y la pava en alcance: abrir, conectar y quedar enlazada. */
    fun enlazar(pava: PavaFalsa = PavaFalsa()): PavaFalsa {
        permitir(); pava.enAlcance(adaptador); abrir().conectar(pava); return pava
    }

    /** Conectar, esperar la búsqueda y tocar la pava encontrada. */
    fun conectar(pava: PavaFalsa): Mano {
        tocar("Conectar"); esperar(Ble.BUSQUEDA_MS + 100); tocar(pava.nombre); esperar(); return this
    }

    // The newest window first, so an open dialog wins over the screen behind it.
    private fun nodos(): List<SemanticsNode> =
        raices.filter { it.view.isAttachedToWindow }.reversed().flatMap { todos(it.semanticsOwner.rootSemanticsNode) }

    private fun todos(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::todos)

    private fun textos(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun textos(): List<String> = nodos().flatMap(::textos)

    fun ve(texto: String) = textos().any { texto in it }

    /** Toca el elemento tocable que dice exactamente (o, si no hay, contiene) el texto. */
    fun tocar(texto: String, cual: Int = 0) {
        val tocables = nodos().filter { SemanticsActions.OnClick in it.config }
        val exactos = tocables.filter { texto in textos(it) }
        val nodo = exactos.ifEmpty { tocables.filter { n -> textos(n).any { texto in it } } }.getOrNull(cual)
            ?: throw AssertionError("Nada tocable dice \"$texto\" en ${textos()}")
        nodo.config[SemanticsActions.OnClick].action!!.invoke()
        esperar()
    }

    /** Toca el interruptor de la tarjeta que dice el texto, o el que sigue a ese texto. */
    fun interruptor(texto: String) {
        val nodo = nodos().first { n -> textos(n).any { texto in it } }
        val hermanos = nodo.parent?.children.orEmpty()
        val interruptor = nodo.children.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: hermanos.drop(hermanos.indexOfFirst { it.id == nodo.id } + 1).first { SemanticsActions.OnClick in it.config }
        interruptor.config[SemanticsActions.OnClick].action!!.invoke()
        esperar()
    }

    fun escribir(texto: String) {
        nodos().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(texto))
        esperar()
    }

    /** La próxima actividad que la app pidió abrir con resultado, respondida como lo haría el sistema. */
    fun responder(resultado: Int = Activity.RESULT_OK, datos: Intent? = null): Intent {
        val pedida = shadowOf(actividad).nextStartedActivityForResult
        shadowOf(actividad).receiveResult(pedida.intent, resultado, datos)
        esperar()
        return pedida.intent
    }

    companion object {
        /** El id de este celular en los tests. */
        const val ID = "c0ffee00"
    }
}
