package de.lansavik.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WlanVerbindungTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    /**
     * Counts held WiFi locks: one while a robot is taken, none otherwise.
     */
    private val wlanSperre = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
    private val regler = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = regler.get()
    private val roboter = Roboter()

    /**
     * Frees port 80 for the next test's Roboter.
     */
    @After fun nachher() = roboter.close()

    /** mDNS meldet einen Dienst; wird er aufgelöst, dann zur gegebenen Adresse. */
    private fun melden(name: String = "lansavik-auto", adresse: String = "127.0.0.1") {
        val info = NsdServiceInfo().apply { serviceName = name; serviceType = "_http._tcp." }
        nsd.getDiscoveryListeners("_http._tcp.")!!.single().onServiceFound(info)
        val aufgeloest = NsdServiceInfo().apply { serviceName = name; host = InetAddress.getByName(adresse) }
        // orEmpty, because no resolve listener exists for a name the app rejects.
        nsd.getResolveListeners(info).orEmpty().forEach { it.onServiceResolved(aufgeloest) }
    }

    private fun verbinden() {
        melden()
        warteBis { activity.wlan.host != null }
    }

    private fun klick(knopf: android.widget.Button, pfad: String) {
        activity.pfad.setText(pfad)
        knopf.performClick()
    }

    @Test
    fun findetRoboterUndNimmtIhnAlsHost() {
        verbinden()
        assertEquals("Roboter lansavik-auto: 127.0.0.1", activity.anzeige)
        // Taking the robot costs exactly one /info probe and one lock.
        assertEquals(listOf("/info"), roboter.pfade)
        assertEquals(1, wlanSperre.activeLockCount)
    }

    @Test
    fun fremderNameIpv6UndKeinJsonWerdenNichtGenommen() {
        val fremd = NsdServiceInfo().apply { serviceName = "drucker"; serviceType = "_http._tcp." }
        nsd.getDiscoveryListeners("_http._tcp.")!!.single().onServiceFound(fremd)
        // A foreign name such as drucker is not even resolved.
        assertTrue(nsd.getResolveListeners(fremd).isNullOrEmpty())

        melden("lansavik-v6", "::1")
        // An IPv6 address is dropped silently, with no work queued on the main looper.
        assertTrue("IPv6 nicht gemeldet", shadowOf(Looper.getMainLooper()).isIdle)

        roboter.infoText = "Hallo"
        melden()
        warteBis { roboter.pfade.size == 1 }
        ruhe()
        // Text that is not JSON is fetched once but leaves no host and no lock.
        assertNull(activity.wlan.host)
        assertEquals(0, wlanSperre.activeLockCount)
    }

    @Test
    fun anfrageZeigtAntwortOderFehler() {
        klick(activity.anfrageKnopf, "/licht?an=1")
        // Before a robot is taken, the request still uses number 1 and fails.
        assertEquals("1: Fehler nicht verbunden", activity.anzeige)

        verbinden()
        klick(activity.anfrageKnopf, "/licht?an=1")
        warteBis { activity.anzeige == "2: Antwort auf /licht?an=1" }

        roboter.fehlend += "/weg"
        klick(activity.anfrageKnopf, "/weg")
        warteBis { activity.anzeige == "3: Fehler HTTP 404" }
    }

    @Test
    fun fahrenPerUdpStoppDreifach() {
        verbinden()
        klick(activity.sendenKnopf, "/fahren?x=5&y=0&t=0")
        // With a UDP port, each command is one datagram "0|path".
        assertEquals("0|/fahren?x=5&y=0&t=0", roboter.pakete.poll(5, TimeUnit.SECONDS))
        klick(activity.sendenKnopf, "/fahren?x=0&y=0&t=0")
        // The all-zero drive command arrives three times, and no fourth follows within 300 ms.
        repeat(3) { assertEquals("0|/fahren?x=0&y=0&t=0", roboter.pakete.poll(5, TimeUnit.SECONDS)) }
        assertNull(roboter.pakete.poll(300, TimeUnit.MILLISECONDS))
        // UDP commands cause no HTTP requests besides the /info probe.
        assertEquals(listOf("/info"), roboter.pfade)
    }

    @Test
    fun fahrenPerHttpNeuesterKommtZuletzt() {
        roboter.mitUdp = false
        verbinden()
        for (x in 1..5) klick(activity.sendenKnopf, "/fahren?x=$x")
        // Over HTTP, middle commands may be dropped; the newest must come last and stay last after
        // ruhe.
        warteBis { roboter.pfade.last() == "/fahren?x=5" }
        ruhe()
        assertEquals("/fahren?x=5", roboter.pfade.last())
        assertTrue(roboter.pakete.isEmpty())
    }

    @Test
    fun beendenGibtSperreFreiUndStopptSuche() {
        verbinden()
        regler.destroy()
        assertEquals(0, wlanSperre.activeLockCount)
        assertTrue(nsd.getDiscoveryListeners("_http._tcp.").isNullOrEmpty())
    }

    @Test
    fun nachBeendenWirdKeinRoboterGenommen() {
        activity.wlanGefunden("lansavik-auto", "127.0.0.1") // die Probe läuft
        melden("lansavik-zwei") // die Auflösung wartet auf den Hauptfaden
        regler.destroy()
        // The first probe still reaches the robot, but its result must be ignored after destroy.
        warteBis { roboter.pfade.size == 1 }
        ruhe()
        assertNull(activity.wlan.host)
        assertEquals(0, wlanSperre.activeLockCount)
    }
}
