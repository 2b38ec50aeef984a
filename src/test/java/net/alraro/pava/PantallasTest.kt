/*
 * Tests the main and program screens against PavaFalsa. Covered are heating from a memory or by
 * hand, turning off, saving a memory, and listing, creating, toggling, deleting and freeing
 * programs. Also covered are alarm sound settings and Hervir. Each test links through
 * Mano.enlazar, then checks the text on screen and the last order in pava.ordenes. Program lines
 * have ten ';' fields; propio carries Mano.ID as owner and ajeno carries "otro".
 */
package net.alraro.pava

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screens' jobs against the stand-in kettle (jobs 4 to 13 and 21). */
@RunWith(RobolectricTestRunner::class)
class PantallasTest {
    private val mano = Mano()
    /**
     * The button label is the Unicode minus sign, not the ASCII hyphen.
     */
    private val menos = "\u2212"
    /**
     * 440 minutes is 7:20, the time shown in the clash message below.
     */
    private val propio = "1;440;127;1;75;1;-10;${Mano.ID};Mañana;Mi celu"
    private val ajeno = "1;420;62;2;80;0;-10;otro;Desayuno;Moto"

    /**
     * Wraps at midnight: at 23:50, 1430 + 30 = 1460, and 1460 % 1440 = 20.
     */
    private fun dentroDeMediaHora(): Int {
        val c = Calendar.getInstance()
        return (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + 30) % 1440
    }

    @Test fun calientaUnaMemoriaYPreguntaSiHayUnProgramaCerca() {
        // A program half an hour ahead makes Memoria 1 ask before heating.
        val pava = mano.enlazar(PavaFalsa().apply { programas[0] = "1;${dentroDeMediaHora()};0;2;80;0;-10;otro;Mate;Moto" })
        mano.tocar("Memoria 1")
        assertTrue(mano.ve("Hay un programa"))
        mano.tocar("Cancelar")
        // Cancelar sends no order.
        assertFalse("P1" in pava.ordenes)
        mano.tocar("Memoria 1"); mano.tocar("Seguir")
        assertEquals("P1", pava.ordenes.last())
        assertTrue(mano.ve("Calentando a 70° · Memoria 1"))
    }

    @Test fun calientaAMano() {
        val pava = mano.enlazar()
        // From 70°, each + adds 5°: four taps give 90°.
        repeat(4) { mano.tocar("+") }
        assertTrue(mano.ve("Calentar a 90°"))
        mano.tocar(menos); mano.tocar("Calentar a 85°")
        assertFalse(mano.ve("Hay un programa"))
        assertEquals("C85", pava.ordenes.last())
        assertTrue(mano.ve("Calentando a 85° · Manual"))
        // Twelve taps from 85° would reach 25°, but the value stops at 40°.
        repeat(12) { mano.tocar(menos) }
        assertTrue(mano.ve("Calentar a 40°"))
    }

    @Test fun apaga() {
        val pava = mano.enlazar()
        mano.tocar("Calentar a 75°")
        mano.tocar("Apagar")
        assertEquals("A", pava.ordenes.last())
        assertTrue(mano.ve("Apagada"))
    }

    @Test fun guardaUnaMemoria() {
        val pava = mano.enlazar()
        mano.tocar("Guardar")
        assertTrue(mano.ve("Guardar 75° en…"))
        mano.tocar("Memoria 2"); mano.escribir("Té rojo"); mano.tocar("Guardar")
        // The order carries the chosen memory number, the current 75° and the typed name.
        assertEquals("G2;75;Té rojo", pava.ordenes.last())
        assertFalse(mano.ve("Guardar 75° en…"))
        assertTrue(mano.ve("Té rojo"))
        assertFalse(mano.ve("Memoria 2"))
    }

    @Test fun muestraLosProgramas() {
        mano.enlazar(PavaFalsa().apply { programas[1] = propio; programas[2] = ajeno })
        assertTrue(mano.ve("Próximo:"))
        mano.tocar("Setear")
        // Two of the five slots are filled, leaving three "+ Nuevo programa" entries.
        assertEquals(3, mano.textos().count { it == "+ Nuevo programa" })
        assertTrue(mano.ve("Borrar programa"))
        assertTrue(mano.ve("Desde Moto"))
        mano.tocar("Principal")
        assertTrue(mano.ve("TEMPERATURA DEL AGUA"))
    }

