/*
 * Creates the views before the three helpers, because every callback writes to status. It then
 * starts the update check and the WLAN search at once, while the Bluetooth scan waits for its
 * permissions. The activity is the listener for all three helpers. Besides the update dialog, only
 * bleGefunden and wlanGefunden act back on them, each picking the first car or robot; the other
 * callbacks only set status. onDestroy stops all three before calling super.
 */
package de.lansavik.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

// Start der App: baut den Bildschirm im Code (R kennt keine Layouts) und verbindet
// Aktualisierung, Bluetooth und WLAN. Anfragen und Befehle gehen über Bluetooth,
// sobald das Auto dort bereit ist, sonst über das WLAN.
class MainActivity : Activity(),
    Aktualisierung.Ereignisse, BleVerbindung.Ereignisse, WlanVerbindung.Ereignisse {

    lateinit var aktualisierung: Aktualisierung
    lateinit var ble: BleVerbindung
    lateinit var wlan: WlanVerbindung
    lateinit var status: TextView
    lateinit var pfad: EditText
    lateinit var anfrageKnopf: Button
    lateinit var sendenKnopf: Button
    /**
     * Request counter shared by both routes, so numbers keep rising when the route changes; senden
     * does not use it.
     */
    private var nummer = 0

    /**
     * From API 31, scanning and connecting need the two Bluetooth permissions; below that, a BLE
     * scan needs fine location.
     */
    private val bleRechte =
        if (Build.VERSION.SDK_INT >= 31)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { setText(R.string.wlan_einrichten_hinweis) }
        pfad = EditText(this).apply { setText("/info") }
        anfrageKnopf = Button(this).apply { text = "Anfrage"; setOnClickListener { anfragen() } }
        sendenKnopf = Button(this).apply { text = "Senden"; setOnClickListener { senden() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status); addView(pfad); addView(anfrageKnopf); addView(sendenKnopf)
        })

        aktualisierung = Aktualisierung(this, this)
        ble = BleVerbindung(this, this)
        wlan = WlanVerbindung(this, this)
        aktualisierung.pruefen()
        wlan.suchen()
        if (bleRechte.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) ble.suchen()
        else requestPermissions(bleRechte, 1)
    }

    override fun onRequestPermissionsResult(code: Int, rechte: Array<out String>, ergebnisse: IntArray) {
        // The request code is not checked. An empty result, as from an interrupted request, or any
        // refusal leaves Bluetooth off until the activity is created again.
        if (ergebnisse.isNotEmpty() && ergebnisse.all { it == PackageManager.PERMISSION_GRANTED }) ble.suchen()
    }

    // Rückkehr aus den Einstellungen: vielleicht darf die App jetzt installieren.
    override fun onResume() {
        super.onResume()
        // Resume also follows onCreate, so this runs on the first start too.
        aktualisierung.weiterNachErlaubnis()
    }

    override fun onDestroy() {
        aktualisierung.beenden()
        ble.suchStopp()
        ble.trennen()
        wlan.beenden()
        super.onDestroy()
    }

    private fun anfragen() {
        nummer++
        val p = pfad.text.toString()
        // nummer rises before routing, even if the request then fails: a first click while
        // unconnected shows "1: Fehler nicht verbunden", and the next click gets 2.
        if (ble.verbunden) ble.anfrage(nummer, p) else wlan.anfrage(nummer, p)
    }

    private fun senden() {
        val p = pfad.text.toString()
        if (ble.verbunden) ble.senden(p) else wlan.senden(p)
    }

    // --- Aktualisierung ---

    override fun updateVerfuegbar(version: String, groesse: Long) {
        // Integer division, so 100000 bytes show as 97 KB; "Später" only closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Update")
            .setMessage("Version $version (${groesse / 1024} KB) installieren?")
            .setPositiveButton("Installieren") { _, _ -> aktualisierung.installieren() }
            .setNegativeButton("Später", null)
            .show()
    }

    override fun updateFortschritt(prozent: Int) {
        status.text = "Update lädt: $prozent %"
    }

    override fun updateFehler(code: String) {
        status.text = "Update: $code"
    }

    // --- Bluetooth ---

    override fun bleGefunden(name: String, adresse: String, signal: Int) {
        status.text = "Auto $name ($adresse, $signal dBm)"
        // Connects only while ble.adresse is null; later finds just refresh the line, for example
        // "Auto Flitzer (00:11:22:33:AA:BB, -60 dBm)".
        if (ble.adresse == null) ble.verbinden(adresse)
    }

    override fun bleBereit() {
        status.text = "Auto bereit"
    }

    override fun bleGetrennt() {
        status.text = "Auto getrennt"
    }

    override fun bleAntwort(nr: Int, text: String) {
        status.text = "$nr: $text"
    }

    // --- WLAN ---

    override fun wlanGefunden(name: String, host: String) {
        if (wlan.host != null) return
        // Several probes can be in flight, so the callback checks host again, and the first robot
        // whose probe returns JSON wins.
        wlan.pruefen(host) { json ->
            if (json == null || wlan.host != null) return@pruefen
            // optInt gives 0 when "udp" is missing; the port is stored before host, because a
            // non-null host marks the robot as taken.
            wlan.udpPort = JSONObject(json).optInt("udp")
            wlan.host = host
            status.text = "Roboter $name: $host"
        }
    }

    override fun wlanAntwort(nr: Int, ok: Boolean, text: String) {
        status.text = if (ok) "$nr: $text" else "$nr: Fehler $text"
    }
}
