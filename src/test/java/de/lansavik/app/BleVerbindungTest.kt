/*
 * Drives BleVerbindung through MainActivity with Robolectric's Bluetooth shadows. Each test starts
 * with the adapter on and both scan permissions granted, so onCreate scans at once. finden then
 * hands that scan one result for a device named Flitzer, whose GATT connection is intercepted to
 * offer the DIENST service. MitschreibendeGatt records every write as "text/writeType", and
 * notifications are pushed through the captured gatt's callback. The tests cover status lines,
 * request framing and reassembly, command coalescing, reconnect timing and rejection of a service
 * without ANTWORT.
 */
package de.lansavik.app

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MitschreibendeGatt::class])
class BleVerbindungTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val geraet = adapter.getRemoteDevice("00:11:22:33:AA:BB")
    private val geschrieben = MitschreibendeGatt.geschrieben
    /**
     * Carries the CCCD descriptor, the standard descriptor a client writes to turn notifications
     * on.
     */
    private val antwort = BluetoothGattCharacteristic(BleVerbindung.ANTWORT, PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(BleVerbindung.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private lateinit var regler: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var gatt: BluetoothGatt

    @Before fun vorher() {
        geschrieben.clear()
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        regler = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = regler.get()
    }

    /** Der Suchlauf findet das Auto; dessen GATT-Seite bietet den Dienst an. */
    private fun finden(mitAntwort: Boolean = true) {
        val dienst = BluetoothGattService(BleVerbindung.DIENST, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        dienst.addCharacteristic(BluetoothGattCharacteristic(BleVerbindung.BEFEHL, PROPERTY_WRITE, 0))
        if (mitAntwort) dienst.addCharacteristic(antwort)
        // Runs when the app opens a GATT connection to geraet; verbinden and melden act on the
        // captured gatt, so they need finden first.
        shadowOf(geraet).setGattConnectionInterceptor { g ->
            shadowOf(g).addDiscoverableService(dienst)
            shadowOf(g).allowCharacteristicNotification(antwort)
            gatt = g
        }
        val name = "Flitzer".toByteArray()
        // Length-prefixed advertising records; the second holds the name, and its length byte
        // counts the type byte plus the name, which is 8 for Flitzer.
        val daten = byteArrayOf(2, 1, 6, (name.size + 1).toByte(), 9) + name
        // parseFromBytes is hidden API, reached by reflection; it is static, hence invoke(null).
        val eintrag = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, daten) as ScanRecord
        // single() fails unless exactly one scan is running; -60 is the signal strength shown in
        // the status.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(0, ScanResult(geraet, eintrag, -60, 0L))
    }

    private fun verbinden() {
        shadowOf(gatt).notifyConnection(geraet.address)
        ruhe(0)
    }

    private fun melden(text: String) {
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, antwort, text.toByteArray())
        ruhe(0)
    }

    @Test
    fun findetVerbindetUndMeldetBereit() {
        finden()
        assertEquals("Auto Flitzer (00:11:22:33:AA:BB, -60 dBm)", activity.anzeige)
        verbinden()
        assertEquals("Auto bereit", activity.anzeige)
    }

    @Test
    fun anfrageUndAntwortInStuecken() {
        finden(); verbinden()
        activity.pfad.setText("/info")
        activity.anfrageKnopf.performClick()
        // Requests carry "number|path" and use a write with response.
        assertEquals(listOf("1|/info/$WRITE_TYPE_DEFAULT"), geschrieben)

        // Notifications arrive in pieces, and only the newline closes the answer, giving "1: ok";
        // a line whose number is x changes nothing.
        melden("1|o")
        melden("k\n")
        assertEquals("1: ok", activity.anzeige)
        melden("x|ohne Nummer\n")
        assertEquals("1: ok", activity.anzeige)
    }

    @Test
    fun befehleNurNeuesterWartetUndNichtsVorBereit() {
        finden()
        // Before the service is ready, anfrage refuses and writes nothing.
        assertFalse(activity.ble.anfrage(1, "/zu-frueh"))
        verbinden()
        assertTrue(geschrieben.isEmpty())

        for (p in listOf("/a", "/b", "/c")) {
            activity.pfad.setText(p)
            activity.sendenKnopf.performClick()
        }
        // Commands use writes without response. /a goes out at once, and while it is pending /c
        // replaces /b, so only the newest command waits.
        assertEquals(listOf("0|/a/$WRITE_TYPE_NO_RESPONSE"), geschrieben)
        ruhe(0)
        assertEquals(listOf("0|/a/$WRITE_TYPE_NO_RESPONSE", "0|/c/$WRITE_TYPE_NO_RESPONSE"), geschrieben)
    }

    @Test
    fun verlustVerbindetNeuGewolltesTrennenNicht() {
        finden(); verbinden()
        val looper = shadowOf(Looper.getMainLooper())
        // Simulates a drop that the app did not request.
        shadowOf(geraet).simulateGattConnectionChange(147, BluetoothProfile.STATE_DISCONNECTED)
        looper.idle()
        assertEquals("Auto getrennt", activity.anzeige)
        // No new GATT at 1.4 s and one at 1.5 s, so the retry falls between the two.
        looper.idleFor(Duration.ofMillis(1400))
        assertEquals(1, shadowOf(geraet).bluetoothGatts.size)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(2, shadowOf(geraet).bluetoothGatts.size)

        verbinden()
        // After destroy, trennen has run, so a later drop must not reconnect within 3 s.
        regler.destroy()
        shadowOf(geraet).simulateGattConnectionChange(147, BluetoothProfile.STATE_DISCONNECTED)
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(2, shadowOf(geraet).bluetoothGatts.size)
    }

    @Test
    fun dienstOhneAntwortWirdGetrennt() {
        finden(mitAntwort = false)
        verbinden()
        // Without ANTWORT, the app drops the connection instead of reporting ready.
        assertNotEquals("Auto bereit", activity.anzeige)
        assertFalse(activity.ble.verbunden)
        assertFalse(shadowOf(gatt).isConnected)
    }
}
