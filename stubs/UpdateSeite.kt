// Stand-in for the app's update page, a server that can't be had here: it serves one folder
// (app.json and lansavik.apk) over HTTP on 127.0.0.1 and answers 404 for a missing file.
// The app is pointed at it by the setting lansavik.seite.
package de.lansavik.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class UpdateSeite(private val ordner: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val adresse get() = "http://127.0.0.1:${server.address.port}/"
    /** Die Pfade aller Anfragen, in ihrer Reihenfolge. */
    val geholt = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { austausch ->
            geholt += austausch.requestURI.path
            val datei = File(ordner, austausch.requestURI.path.removePrefix("/"))
            if (datei.isFile) {
                val inhalt = datei.readBytes()
                austausch.sendResponseHeaders(200, inhalt.size.toLong())
                austausch.responseBody.use { it.write(inhalt) }
            } else {
                austausch.sendResponseHeaders(404, -1)
                austausch.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
