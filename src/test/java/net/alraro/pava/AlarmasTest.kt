/*
 * Tests the phone alarm under Robolectric. Saving with Despertador schedules an alarm on the
 * shadow AlarmManager, and firing it starts the AlarmaServicio requested by the receiver. The
 * service then rings in the foreground, and its notification actions or the alarm screen snooze or
 * stop it. Other tests cover rescheduling after system broadcasts and on reopening the app, and
 * reconciling saved alarms with programs read from the kettle. Sonando is shared Compose state and
 * is cleared after each test.
 */
package net.alraro.pava

import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The phone alarm's jobs, each from its own start (jobs 14 to 18). */
@RunWith(RobolectricTestRunner::class)
class AlarmasTest {
    private val mano = Mano()
    private val app = mano.app
    private val reloj = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Key of slot 0 on "Pava cocina", the alarm that guardar creates.
     */
    private val clave = Despertador.clave("Pava cocina", 0)

    /**
     * Tests run with exact alarms allowed.
     */
    init { ShadowAlarmManager.setCanScheduleExactAlarms(true) }

    // Sonando is Compose state: idle after clearing it, or Compose's main dispatcher is left with a
    // dispatch that Robolectric drops between tests, and later screens stop recomposing.
    @After fun callar() { Sonando.clave = null; Sonando.datos = null; mano.esperar() }

    /**
     * hora is in minutes since midnight: 450 = 7·60 + 30, shown as "7:30". The kettle time 440
     * sits 10 minutes earlier. dias 127 has all seven low bits set; dias 0 is used for the
     * one-time alarm.
     */
    private fun guardar(dias: Int = 127, hora: Int = 450, s: Sonora = Sonora()) =
        Despertador.guardar(app, "Pava cocina", 0, "Mañana", hora, dias, "Memoria 1 70°", 440, true, s)

    /** AlarmManager fires the next alarm; AlarmaReceptor asks for the service, which Android starts. */
    private fun sonar(): AlarmaServicio {
        // single() fails the test unless exactly one alarm is scheduled.
        reloj.fireAlarm(reloj.scheduledAlarms.single())
        mano.esperar()
        val pedido = shadowOf(app).nextStartedService
        // The intent the receiver asked to start is handed to a freshly built service, which runs
        // onStartCommand with startId 1.
        return Robolectric.buildService(AlarmaServicio::class.java, pedido).create().startCommand(0, 1).get()
    }

    private fun acciones(s: AlarmaServicio) = shadowOf(s).lastForegroundNotification.actions.map { it.title.toString() }

    private fun tocarAccion(s: AlarmaServicio, titulo: String) {
        val accion = shadowOf(s).lastForegroundNotification.actions.first { it.title.toString() == titulo }
        // Delivers the action's saved intent straight to onStartCommand with startId 2, as a tap
        // would.
        s.onStartCommand(shadowOf(accion.actionIntent).savedIntent, 0, 2)
    }

