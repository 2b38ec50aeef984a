package net.alraro.pava

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Recibe a la hora exacta, sea la que sea, y los cambios que hacen descuadrar las alarmas
 * (hora del móvil, zona horaria, reinicio, reinstalación de la app).
 */
class AlarmaReceptor : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            SONAR -> {
                // A SONAR broadcast without "clave" is dropped.
                val clave = i.getStringExtra("clave") ?: return
                // Arranca el servicio en primer plano, que es quien hace sonar la alarma.
                c.startForegroundService(
                    Intent(c, AlarmaServicio::class.java)
                        .setAction(AlarmaServicio.SONAR)
                        .putExtra("clave", clave)
                        .putExtra("pospuesta", i.getBooleanExtra("pospuesta", false))
                )
            }
            // Reboots, reinstalls and clock or zone changes can clear or shift scheduled alarms,
            // so every alarm is rescheduled.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> Despertador.reprogramarTodas(c)
        }
    }

    companion object { const val SONAR = "net.alraro.pava.SONAR" }
}
