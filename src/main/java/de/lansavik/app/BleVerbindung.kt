/*
 * Manages one Bluetooth LE link to the car: it scans for devices offering the car's service,
 * connects, enables notifications on the answer characteristic and only then reports ready.
 * Outgoing texts go into a queue, and exactly one write is in flight at a time. Every GATT
 * callback is posted to the main-thread handler, so the queue, flags and buffer are only touched
 * there. A connection lost without trennen() is reopened after NEUVERSUCH_MS for as long as the
 * same address is still wanted.
 */
package de.lansavik.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import java.io.ByteArrayOutputStream
import java.util.UUID

// Verbindung zum Auto über Bluetooth LE.
// Befehle gehen als Text "nr|pfad" an die Befehls-Eigenschaft: Anfragen (nr > 0) werden
// bestätigt geschrieben, einfache Befehle (nr = 0) unbestätigt. Antworten kommen als
// Zeilen "nr|text" per Benachrichtigung auf der Antwort-Eigenschaft zurück.
@SuppressLint("MissingPermission")
class BleVerbindung(private val ctx: Context, private val ereignis: Ereignisse) {

    /**
     * Only bleGefunden is called straight from the scan callback. The other three are called from
     * runnables posted to the main handler.
     */
    interface Ereignisse {
        fun bleBereit()
        fun bleGetrennt()
        fun bleAntwort(nr: Int, text: String)
        fun bleGefunden(name: String, adresse: String, signal: Int)
    }

    /**
     * Looked up afresh on every access, and null when the system has no BluetoothManager.
     */
    val adapter: BluetoothAdapter?
        get() = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private val haupt = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var befehl: BluetoothGattCharacteristic? = null
    /**
     * Becomes true only after the notification descriptor has been written, and every send is
     * refused until then.
     */
    var verbunden = false; private set
    /**
     * The address the user asked for. It is cleared only by trennen(), and verloren() reconnects
     * only while it is still set.
     */
    private var gewollt: String? = null
    val adresse: String?
        get() = gewollt

    // Während ein Paket im Flug ist, stauen sich die nächsten in dieser Warteschlange.
    private class Paket(val daten: ByteArray, val wichtig: Boolean)
    /**
     * Holds at most 31 packets, because einreihen drops the oldest entry once the size exceeds 30.
     */
    private val warteschlange = ArrayDeque<Paket>()
    /**
     * Set after a write is accepted and cleared in onCharacteristicWrite, so only one packet is
     * ever in flight.
     */
    private var schreibtGerade = false

    // Suchlauf: läuft höchstens einmal gleichzeitig und endet nach SUCHDAUER_MS.
    private var sucht = false
    /**
     * Kept as one instance so removeCallbacks can cancel exactly this pending timeout.
     */
    private val suchEnde = Runnable { suchStopp() }

    // Empfangene Stücke zu Zeilen zusammensetzen; eine Zeile "nr|text" ist eine Antwort.
    private val puffer = ByteArrayOutputStream()
    /**
     * Bytes are buffered before decoding, so a UTF-8 character split across notifications is still
     * decoded whole. For example, the chunks "12|o" and "k\n" yield bleAntwort(12, "ok"). Lines
     * with no number before the first '|' are dropped, such as "|x" or "ab|x".
     */
    private fun empfangen(daten: ByteArray) {
        for (b in daten) {
            if (b.toInt().toChar() == '\n') {
                val zeile = puffer.toString(Charsets.UTF_8.name())
                puffer.reset()
                val trenner = zeile.indexOf('|')
                val id = if (trenner > 0) zeile.substring(0, trenner).toIntOrNull() else null
                if (id != null) ereignis.bleAntwort(id, zeile.substring(trenner + 1))
            } else puffer.write(b.toInt())
        }
    }

    // --- Suchlauf ---

