/*
 * Shows the ringing alarm full screen, over the lock screen, turning the display on and keeping it
 * on. Its text comes from the shared `Sonando.datos`. It closes itself when `Sonando.clave` is
 * null. Each button hands its action to `AlarmaServicio` and then closes the screen. So snoozing
 * or stopping is carried out by the service, not here.
 */
package net.alraro.pava

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * La vista grande de la alarma: reloj enorme, nombre, qué te pide la pava y los dos botones.
 * Se muestra por encima de la pantalla de bloqueo y enciende la pantalla. Cuando la clave de
 * la alarma que suena queda vacía, esta pantalla se cierra.
 */
class AlarmaActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 27 the activity's own methods do this. Older versions need the deprecated
        // window flags, which have the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Applies on every API level, so the screen stays lit while the alarm is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            // When this is null, the hour and name show as empty text. The pava line and the
            // snooze button are left out, so only "Apagar" remains.
            val j: JSONObject? = Sonando.datos
            // Si la alarma se apaga o se descuelga, esta pantalla sobra: la cierra.
            LaunchedEffect(Sonando.clave) { if (Sonando.clave == null) finish() }

            Box(
                Modifier.fillMaxSize().background(Noche).safeDrawingPadding(),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 26.dp, vertical = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painterResource(R.drawable.triskel), null,
                        Modifier.size(96.dp)
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "ALARMA", color = Suave, fontSize = 16.sp, letterSpacing = 2.sp
                    )
                    // `optInt` turns a missing "hora" into 0 before `horaTexto` formats it, so a
                    // malformed object still shows a time.
                    Text(
                        j?.let { horaTexto(it.optInt("hora")) } ?: "",
                        color = Texto, fontSize = 96.sp, fontFamily = FontFamily.Serif
                    )
                    Text(
                        j?.optString("nombre") ?: "", color = Texto, fontSize = 24.sp,
                        fontFamily = FontFamily.Serif, textAlign = TextAlign.Center
                    )
                    if (j != null) {
                        Text(
                            "La pava: ${j.optString("que")}\n(programada a las " +
                                "${horaTexto(j.optInt("horaPava"))})",
                            color = Suave, fontSize = 15.sp, textAlign = TextAlign.Center
                        )
                    }
                    // Takes up all the leftover height, which pushes the buttons to the bottom of
                    // the column.
                    Spacer(Modifier.weight(1f))
                    // Snooze is offered only when `Despertador.puedePosponer` accepts this alarm's
                    // data.
                    if (j != null && Despertador.puedePosponer(j)) {
                        // Without "posponerMin" the label falls back to 10, e.g. "Posponer 10
                        // min".
                        Boton(
                            "Posponer ${j.optInt("posponerMin", 10)} min",
                            Noche, Texto, Modifier.fillMaxWidth(), Petrol
                        ) { mandar(AlarmaServicio.POSPONER) }
                    }
                    Boton(
                        "Apagar", Oro, Color(0xFF1B1408), Modifier.fillMaxWidth()
                    ) { mandar(AlarmaServicio.APAGAR) }
                }
            }
        }
    }

    /**
     * Starts the service with the chosen action and finishes at once, without waiting for the
     * result. If the alarm keeps ringing, this screen does not reopen itself.
     */
    private fun mandar(accion: String) {
        startService(Intent(this, AlarmaServicio::class.java).setAction(accion))
        finish()
    }
}
