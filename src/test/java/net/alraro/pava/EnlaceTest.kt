/*
 * Tests the start screen and the kettle link. Covered are the permission and Bluetooth-on
 * requests, a full BUSQUEDA_MS search in simulated time, choosing among found kettles, and the
 * orders and reads right after linking. Also covered are live status and messages, losing and
 * restoring the link, and switching kettle. Each test drives MainActivity through a new Mano, with
 * PavaFalsa kettles placed in range of its adapter.
 */
package net.alraro.pava

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start screen, finding the kettle, the link and what it reports (jobs 1, 2, 3, 19, 20). */
@RunWith(RobolectricTestRunner::class)
class EnlaceTest {
    private val mano = Mano()

    @Test fun arrancaEnLaPantallaDeInicio() {
        mano.abrir()
        assertTrue(mano.ve("Tu pava"))
        // tocar throws AssertionError when nothing tappable says "Conectar", so this line is
        // itself the check.
        mano.tocar("Conectar")   // tocable
    }

    @Test fun encuentraUnaPava() {
        mano.permitir(); PavaFalsa().enAlcance(mano.adaptador); mano.abrir()
        mano.tocar("Conectar")
        assertTrue(mano.ve("Buscando pavas…"))
        // Waits the whole search plus 100 ms, so finBusqueda has already run.
        mano.esperar(Ble.BUSQUEDA_MS + 100)
        assertTrue(mano.ve("Encontré esta pava. Tócala para conectar."))
        mano.tocar("Pava cocina")
    }

    @Test fun encuentraDosYSenalaLaUltima() {
        mano.permitir()
        val otra = PavaFalsa("Pava oficina", "AA:BB:CC:00:00:02")
        PavaFalsa().enAlcance(mano.adaptador); otra.enAlcance(mano.adaptador)
        // "ultima" holds the last kettle's address; the list marks that kettle as the last one.
        mano.app.getSharedPreferences("pava", Context.MODE_PRIVATE).edit().putString("ultima", otra.direccion).commit()
        mano.abrir().tocar("Conectar"); mano.esperar(Ble.BUSQUEDA_MS + 100)
        assertTrue(mano.ve("Encontré 2 pavas. Elige con cuál."))
        assertTrue(mano.ve("Pava oficina  (la última)"))
        assertFalse(mano.ve("Pava cocina  (la última)"))
    }

    @Test fun sinPavaCerca() {
        mano.permitir(); mano.abrir().tocar("Conectar"); mano.esperar(Ble.BUSQUEDA_MS + 100)
        assertTrue(mano.ve("No encuentro ninguna pava cerca."))
    }

    @Test fun pidePermisosYAvisaSiSeNiegan() {
        // Without permitir, tapping Conectar requests the permissions. The answer denies each one
        // with -1.
        mano.abrir().tocar("Conectar")
        val pedido = shadowOf(mano.actividad).lastRequestedPermission
        assertTrue(android.Manifest.permission.BLUETOOTH_SCAN in pedido.requestedPermissions)
        @Suppress("DEPRECATION")
        mano.actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            IntArray(pedido.requestedPermissions.size) { -1 })
        mano.esperar()
        assertTrue(mano.ve("Sin ese permiso la app no puede buscar la pava."))
    }

    @Test fun pidePrenderElBluetooth() {
        mano.permitir(); shadowOf(mano.adaptador).setEnabled(false)
        mano.abrir().tocar("Conectar")
        // responder answers the Bluetooth-on request as cancelled and returns its intent.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, mano.responder(Activity.RESULT_CANCELED).action)
        assertTrue(mano.ve("Prende el Bluetooth para conectar con la pava."))
    }

    @Test fun conectaYLeeLaPava() {
        val pava = PavaFalsa()
        pava.memorias[2] = "90;Café"
        pava.programas[1] = "1;420;127;2;80;0;-10;otro;Desayuno;Moto"
        mano.enlazar(pava)
        assertTrue(mano.ve("conectada"))
        // Right after linking, the first order is R plus 14 digits and the second starts with Y
        // and contains ";". The kettle then says "hora puesta".
        assertTrue(pava.ordenes[0].matches(Regex("R\\d{14}")))
        assertTrue(pava.ordenes[1].startsWith("Y") && pava.ordenes[1].contains(";"))
        assertEquals("hora puesta", pava.mensaje)
        assertTrue(mano.ve("Café"))
        // A program owned by another phone still counts for "Próximo".
        assertTrue(mano.ve("Próximo: Desayuno"))
        assertEquals(pava.direccion, mano.app.getSharedPreferences("pava", Context.MODE_PRIVATE).getString("ultima", null))
    }

    @Test fun muestraEstadoYMensajes() {
        val pava = mano.enlazar(PavaFalsa().apply { memorias[0] = "75;Té" })
        // "P1" heats memorias[0], so the screen shows 75° and "Té".
        pava.temp = 71.2f; pava.recibir("P1")
        mano.esperar()
        assertTrue(mano.ve("71.2"))
        assertTrue(mano.ve("Calentando a 75° · Té"))
        pava.estado = "manteniendo"; pava.informar(); mano.esperar()
        assertTrue(mano.ve("Manteniendo a 75° · Té"))
        pava.recibir("A"); mano.esperar()
        assertTrue(mano.ve("Apagada"))
        // A null temperature is shown as "Fuera de la base".
        pava.temp = null; pava.informar(); mano.esperar()
        assertTrue(mano.ve("Fuera de la base"))
        pava.decir("sin agua"); mano.esperar()
        assertTrue(mano.ve("Pava sin agua."))
        pava.decir("orden no valida"); mano.esperar()
        assertTrue(mano.ve("La pava no entendió la orden."))
        pava.decir("sin hora"); mano.esperar()
        assertTrue(mano.ve("La pava perdió la hora."))
    }

    @Test fun pierdeElEnlaceYReconecta() {
        val pava = mano.enlazar()
        pava.cortar(); mano.esperar()
        assertTrue(mano.ve("Se perdió la conexión."))
        assertTrue(mano.ve("sin conexión"))
        mano.tocar("Reconectar")
        assertTrue(mano.ve("conectada"))
        // One R order per link: the first link and the reconnection.
        assertEquals(2, pava.ordenes.count { it.startsWith("R") })
    }

    @Test fun cambiaDePava() {
        val pava = mano.enlazar()
        mano.tocar("Cambiar de pava")
        assertTrue(mano.ve("Tu pava"))
        assertTrue(mano.ve("Buscando pavas…"))
        // After the switch, messages from the old kettle no longer reach the app.
        pava.decir("manual"); mano.esperar()   // el enlace viejo ya no llega a la app
        assertFalse(mano.ve("conectada"))
    }
}
