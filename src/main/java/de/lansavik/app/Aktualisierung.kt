package de.lansavik.app

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

// Prüft, ob auf der Update-Seite eine neuere App liegt, lädt sie mit
// Fortschrittsanzeige herunter und übergibt sie dem Betriebssystem.
// Verglichen wird die Zahl hinter dem letzten Punkt der Version aus app.json
// mit dem Versionscode der laufenden App.
class Aktualisierung(
    private val activity: Activity,
    private val ereignis: Ereignisse
) {
    interface Ereignisse {
        fun updateVerfuegbar(version: String, groesse: Long)
        fun updateFortschritt(prozent: Int)
        /** code: "erlauben" | "laden" | "abgebrochen" | "schluessel" | "installieren" */
        fun updateFehler(code: String)
    }

    companion object {
        // Update-Seite – von hier kommen beide: app.json und die APK.
        private const val SEITE = "https://updates.example/Lansavik/"
        private const val AKTION = "de.lansavik.app.UPDATE_ERGEBNIS"
    }

    // Die Einstellung lansavik.seite zeigt auf eine andere Update-Seite, sonst gilt SEITE.
    private val seite = System.getProperty("lansavik.seite") ?: SEITE
    private val haupt = Handler(Looper.getMainLooper())
    private val faden = Executors.newSingleThreadExecutor()

    private var neueVersion: String? = null
    @Volatile private var laeuft = false
    private var wartetAufErlaubnis = false

    /** Versionscode der laufenden App. */
    private fun eigeneNummer(): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    /** Gibt es eine neuere Version? */
    fun pruefen() {
        faden.execute {
            try {
                // ?t= und useCaches = false: immer die aktuelle app.json holen.
                val verbindung = URL(seite + "app.json?t=" + System.currentTimeMillis())
                    .openConnection() as HttpURLConnection
                verbindung.connectTimeout = 5000
                verbindung.readTimeout = 5000
                verbindung.useCaches = false
                val json = JSONObject(verbindung.inputStream.bufferedReader().readText())
                verbindung.disconnect()

                // Vergleichsnummer = Zahl hinter dem letzten Punkt der Version.
                val version = json.optString("version")
                // A version with no number after its last dot, e.g. "2.1.beta", is ignored.
                // "1.4.37" gives 37, compared with the running versionCode.
                val nummer = version.substringAfterLast('.').toLongOrNull() ?: return@execute
                // Equal or lower numbers never raise the hint, so an older APK on the page is
                // never offered.
                if (nummer <= eigeneNummer()) return@execute
                // neueVersion is set on the worker thread and read in installieren() on the main
                // thread; it is only a gate for whether to start.
                neueVersion = version
                haupt.post { ereignis.updateVerfuegbar(version, json.optLong("groesse")) }
            } catch (e: Exception) {
                // Kein Netz / Seite nicht erreichbar – dann kein Update-Hinweis.
            }
        }
    }

    /** Erst Erlaubnis holen, dann laden und übergeben. */
    fun installieren() {
        // laeuft blocks a second download or session while one is in progress; it is reset only on
        // failure paths.
        if (laeuft || neueVersion == null) return
        // Without the install permission, the settings screen is opened and weiterNachErlaubnis()
        // resumes after the user returns.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // Erlaubnis nötig: diese App darf Apps installieren.
            wartetAufErlaubnis = true
            ereignis.updateFehler("erlauben")
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            } catch (e: Exception) {
            }
            return
        }
        laeuft = true
        ereignis.updateFortschritt(0)
        faden.execute {
            try {
                val datei = laden()
                haupt.post { uebergeben(datei) }
            } catch (e: Exception) {
                // Reset on the worker thread; laeuft is @Volatile so the main thread sees it.
                laeuft = false
                haupt.post { ereignis.updateFehler("laden") }
            }
        }
    }

    /** Rückkehr aus den Einstellungen – Erlaubnis erteilt? Dann weiter. */
    fun weiterNachErlaubnis() {
        if (wartetAufErlaubnis) {
            wartetAufErlaubnis = false
            // Calls installieren() again, which checks laeuft and neueVersion once more; if
            // permission is still missing, nothing happens and no new settings screen opens.
            if (activity.packageManager.canRequestPackageInstalls()) installieren()
        }
    }

    private fun laden(): File {
        val verbindung = URL(seite + "lansavik.apk?t=" + System.currentTimeMillis())
            .openConnection() as HttpURLConnection
        verbindung.connectTimeout = 8000
        verbindung.readTimeout = 15000
        verbindung.useCaches = false
        val gesamt = verbindung.contentLengthLong
        // A fixed file name means each download overwrites the previous one in the cache
        // directory.
        val datei = File(activity.cacheDir, "update.apk")
        verbindung.inputStream.use { eingang ->
            datei.outputStream().use { ausgang ->
                val puffer = ByteArray(32 * 1024)
                var geladen = 0L
                var zuletzt = -1
                while (true) {
                    val n = eingang.read(puffer)
                    if (n < 0) break
                    ausgang.write(puffer, 0, n)
                    geladen += n
                    // Without a Content-Length, gesamt is -1 and progress stays at 0 until the
                    // end. Example: 3 MB of 12 MB loaded gives 25.
                    val prozent = if (gesamt > 0) (geladen * 100 / gesamt).toInt() else 0
                    // Posts to the main thread only when the whole percentage changes, so at most
                    // about 101 updates per download, not one per 32 KB read.
                    if (prozent != zuletzt) {
                        zuletzt = prozent
                        haupt.post { ereignis.updateFortschritt(prozent) }
                    }
                }
            }
        }
        verbindung.disconnect()
        return datei
    }

    private fun uebergeben(datei: File) {
        val sitzung: PackageInstaller.Session
        val nummer: Int
        try {
            val installer = activity.packageManager.packageInstaller
            val parameter = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            parameter.setAppPackageName(activity.packageName)
            // Android 12+: Update ohne Bestätigung, wo das System es erlaubt.
            if (Build.VERSION.SDK_INT >= 31) {
                parameter.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                )
            }
            // If createSession succeeds but openSession throws, the created session is not
            // abandoned here.
            nummer = installer.createSession(parameter)
            sitzung = installer.openSession(nummer)
        } catch (e: Exception) {
            // Installer nicht verfügbar.
            laeuft = false
            ereignis.updateFehler("installieren")
            return
        }
        try {
            sitzung.use { s ->
                datei.inputStream().use { eingang ->
                    s.openWrite("lansavik.apk", 0, datei.length()).use { ausgang ->
                        eingang.copyTo(ausgang)
                        // fsync makes sure all bytes are on disk before commit reads the session.
                        s.fsync(ausgang)
                    }
                }
                // Ergebnis-Empfänger anmelden, dann übergeben.
                try {
                    // Removing an earlier registration first keeps a repeated hand-over from
                    // registering empfaenger twice; the exception when it was not registered is
                    // expected and ignored.
                    activity.unregisterReceiver(empfaenger)
                } catch (e: Exception) {
                }
                ContextCompat.registerReceiver(
                    activity, empfaenger,
                    IntentFilter(AKTION), ContextCompat.RECEIVER_NOT_EXPORTED
                )
                val absicht = Intent(AKTION).setPackage(activity.packageName)
                // Veränderbar, damit der Installer den Status eintragen kann.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                // The session number is the request code, so each session gets its own
                // PendingIntent instead of one shared slot overwritten by FLAG_UPDATE_CURRENT.
                val rueckruf = PendingIntent.getBroadcast(
                    activity, nummer, absicht, flags
                ).intentSender
                s.commit(rueckruf)
            }
        } catch (e: Exception) {
            laeuft = false
            ereignis.updateFehler("installieren")
        }
    }

    private val empfaenger = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, nachricht: Intent) {
            val status = nachricht.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE
            )
            // Installer verlangt eine Bestätigung – den System-Dialog direkt öffnen.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // On STATUS_PENDING_USER_ACTION the receiver stays registered and laeuft stays
                // true, because the installer sends a second broadcast with the final status once
                // the user answers the dialog.
                val bestaetigung = nachricht.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (bestaetigung != null) {
                    bestaetigung.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        activity.startActivity(bestaetigung)
                    } catch (e: Exception) {
                    }
                }
                return
            }
            // Erfolg: Android startet die neue App ohnehin neu – still.
            if (status == PackageInstaller.STATUS_SUCCESS) return
            laeuft = false
            try {
                activity.unregisterReceiver(this)
            } catch (e: Exception) {
            }
            // Any status not listed, including plain STATUS_FAILURE, is reported as "installieren".
            when (status) {
                // Abgebrochen: Der Installer-Dialog wurde abgelehnt oder geschlossen.
                PackageInstaller.STATUS_FAILURE_ABORTED -> ereignis.updateFehler("abgebrochen")
                PackageInstaller.STATUS_FAILURE_CONFLICT,
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                    // Passt nicht zur installierten App (z. B. anderer Signaturschlüssel).
                    ereignis.updateFehler("schluessel")
                else -> ereignis.updateFehler("installieren")
            }
        }
    }

    fun beenden() {
        try {
            activity.unregisterReceiver(empfaenger)
        } catch (e: Exception) {
        }
        // shutdownNow interrupts a running download; laden's exception then posts "laden" to a
        // handler that may outlive the activity.
        faden.shutdownNow()
    }
}
