/*
 * Launches MainActivity with Bluetooth on but no permissions, and checks the start. The WLAN hint
 * shows and the two scan permissions are requested. Granting them starts a scan filtered on
 * DIENST, WLAN discovery for _http._tcp. runs, and destroy ends both.
 */
package de.lansavik.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.nsd.NsdManager
import android.os.ParcelUuid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startZeigtHinweisUndStartetSuchen() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val regler = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = regler.get()

        assertEquals(app.getString(R.string.wlan_einrichten_hinweis), activity.anzeige)
        val rechte = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contentEquals(rechte))

        shadowOf(app).grantPermissions(*rechte)
        // Robolectric does not answer permission requests, so the result is delivered by hand; 0
        // is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, rechte, intArrayOf(0, 0))
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertEquals(ParcelUuid(BleVerbindung.DIENST), scanner.activeScans.single().scanFilters().single().serviceUuid)
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // orEmpty turns a missing listener list into a size-0 failure instead of a
        // NullPointerException.
        assertEquals(1, nsd.getDiscoveryListeners("_http._tcp.").orEmpty().size)

        regler.destroy()
        // Destroy must also unregister the scan and the NSD listener.
        assertTrue(scanner.activeScans.isEmpty())
        assertTrue(nsd.getDiscoveryListeners("_http._tcp.").isNullOrEmpty())
    }
}
