/*
 * Unit tests that check the alarm rules by feeding fixed inputs to Despertador and to the
 * top-level helpers and asserting on their results. Snooze rules are checked through small
 * JSONObject alarms, while alarm-time shifts, the semicolon program line, clashes and the
 * next-alarm search are checked through Alarma values. Some tests use a fixed Wednesday and others
 * read the real clock once, when the class is built.
 */
package net.alraro.pava

import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the alarm jobs rest on: times, days, clashes, snoozes and the program line. */
class ReglasTest {
    // Wednesday 16 December 2026, 10:00.
    private val miercoles = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, 16, 10, 0) }.timeInMillis
    /**
     * One hour in milliseconds.
     */
    private val hora = 3_600_000L
    /**
     * Calendar counts Sunday as 1 and Saturday as 7, so adding 5 mod 7 makes Monday 0 and Sunday
     * 6, matching the bit order of dias.
     */
    private val hoy = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
    /**
     * Minutes since midnight, read once, so the tests below depend on the clock at the time the
     * run starts.
     */
    private val ahora = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    private fun json(hora: Int, dias: Int, vararg mas: Pair<String, Any>) =
        JSONObject().put("activa", true).put("hora", hora).put("dias", dias).apply { mas.forEach { put(it.first, it.second) } }

    private fun activa(hhmm: Int, dias: Int) = Alarma(true, hhmm, dias, dueno = "yo", nombre = "A$hhmm")

    @Test fun proximoDisparo() {
        // 720 is 12:00, two hours after 10:00 on the same day. 420 (7:00) has already passed, so
        // it moves to the next day, 21 hours ahead. Bit 2 is Wednesday, and an alarm set exactly
        // for now counts as passed, so it lands a week later.
        assertEquals(miercoles + 2 * hora, Despertador.proxima(json(720, 127), miercoles))           // hoy más tarde
        assertEquals(miercoles + 21 * hora, Despertador.proxima(json(420, 127), miercoles))          // mañana 7:00
        assertEquals(miercoles + 7 * 24 * hora, Despertador.proxima(json(600, 1 shl 2), miercoles))  // el miércoles que viene
        // A pending snooze end wins over the scheduled time, even for a one-off alarm that has
        // already rung.
        assertEquals(miercoles + hora / 6, Despertador.proxima(json(720, 127, "hastaPospuesta" to miercoles + hora / 6), miercoles))
        assertNull(Despertador.proxima(json(720, 0, "unaVezSonada" to true), miercoles))
        assertEquals(miercoles + hora / 6,
            Despertador.proxima(json(720, 0, "unaVezSonada" to true, "hastaPospuesta" to miercoles + hora / 6), miercoles))
        assertNull(Despertador.proxima(json(720, 127).put("activa", false), miercoles))
    }

    @Test fun horaDelCelularCruzandoLaMedianoche() {
        // Lunes (bit 0) y domingo (bit 6).
        assertEquals(1435 to (1 shl 6 or (1 shl 5)), Despertador.horaDeAlarma(Alarma(hhmm = 5, dias = 1 or (1 shl 6), antes = 10)))
        // A negative antes moves the time forward: 1435 + 10 = 1445 wraps to 5, and Monday and
        // Sunday become Tuesday and Monday. With antes 10 the same shift runs backward: 00:05
        // becomes 23:55, and each day moves one bit back.
        assertEquals(5 to (1 shl 0 or (1 shl 1)), Despertador.horaDeAlarma(Alarma(hhmm = 1435, dias = 1 or (1 shl 6), antes = -10)))
        assertEquals(450 to 0, Despertador.horaDeAlarma(Alarma(hhmm = 440, dias = 0, antes = -10)))
        assertEquals(0, Despertador.diasAtras(0))
    }

    @Test fun puedePosponer() {
        // Snoozing is allowed while pospuesta is below posponerVeces. A posponerVeces of 0 sets no
        // limit, and posponer false forbids snoozing.
        assertTrue(Despertador.puedePosponer(json(0, 0, "pospuesta" to 2, "posponerVeces" to 3)))
        assertFalse(Despertador.puedePosponer(json(0, 0, "pospuesta" to 3, "posponerVeces" to 3)))
        assertTrue(Despertador.puedePosponer(json(0, 0, "pospuesta" to 30, "posponerVeces" to 0)))
        assertFalse(Despertador.puedePosponer(json(0, 0, "posponer" to false)))
    }

    @Test fun lineaDelPrograma() {
        val a = Alarma(true, 440, 127, 2, 80, true, -15, "c0ffee00", "Mañana", "Mi celu")
        assertEquals("1;440;127;2;80;1;-15;c0ffee00;Mañana;Mi celu", a.texto())
        assertEquals(a, Alarma.de(a.texto()))
        // The last field, celu, may be left out and then reads as empty. With fewer fields, or a
        // time that is not a number, parsing gives null.
        assertEquals(a.copy(celu = ""), Alarma.de("1;440;127;2;80;1;-15;c0ffee00;Mañana"))
        assertNull(Alarma.de("1;440;127;2;80;1;-15;c0ffee00"))
        assertNull(Alarma.de("1;7:20;127;2;80;1;-15;c0ffee00;Mañana;"))
        assertTrue(Alarma.de(PavaFalsa.LIBRE)!!.libre)
    }

    @Test fun choques() {
        // The difference is measured around midnight: 00:20 and 23:50 are 30 minutes apart. A gap
        // of exactly 60 minutes is not a clash.
        assertTrue(seCruzan(20, 1, 1430, 1))                       // 00:20 y 23:50 el lunes
        assertFalse(seCruzan(600, 1, 600, 2))                       // otro día
        assertFalse(seCruzan(600, 1, 660, 1))                       // una hora justa
        val manana = (hoy + 1) % 7
        // A one-off alarm (dias 0) is treated as falling today or tomorrow.
        assertTrue(seCruzan(600, 0, 630, 1 shl manana))             // una sola vez: hoy o mañana
        assertFalse(seCruzan(600, 0, 630, 1 shl ((hoy + 3) % 7)))
    }

    @Test fun programaEnLaProximaHoraYProximo() {
        // The % 1440 keeps both times within the day when the clock is near midnight.
        val pronto = activa((ahora + 30) % 1440, 0)
        val lejos = activa((ahora + 90) % 1440, 127)
        assertEquals(pronto, alarmaEnLaProximaHora(listOf(lejos, pronto)))
        // Alarms that are inactive or have an empty dueno are ignored.
        assertNull(alarmaEnLaProximaHora(listOf(lejos, pronto.copy(activa = false), pronto.copy(dueno = ""))))
        val (proxima, cuando) = proximaAlarma(listOf(lejos, pronto))!!
        assertEquals(pronto, proxima)
        assertTrue(cuando.endsWith(" " + horaTexto(pronto.hhmm)))
        assertNull(proximaAlarma(listOf(Alarma())))
    }
}
