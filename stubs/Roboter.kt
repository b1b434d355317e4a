// Stand-in for the robot car on the WLAN (a device, not rebuilt here), written from the calls of
// WlanVerbindung: an HTTP server on port 80 of a loopback address (the app speaks plain
// http://<host><pfad>) and a UDP socket for drive commands. GET /info answers the robot's name and
// UDP port as JSON; every other path gets 200 and a text made from it, unless it is marked missing
// (404). It records each path and each UDP packet it gets.
package de.lansavik.app

import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class Roboter(adresse: String = "127.0.0.1") : AutoCloseable {
    /** Ohne UDP-Port fährt die App per HTTP. */
    var mitUdp = true
    /** Ersetzt die Antwort auf /info, etwa durch einen Text, der kein JSON ist. */
    var infoText: String? = null
    val fehlend = mutableSetOf<String>()
    val pfade = CopyOnWriteArrayList<String>()
    val pakete = LinkedBlockingQueue<String>()

    private val udp = DatagramSocket(0, InetAddress.getByName(adresse))
    private val server = HttpServer.create(InetSocketAddress(adresse, 80), 0)

    init {
        server.createContext("/") { austausch ->
            val pfad = austausch.requestURI.toString()
            pfade += pfad
            val (code, text) = when {
                pfad == "/info" -> 200 to (infoText
                    ?: """{"name":"lansavik-test"${if (mitUdp) ",\"udp\":${udp.localPort}" else ""}}""")
                pfad in fehlend -> 404 to "nicht gefunden"
                else -> 200 to "Antwort auf $pfad"
            }
            val inhalt = text.toByteArray()
            austausch.sendResponseHeaders(code, inhalt.size.toLong())
            austausch.responseBody.use { it.write(inhalt) }
        }
        server.start()
        thread(isDaemon = true) {
            val puffer = ByteArray(1500)
            while (true) {
                val paket = DatagramPacket(puffer, puffer.size)
                try {
                    udp.receive(paket)
                } catch (e: Exception) {
                    break
                }
                pakete += String(paket.data, 0, paket.length)
            }
        }
    }

    override fun close() {
        server.stop(0)
        udp.close()
    }
}
