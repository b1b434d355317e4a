package de.lansavik.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** WLAN-Verbindung zum Roboter.
 *
 *  * Fahren/Steuern: UDP "0|<pfad>" an den gemeldeten UDP-Port;
 *    ist kein UDP-Port bekannt, wird per HTTP-GET gefahren.
 *  * Sonstige Anfragen: HTTP-GET an das verbundene Geraet.
 *  * Wenig Latenz nur, solange etwas verbunden ist (WLAN-Sperre).
 *
 *  Geraeteerkennung per mDNS. Netzaktionen laufen auf einem 3er-Pool,
 *  Ergebnisse kommen zurueck auf den Hauptfaden. */
class WlanVerbindung(ctx: Context, private val ereignis: Ereignisse) {

    interface Ereignisse {
        /** Network-Discovery hat eine Geraeteadresse gefunden (Hauptfaden). */
        fun wlanGefunden(name: String, host: String)

        /** HTTP-Antwort oder Fehler (Hauptfaden). */
        fun wlanAntwort(nr: Int, ok: Boolean, text: String)
    }

    private val haupt = Handler(Looper.getMainLooper())
    private val pool = Executors.newFixedThreadPool(3)
    private val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wlanSperre: WifiManager.WifiLock = run {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // From API 29 the low-latency mode is used; older versions fall back to the deprecated
        // high-performance mode.
        val modus = if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
        // Without reference counting, one release drops the lock no matter how often acquire was
        // called on host changes.
        wm.createWifiLock(modus, "lansavik").apply { setReferenceCounted(false) }
    }

    /** UDP-Port fuer Fahrbefehle; 0 = per HTTP fahren. */
    @Volatile var udpPort = 0
    private val udpFaden = Executors.newSingleThreadExecutor()
    private var udp: DatagramSocket? = null

    @Volatile
    var host: String? = null       // aktuelle Geraeteadresse
        set(h) {
            field = h
            // Without a host, the UDP port is reset so that a later host falls back to HTTP until
            // a port is set again.
            if (h == null) udpPort = 0
            wlanSchnell(h != null)
            // The socket is only touched on udpFaden, so closing it there keeps it from racing a
            // send; the next UDP send opens a fresh socket.
            udpFaden.execute { try { udp?.close() } catch (_: Exception) {}; udp = null }
        }

    // letzter gewollter Fahrbefehl; ein Worker schickt nur diesen (neuestes ueberschreibt)
    private val naechsteFahrt = AtomicReference<String?>(null)
    private val faehrt = AtomicBoolean(false)
    private var suche: NsdManager.DiscoveryListener? = null

    private fun wlanSchnell(an: Boolean) {
        try {
            // Errors from the lock are swallowed; driving works without it, only with more
            // latency.
            if (an) wlanSperre.acquire() else if (wlanSperre.isHeld) wlanSperre.release()
        } catch (_: Exception) {
        }
    }

    // --- HTTP-GET (blockierend; nur im Pool aufrufen) -----------------------
    private fun holen(h: String, pfad: String): String {
        val verbindung = (URL("http://$h$pfad").openConnection() as HttpURLConnection).apply {
            connectTimeout = 2500
            readTimeout = 3000
        }
        return try {
            if (verbindung.responseCode == 200) {
                verbindung.inputStream.bufferedReader().readText()
            } else {
                // Any status other than 200 becomes an exception, so callers get only success
                // bodies.
                throw Exception("HTTP ${verbindung.responseCode}")
            }
        } finally {
            verbindung.disconnect()
        }
    }

    /** Geraete probe (/info): gibt das JSON zurueck oder null, wenn es kein Roboter ist. */
    fun pruefen(h: String, fertig: (String?) -> Unit) {
        pool.execute {
            val text = try {
                // A 200 answer counts as a robot only when its body starts with "{"; anything else
                // and any error give null.
                holen(h, "/info").takeIf { it.startsWith("{") }
            } catch (_: Exception) {
                null
            }
            // After beenden no robot is taken any more: its host would need the ended UDP thread.
            haupt.post { if (!pool.isShutdown) fertig(text) }
        }
    }

