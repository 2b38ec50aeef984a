/*
 * Runs the ringing alarm as a foreground service driven by three intent actions: SONAR starts an
 * alarm, and POSPONER and APAGAR end it. Starting looks up the alarm's data through Despertador,
 * publishes the key and data in Sonando, shows an ongoing full-screen notification, and then plays
 * sound and vibration. Every exit goes through terminar, which cancels the timeout, frees the
 * player and vibrator, clears Sonando and stops the service. Sonando.clave is the only link
 * between the notification buttons and the alarm they act on.
 */
package net.alraro.pava

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import org.json.JSONObject

/**
 * Servicio en primer plano que hace sonar la alarma: pone el aviso con la
 * pantalla completa, reproduce el sonido elegido y vibra hasta que se pospone
 * o se apaga. Si nadie responde en diez minutos, se apaga sola.
 */
class AlarmaServicio : Service() {

    /**
     * Holds the playing player, or null when silent or when every sound source failed; callar
     * releases it and resets it to null.
     */
    private var reproductor: MediaPlayer? = null
    private var vibrador: Vibrator? = null
    /**
     * Bound to the main looper, so the timeout runs on the same thread as onStartCommand and never
     * races with it.
     */
    private val reloj = Handler(Looper.getMainLooper())

    /**
     * Runs 600000 ms (10 × 60 × 1000) after a start if nobody answered. It turns off whatever
     * alarm Sonando holds at that moment.
     */
    private val callarSola = Runnable {
        // Diez minutos sin respuesta: se apaga sola.
        Sonando.clave?.let { Despertador.apagar(this, it) }
        terminar()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each call either ends in terminar or leaves exactly one alarm ringing with one pending
     * timeout.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            SONAR -> {
                // A start without a key shuts the service down rather than ringing with nothing to
                // show.
                val clave = intent.getStringExtra("clave") ?: run { terminar(); return START_NOT_STICKY }
                // Una alarma a la vez: la que sonaba se apaga.
                Sonando.clave?.let { Despertador.apagar(this, it) }
                callar()
                // A null result from alSonar ends the service. The previous alarm has already been
                // turned off and silenced by then. Started with startForegroundService, it still
                // goes to the foreground first, or the system ends the app.
                val datos = Despertador.alSonar(this, clave, intent.getBooleanExtra("pospuesta", false))
                    ?: run {
                        canal(); startForeground(AVISO, Notification.Builder(this, CANAL).setSmallIcon(R.drawable.triskel).build())
                        terminar(); return START_NOT_STICKY
                    }
                // Set before the notification is shown, so the Postpone and Turn off buttons find
                // this key.
                Sonando.clave = clave
                Sonando.datos = datos
                ponerEnPrimerPlano(clave, datos)
                sonar(datos)
                // Removing before posting restarts the ten minutes for the new alarm instead of
                // keeping the old deadline.
                reloj.removeCallbacks(callarSola)
                reloj.postDelayed(callarSola, SILENCIO_SOLO_MIN * 60 * 1000L)
            }
            // Without a key in Sonando, posponer is skipped and the service just stops.
            POSPONER -> {
                Sonando.clave?.let { Despertador.posponer(this, it) }
                terminar()
            }
            APAGAR -> {
                Sonando.clave?.let { Despertador.apagar(this, it) }
                terminar()
            }
            else -> terminar()   // sin orden clara, no se queda vivo haciendo ruido
        }
        // If the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY
    }

    /**
     * Creates the channel only on the first call and later returns the existing manager.
     */
    private fun canal(): NotificationManager {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CANAL, "Alarma sonora", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "La alarma de los programas de la pava"
                    // Sound and vibration are off on the channel so they don't overlap with the
                    // player and vibrator started in sonar.
                    setSound(null, null)   // el canal calla: el sonido es nuestro reproductor
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
            )
        }
        return nm
    }

    /**
     * The request code comes from the action's hash, so POSPONER and APAGAR get separate
     * PendingIntents. Neither carries a key: the service reads it from Sonando.
     */
    private fun accion(accion: String): PendingIntent {
        val intent = Intent(this, AlarmaServicio::class.java).setAction(accion)
        return PendingIntent.getService(
            this, accion.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun ponerEnPrimerPlano(clave: String, datos: JSONObject) {
        canal()
        val pasar = Intent(this, AlarmaActivity::class.java)
            .putExtra("clave", clave)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        // The request code is fixed, so FLAG_UPDATE_CURRENT swaps in the newest alarm's key each
        // time.
        val pantalla = PendingIntent.getActivity(
            this, 70, pasar,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val aviso = Notification.Builder(this, CANAL)
            .setSmallIcon(R.drawable.triskel)
            .setContentTitle("${horaTexto(datos.optInt("hora"))} · ${datos.optString("nombre")}")
            .setContentText(datos.optString("que"))
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(pantalla)
            .setFullScreenIntent(pantalla, true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
        // The Postpone button is shown only when Despertador allows it. Its label defaults to 10
        // minutes if posponerMin is missing.
        if (Despertador.puedePosponer(datos)) {
            aviso.addAction(
                Notification.Action.Builder(null, "Posponer ${datos.optInt("posponerMin", 10)} min",
                    accion(POSPONER)).build()
            )
        }
        aviso.addAction(
            Notification.Action.Builder(null, "Apagar", accion(APAGAR)).build()
        )
        // On Android 14 and later, the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(AVISO, aviso.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(AVISO, aviso.build())
        }
    }

    /** Suena con uso de alarma y vibra si se pidió. */
    private fun sonar(datos: JSONObject) {
        val atributos = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Si el sonido elegido falla, cae a la alarma del teléfono y luego al
        // tono de llamada.
        val elegido = datos.optString("sonido", "")
        // With "silencio" no sound plays, but vibration still follows the vibrar flag. An empty
        // sonido becomes null and is dropped by filterNotNull, as are null default URIs.
        val candidatos = if (elegido == "silencio") emptyList() else listOf(
            elegido.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) },
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        ).filterNotNull()

        // Tries each URI in turn. For example, if the chosen file fails in prepare, its player is
        // released and the phone's alarm tone is tried next.
        for (uri in candidatos) {
            val reproductor = MediaPlayer()
            try {
                reproductor.setAudioAttributes(atributos)
                reproductor.setDataSource(this, uri)
                reproductor.isLooping = true
                reproductor.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
                reproductor.prepare()
                reproductor.start()
                // The player is stored only after start succeeds, so a failed attempt is never
                // left in the field.
                this.reproductor = reproductor
                break
            } catch (causa: Exception) {
                reproductor.release()
                this.reproductor = null
            }
        }
        // The waveform waits 0 ms, vibrates 800 ms, pauses 800 ms, and repeat index 0 loops it
        // until cancel.
        if (datos.optBoolean("vibrar", true)) {
            vibrador = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                getSystemService(VibratorManager::class.java).defaultVibrator
            else @Suppress("DEPRECATION") getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrador?.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0), atributos,
            )
        }
    }

    private fun callar() {
        reproductor?.let {
            // stop can throw depending on the player's state, but release still runs.
            try { it.stop() } catch (causa: Exception) { /* ya muda */ }
            it.release()
        }
        reproductor = null
        vibrador?.cancel()
        vibrador = null
    }

    /**
     * Cancels the timeout first, so it cannot fire after the alarm has ended.
     */
    private fun terminar() {
        reloj.removeCallbacks(callarSola)
        callar()
        // Clearing the key makes later taps on stale buttons do nothing but stop the service.
        Sonando.clave = null
        Sonando.datos = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Also covers the system destroying the service without terminar being called.
     */
    override fun onDestroy() {
        reloj.removeCallbacks(callarSola)
        callar()
        super.onDestroy()
    }

    companion object {
        const val CANAL = "alarma_sonora"

        const val SONAR = "net.alraro.pava.servicio.SONAR"

        const val POSPONER = "net.alraro.pava.servicio.POSPONER"

        const val APAGAR = "net.alraro.pava.servicio.APAGAR"

        /**
         * The notification id is used for both startForeground and its removal.
         */
        const val AVISO = 7

        // Minutos que suena sin respuesta antes de apagarse sola.
        const val SILENCIO_SOLO_MIN = 10
    }
}