    fun suchen() {
        // Returns silently when there is no adapter or scanner.
        val scanner = adapter?.bluetoothLeScanner ?: return
        // A second call while a scan is running starts nothing new and only pushes the 15 s
        // timeout back.
        if (!sucht) {
            // Nur Geräte suchen, die den Dienst des Autos anbieten.
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(DIENST)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCb
            )
            sucht = true
        }
        haupt.removeCallbacks(suchEnde)
        haupt.postDelayed(suchEnde, SUCHDAUER_MS)
    }

    fun suchStopp() {
        // The timer is removed first so that a manual stop also cancels the pending timeout.
        haupt.removeCallbacks(suchEnde)
        if (!sucht) return
        sucht = false
        // Errors from stopScan, for example when the adapter was switched off, are swallowed.
        try { adapter?.bluetoothLeScanner?.stopScan(scanCb) } catch (_: Exception) {}
    }

    // --- Verbindung ---

    fun verbinden(adresse: String) {
        suchStopp()
        // This must come before the assignment below, because trennen() clears gewollt.
        trennen()
        gewollt = adresse
        oeffnen(adresse)
    }

    private fun oeffnen(adresse: String) {
        val dev = adapter?.getRemoteDevice(adresse) ?: return
        // Drops any partial line left over from the previous link.
        puffer.reset()
        // autoConnect is false, and reconnecting is handled by verloren() instead.
        gatt = dev.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    fun trennen() {
        gewollt = null          // kein Neuverbindeversuch nach bewusstem Trennen
        verbunden = false
        warteschlange.clear(); schreibtGerade = false
        // Once gatt is null, late callbacks from this object fail the g == gatt checks and are
        // ignored.
        gatt?.let { it.disconnect(); it.close() }
        gatt = null; befehl = null
    }

    // Ungewollter Abbruch: nach kurzer Pause erneut verbinden, solange das Auto noch gewollt ist.
    private fun verloren(g: BluetoothGatt) {
        // Ignores losses reported by an old GATT object that has already been replaced.
        if (g != gatt) return
        g.close(); gatt = null; befehl = null
        warteschlange.clear(); schreibtGerade = false; verbunden = false
        ereignis.bleGetrennt()
        val ziel = gewollt ?: return
        // The condition is checked again when the delay runs out, so a trennen() or verbinden()
        // made in the meantime takes precedence.
        haupt.postDelayed({ if (gewollt == ziel && gatt == null) oeffnen(ziel) }, NEUVERSUCH_MS)
    }

    // --- Senden ---

    // Anfrage mit Nummer; wird bestätigt geschrieben.
    fun anfrage(nr: Int, pfad: String): Boolean = einreihen("$nr|$pfad", wichtig = true)

    // Einfacher Befehl ohne Antwort (Nummer 0); wird unbestätigt geschrieben.
    fun senden(pfad: String): Boolean = einreihen("0|$pfad", wichtig = false)

    /**
     * Returns false and queues nothing while not ready.
     */
    private fun einreihen(text: String, wichtig: Boolean): Boolean {
        if (!verbunden) return false
        // Veraltete unwichtige Befehle nicht nachreichen: nur der neueste bleibt stehen.
        if (!wichtig) warteschlange.removeAll { !it.wichtig }
        // The oldest packet is dropped even if it is an important request.
        if (warteschlange.size > 30) warteschlange.removeFirst()
        warteschlange.addLast(Paket(text.toByteArray(), wichtig))
        schreibeNaechstes()
        return true
    }

    private fun schreibeNaechstes() {
        if (schreibtGerade || !verbunden) return
        val g = gatt ?: return
        val c = befehl ?: return
        // Nothing happens on an empty queue, and the flag stays false.
        val paket = warteschlange.removeFirstOrNull() ?: return
        val typ = if (paket.wichtig) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                  else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        // From API 33 the call returns a status code; below that it returns a boolean, and the
        // write type must be set on the characteristic first.
        val ok = if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(c, paket.daten, typ) == BluetoothStatusCodes.SUCCESS
                 else { c.writeType = typ; @Suppress("DEPRECATION") run { c.value = paket.daten; g.writeCharacteristic(c) } }
        if (ok) schreibtGerade = true
        else {
            // Stack beschäftigt: Paket zurücklegen und gleich erneut versuchen.
            warteschlange.addFirst(paket)
            // The packet goes back to the front, so the order is kept, and another attempt follows
            // every 15 ms until the stack accepts it.
            haupt.postDelayed({ schreibeNaechstes() }, 15)
        }
    }

    // --- GATT-Rückruf ---

    private val gattCb = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, neu: Int) {
            // GATT callbacks do not arrive on the main thread, so the work is posted to it.
            haupt.post {
                if (g != gatt) return@post
                // Any other state or a failing status counts as a loss and is handled by
                // verloren().
                if (neu == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    // Lässt sich die MTU-Anfrage nicht stellen, gleich die Dienste suchen.
                    if (!g.requestMtu(517)) g.discoverServices()
                } else verloren(g)
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Services are discovered whatever MTU status is reported.
            haupt.post { if (g == gatt) g.discoverServices() }    // nach der MTU-Anfrage Dienste suchen
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            haupt.post {
                if (g != gatt) return@post
                val dienst = g.getService(DIENST)
                val befehlsEigenschaft = dienst?.getCharacteristic(BEFEHL)
                val antwort = dienst?.getCharacteristic(ANTWORT)
                val cccd = antwort?.getDescriptor(CCCD)
                // Disconnecting here leads to onConnectionStateChange and verloren(), which
                // retries as long as the address is still wanted.
                if (befehlsEigenschaft == null || antwort == null || cccd == null) { g.disconnect(); return@post }
                befehl = befehlsEigenschaft
                g.setCharacteristicNotification(antwort, true)
                val daten = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(cccd, daten)
                else { @Suppress("DEPRECATION") run { cccd.value = daten; g.writeDescriptor(cccd) } }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            haupt.post {
                if (g != gatt) return@post
                // Marks the link as ready after the descriptor write, whatever status it reports.
                verbunden = true
                ereignis.bleBereit()
                schreibeNaechstes()                               // Befehle zurückgestaut? Geht jetzt los
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Frees the write slot and starts the next queued packet.
            haupt.post { if (g != gatt) return@post; schreibtGerade = false; schreibeNaechstes() }
        }

        // API 33 and later deliver the value directly through this overload.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, wert: ByteArray) {
            haupt.post { if (g == gatt) empfangen(wert) }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Returns on API 33 and later, where the overload above already handles the data, so
            // nothing is received twice.
            if (Build.VERSION.SDK_INT >= 33) return
            @Suppress("DEPRECATION")
            val wert = c.value?.copyOf() ?: return
            haupt.post { if (g == gatt) empfangen(wert) }
        }
    }

    // --- Suchlauf-Rückruf ---

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(typ: Int, r: ScanResult) {
            // Prefers the advertised name, then the device name, then a fixed fallback.
            val name = r.scanRecord?.deviceName ?: r.device.name ?: "Lansavik"
            ereignis.bleGefunden(name, r.device.address, r.rssi)
        }
        // Resets the flag so that the next suchen() starts a new scan; the timeout stays
        // scheduled.
        override fun onScanFailed(code: Int) { sucht = false }
    }

    companion object {
        val DIENST: UUID = UUID.fromString("8d3a1000-5b7e-4f2a-9c61-2e4b7a9d0c11")
        val BEFEHL: UUID = UUID.fromString("8d3a1001-5b7e-4f2a-9c61-2e4b7a9d0c11")
        val ANTWORT: UUID = UUID.fromString("8d3a1002-5b7e-4f2a-9c61-2e4b7a9d0c11")
        /**
         * The standard Client Characteristic Configuration descriptor, which is written to enable
         * notifications.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * How long a scan runs after the latest suchen() call.
         */
        private const val SUCHDAUER_MS = 15000L
        /**
         * The pause before reopening after an unwanted disconnect.
         */
        private const val NEUVERSUCH_MS = 1500L
    }
}
