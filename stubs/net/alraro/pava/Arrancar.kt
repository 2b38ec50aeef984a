/*
 * The host's part of the start, not part of the app: Robolectric stands in for the phone. It puts
 * the stand-in kettle (PavaFalsa) in range, starts MainActivity as the launcher would, and writes
 * what the screen shows to target/pantalla.png. Run it with the README's start command.
 */
package net.alraro.pava

import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arrancar {
    @Test
    fun arrancar() {
        val adaptador = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adaptador).setEnabled(true)
        PavaFalsa().enAlcance(adaptador)
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        val vista = actividad.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        val png = File("target/pantalla.png")
        png.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla: ${png.absolutePath}")
    }
}