    /** beliebige HTTP-Anfrage an das verbundene Geraet. */
    fun anfrage(nr: Int, pfad: String) {
        // Without a host the error is reported at once on the calling thread, not through the
        // pool.
        val h = host ?: return ereignis.wlanAntwort(nr, false, "nicht verbunden")
        pool.execute {
            try {
                val text = holen(h, pfad)
                haupt.post { ereignis.wlanAntwort(nr, true, text) }
            } catch (e: Exception) {
                haupt.post { ereignis.wlanAntwort(nr, false, e.message ?: "Fehler") }
            }
        }
    }

    /** schnelle Bewegungsbefehle: nur der neueste zaehlt, ein Worker.
     *  Mit UDP-Port wird ohne HTTP-Overhead gefahren (Stopp als 3er-Salve). */
    fun senden(pfad: String) {
        val h = host ?: return
        val port = udpPort
        if (port > 0) {
            udpSenden(h, port, pfad); return
        }
        naechsteFahrt.set(pfad)
        // Only the caller that flips faehrt from false to true starts a worker; later calls just
        // replace naechsteFahrt, so at most one HTTP drive loop runs and skipped paths are
        // dropped.
        if (!faehrt.compareAndSet(false, true)) return
        pool.execute {
            do {
                try {
                    while (true) {
                        // The loop ends only when no newer path is waiting.
                        val p = naechsteFahrt.getAndSet(null) ?: break
                        try {
                            holen(h, p)
                        } catch (_: Exception) {
                        }
                    }
                } finally {
                    faehrt.set(false)
                }
                // A path set after the last read but before faehrt was cleared found faehrt still
                // set and started no worker, so this worker takes it unless a new one already runs.
            } while (naechsteFahrt.get() != null && faehrt.compareAndSet(false, true))
        }
    }

    private fun udpSenden(h: String, port: Int, pfad: String) {
        // Only a stop path (x, y and t all zero) is sent three times; other paths are sent once
        // because a newer command follows soon.
        val stopsalve = pfad.contains("x=0&y=0&t=0")
        udpFaden.execute {
            try {
                // The socket is created lazily on the single UDP thread and reused for every later
                // packet.
                val s = udp ?: DatagramSocket().also { udp = it }
                val data = "0|$pfad".toByteArray(Charsets.UTF_8)
                val paket = DatagramPacket(data, data.size, InetAddress.getByName(h), port)
                // Stopp dreifach senden: verhindert, dass ein verlorenes Paket
                // die Motoren weiterlaufen laesst
                val anzahl = if (stopsalve) 3 else 1
                repeat(anzahl) {
                    s.send(paket)
                }
            } catch (_: Exception) {
            }
        }
    }

    // --- Network-Discovery: _http._tcp-Dienste, deren Name mit "lansavik" beginnt ---
    fun suchen() {
        // A running search is not started twice; suche is cleared again when starting fails.
        if (suche != null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(typ: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                if (info.serviceName.startsWith("lansavik", true)) aufloesen(info)
            }

            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStopped(typ: String) {}
            override fun onStartDiscoveryFailed(typ: String, fehler: Int) {
                // The failure callback may come on another thread, so suche is reset on the main
                // thread.
                haupt.post { suche = null }
            }

            override fun onStopDiscoveryFailed(typ: String, fehler: Int) {}
        }
        suche = listener
        try {
            nsd.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
            suche = null
        }
    }

    @Suppress("DEPRECATION")
    private fun aufloesen(info: NsdServiceInfo) {
        try {
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(i: NsdServiceInfo, fehler: Int) {}
                override fun onServiceResolved(i: NsdServiceInfo) {
                    val adr = i.host?.hostAddress ?: return
                    if (':' in adr) return // nur IPv4
                    // A resolve still running at beenden reports nothing: the pool is ended.
                    haupt.post { if (!pool.isShutdown) ereignis.wlanGefunden(i.serviceName, adr) }
                }
            })
        } catch (_: Exception) {
        }
    }

    fun suchStopp() {
        val s = suche ?: return
        suche = null
        try {
            nsd.stopServiceDiscovery(s)
        } catch (_: Exception) {
        }
    }

    fun beenden() {
        suchStopp()
        wlanSchnell(false)
        // shutdownNow drops queued sends; once a running send has ended, the socket is closed here
        // directly because the UDP thread no longer runs.
        udpFaden.shutdownNow()
        try {
            udpFaden.awaitTermination(1, TimeUnit.SECONDS)
            udp?.close()
        } catch (_: Exception) {
        }
        pool.shutdownNow()
    }
}