    @Test fun creaUnProgramaConAlarmaYRechazaUnChoque() {
        val pava = mano.enlazar()
        mano.tocar("Setear"); mano.tocar("+ Nuevo programa")
        mano.escribir("Mañana"); mano.tocar("+")                 // 6:30 → 7:30
        mano.interruptor("Activar alarma sonora"); mano.tocar("Guardar")
        // The kettle line holds 440 (7:20), while the local alarm holds 450 (7:30): the default
        // offset of −10 minutes.
        assertTrue(pava.ordenes.last().startsWith("L1;1;440;127;1;75;1;-10;${Mano.ID};Mañana;"))
        assertTrue(mano.ve("Mañana"))
        assertEquals(450, Despertador.leerJson(mano.app, "Pava cocina#0")!!.getInt("hora"))
        // Los permisos de la alarma: avisos negados, luego falta el de alarmas exactas.
        val pedido = shadowOf(mano.actividad).lastRequestedPermission
        @Suppress("DEPRECATION")
        mano.actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(-1))
        mano.esperar()
        mano.tocar("Permitir")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(mano.actividad).nextStartedActivity.action)
        // Otro a las 6:30 choca con Mañana (7:20 en la pava).
        mano.tocar("+ Nuevo programa"); mano.tocar("Guardar")
        assertTrue(mano.ve("Horario reservado: Mañana 7:20."))
        // The clashing program is rejected before any order is sent, so only one L order exists.
        assertEquals(1, pava.ordenes.count { it.startsWith("L") })
    }

    @Test fun ajustaLaAlarmaSonora() {
        mano.enlazar()
        mano.tocar("Setear"); mano.tocar("+ Nuevo programa")
        mano.interruptor("Activar alarma sonora")
        mano.tocar("Ajustar alarma sonora ›")
        mano.tocar(menos)                                        // -10 → -11
        mano.tocar("Sonido")
        val sonido = Uri.parse("content://media/internal/audio/media/7")
        val pedido = mano.responder(Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sonido))
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pedido.action)
        mano.interruptor("Vibrar"); mano.tocar("15 min"); mano.tocar("Siempre"); mano.tocar("Listo")
        mano.tocar("Guardar")
        val s = Despertador.ajustes(mano.app, "Pava cocina", 0)
        // Expected values, in order: offset −11, the picked sound, vibration off, snooze on, 15
        // minutes, and 0 snooze repeats for "Siempre".
        assertEquals(listOf(-11, sonido.toString(), false, true, 15, 0),
            listOf(s.antes, s.sonido, s.vibrar, s.posponer, s.posponerMin, s.posponerVeces))
    }

    @Test fun apagaYPrendeUnPrograma() {
        val pava = mano.enlazar(PavaFalsa().apply { programas[0] = propio; programas[1] = ajeno.replace(";62;", ";127;") })
        mano.tocar("Setear")
        mano.interruptor("Mañana")
        // Turning a program off rewrites its line with 0 in the second field and marks the local
        // alarm inactive.
        assertEquals("L1;0;440;127;1;75;1;-10;${Mano.ID};Mañana;Mi celu", pava.ordenes.last())
        assertFalse(Despertador.leerJson(mano.app, "Pava cocina#0")!!.getBoolean("activa"))
        mano.interruptor("Mañana")                               // choca con Desayuno, 7:00
        // Turning it back on clashes with Desayuno, so no new line is sent and the last order
        // still has 0.
        assertTrue(pava.ordenes.last().startsWith("L1;0;"))
        mano.tocar("Principal")
        assertTrue(mano.ve("Horario reservado: Desayuno 7:00 (Moto)."))
    }

    @Test fun borraUnProgramaPropio() {
        val pava = mano.enlazar(PavaFalsa().apply { programas[0] = propio })
        mano.tocar("Setear"); mano.tocar("Borrar programa")
        assertTrue(mano.ve("se borra de la pava junto con su alarma sonora."))
        mano.tocar("Borrar")
        // Orders count slots from 1, so slot 0 is X1. Removing the program also deletes its local
        // alarm.
        assertEquals("X1", pava.ordenes.last())
        assertEquals(5, mano.textos().count { it == "+ Nuevo programa" })
        assertNull(Despertador.leerJson(mano.app, "Pava cocina#0"))
    }

    @Test fun liberaElProgramaDeOtroCelular() {
        val pava = mano.enlazar(PavaFalsa().apply { programas[3] = ajeno })
        mano.tocar("Setear"); mano.tocar("Desayuno")
        assertTrue(mano.ve("fue configurado desde otro celular"))
        mano.tocar("Liberar")
        // programas[3] is freed with X4.
        assertEquals("X4", pava.ordenes.last())
        assertFalse(mano.ve("Desayuno"))
    }

    @Test fun hervirTodaviaNo() {
        mano.enlazar()
        mano.tocar("Hervir")
        assertTrue(mano.ve("Hervir todavía no está disponible."))
    }
}