    /**
     * Result is in 0..1439.
     */
    private fun minutoDeAhora(): Int = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    @Test fun suenaEnPrimerPlanoYMuestraLaAlarma() {
        guardar()
        val servicio = sonar()
        val aviso = shadowOf(servicio).lastForegroundNotification
        assertEquals("7:30 · Mañana", aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Posponer 10 min", "Apagar"), acciones(servicio))
        assertEquals(clave, Sonando.clave)
        val pantalla = shadowOf(aviso.fullScreenIntent).savedIntent
        Robolectric.buildActivity(AlarmaActivity::class.java, pantalla).setup()
        mano.esperar()
        assertTrue(mano.ve("7:30") && mano.ve("Mañana") && mano.ve("La pava: Memoria 1 70°"))
        // Advances the main looper ten minutes with no answer, after which the service stops
        // itself and clears Sonando.clave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))   // diez minutos sin respuesta
        assertTrue(shadowOf(servicio).isStoppedBySelf)
        assertNull(Sonando.clave)
    }

    @Test fun sinDatosPasaAPrimerPlanoAntesDeParar() {
        guardar()
        reloj.fireAlarm(reloj.scheduledAlarms.single())
        mano.esperar()
        // The alarm is deleted after the receiver fired but before the service starts.
        Despertador.borrar(app, "Pava cocina", 0)                // borrada mientras llegaba
        val servicio = Robolectric.buildService(AlarmaServicio::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // Even with no data, the service enters the foreground with AVISO before stopping itself.
        assertEquals(AlarmaServicio.AVISO, shadowOf(servicio).lastForegroundNotificationId)   // en primer plano antes de parar
        assertTrue(shadowOf(servicio).isStoppedBySelf)
    }

    @Test fun posponeHastaLasVecesElegidas() {
        guardar(s = Sonora(posponerMin = 5, posponerVeces = 2))
        var servicio = sonar()
        // Each snooze stores hastaPospuesta and schedules exactly that time. After the two allowed
        // snoozes, only "Apagar" is left.
        repeat(2) {
            tocarAccion(servicio, "Posponer 5 min")
            val j = Despertador.leerJson(app, clave)!!
            val minutos = (j.getLong("hastaPospuesta") - System.currentTimeMillis()) / 60_000.0
            // The range allows for time passing between scheduling and reading the clock.
            assertTrue(minutos in 4.9..5.0)
            assertEquals(j.getLong("hastaPospuesta"), reloj.scheduledAlarms.single().triggerAtMs)
            servicio = sonar()
        }
        assertEquals(listOf("Apagar"), acciones(servicio))
    }

    @Test fun apagaUnaDeUnaVezYReprogramaLaQueSeRepite() {
        // A one-time alarm two minutes ahead, wrapped at midnight: at 23:59, 1439 + 2 = 1441, and
        // 1441 % 1440 = 1.
        guardar(dias = 0, hora = (minutoDeAhora() + 2) % 1440)
        apagarDesdeLaPantalla(sonar())
        // Once turned off, a one-time alarm stays saved but inactive, with nothing scheduled.
        assertFalse(Despertador.leerJson(app, clave)!!.getBoolean("activa"))
        assertTrue(reloj.scheduledAlarms.isEmpty())
        Despertador.activar(app, "Pava cocina", 0, true)         // prendida otra vez con su interruptor
        assertEquals(1, reloj.scheduledAlarms.size)

        // A repeating alarm at the current minute; after Apagar it must be scheduled for the same
        // time tomorrow.
        guardar(dias = 127, hora = minutoDeAhora())
        val servicio = sonar()
        tocarAccion(servicio, "Apagar")
        assertTrue(shadowOf(servicio).isStoppedBySelf)
        val falta = reloj.scheduledAlarms.single().triggerAtMs - System.currentTimeMillis()
        assertTrue(falta in 23 * 3_600_000L..24 * 3_600_000L)   // mañana a la misma hora
    }

    // "Apagar" on the alarm screen reaches the service as an intent.
    private fun apagarDesdeLaPantalla(servicio: AlarmaServicio) {
        val aviso = shadowOf(servicio).lastForegroundNotification
        val actividad = Robolectric.buildActivity(AlarmaActivity::class.java, shadowOf(aviso.fullScreenIntent).savedIntent).setup().get()
        mano.esperar()
        mano.tocar("Apagar")
        val pedido = shadowOf(actividad).nextStartedService
        // The screen does not stop the sound itself. It asks the service with APAGAR and finishes,
        // and the test delivers that intent.
        assertEquals(AlarmaServicio.APAGAR, pedido.action)
        assertTrue(actividad.isFinishing)
        servicio.onStartCommand(pedido, 0, 2)
    }

    @Test fun reprogramaTrasReiniciarCambiarLaHoraOVolver() {
        guardar()
        for (accion in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            // Each broadcast is tested from an empty schedule, so a single alarm afterwards proves
            // that this broadcast rescheduled it.
            Despertador.cancelar(app, clave)
            assertTrue(reloj.scheduledAlarms.isEmpty())
            app.sendBroadcast(Intent(accion))
            mano.esperar()
            assertEquals(accion, 1, reloj.scheduledAlarms.size)
        }
        Despertador.cancelar(app, clave)
        mano.abrir()                                             // al volver a la app
        assertEquals(1, reloj.scheduledAlarms.size)
    }

    @Test fun reconciliaConLoQueLeeDeLaPava() {
        // Three local alarms at 600 in slots 0..2, all saved with vibrar off.
        for (i in 0..2) Despertador.guardar(app, "Pava cocina", i, "Viejo", 600, 127, "", 600, true, Sonora(vibrar = false))
        mano.enlazar(PavaFalsa().apply {
            // The eighth field is the owner id: slot 1 belongs to "otro", and slot 2 to this
            // phone.
            programas[1] = "1;420;127;2;80;1;-10;otro;Desayuno;Moto"
            programas[2] = "1;440;127;1;75;1;-15;${Mano.ID};Mañana;Mi celu"
        })
        assertNull(Despertador.leerJson(app, Despertador.clave("Pava cocina", 0)))   // libre
        assertNull(Despertador.leerJson(app, Despertador.clave("Pava cocina", 1)))   // de otro celular
        val propia = Despertador.leerJson(app, Despertador.clave("Pava cocina", 2))!!
        // Time, name and offset come from the kettle: horaPava 440 with antes −15 gives hora 455.
        // vibrar stays false from the local settings.
        assertEquals(listOf(455, 440, "Mañana", -15, false),
            listOf(propia.getInt("hora"), propia.getInt("horaPava"), propia.getString("nombre"),
                propia.getInt("antes"), propia.getBoolean("vibrar")))
        // Only the alarm of this phone's own program remains scheduled.
        assertNotNull(reloj.scheduledAlarms.singleOrNull())
    }
}
