/*
 * Runs the update flow end to end under Robolectric. Each test writes app.json and, optionally,
 * lansavik.apk into a temporary folder, serves it through UpdateSeite and points the app there
 * with the lansavik.seite property before launching MainActivity. The AufzeichnendeSitzung shadow
 * keeps the bytes written to the install session and the commit receiver, so a test can check the
 * download and then play the installer's status. Update work runs off the main thread, so steps
 * wait with warteBis or ruhe before asserting.
 */
package de.lansavik.app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AufzeichnendeSitzung::class])
class AktualisierungTest {
    @get:Rule val ordner = TemporaryFolder()
    /**
     * 100000 counting bytes that wrap every 256: a lost or reordered chunk breaks the array
     * comparison, and the offer shows 97 KB.
     */
    private val apk = ByteArray(100_000) { it.toByte() }
    private var seite: UpdateSeite? = null
    /**
     * Saved so nachher can restore or clear the property for later tests.
     */
    private val vorher = System.getProperty("lansavik.seite")
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The shadow's companion state is static and outlives a single test.
     */
    @Before fun vorher() {
        AufzeichnendeSitzung.geschrieben.reset()
        AufzeichnendeSitzung.rueckruf = null
    }

    @After fun nachher() {
        seite?.close()
        if (vorher == null) System.clearProperty("lansavik.seite") else System.setProperty("lansavik.seite", vorher)
    }

    private fun seite(version: String, mitApk: Boolean = true): UpdateSeite {
        // groesse is the full APK size even when mitApk is false, so the offer still appears and
        // only the download fails.
        File(ordner.root, "app.json").writeText("""{"version":"$version","groesse":${apk.size}}""")
        if (mitApk) File(ordner.root, "lansavik.apk").writeBytes(apk)
        // One server per test: the loop in keinAngebotOhneHoehereNummer reuses it, so geholt keeps
        // counting across versions.
        if (seite == null) seite = UpdateSeite(ordner.root)
        System.setProperty("lansavik.seite", seite!!.adresse)
        return seite!!
    }

    private fun angebot(): AlertDialog {
        warteBis { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun annehmen() {
        angebot().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ruhe(0)
    }

    /** Startet die App mit Installationserlaubnis und nimmt das Angebot an. */
    private fun mitErlaubnisAnnehmen(): MainActivity {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        annehmen()
        return activity
    }

    private fun melden(status: Int, extras: Intent = Intent()) {
        // Fires the stored commit receiver as the installer would, with EXTRA_STATUS added;
        // callers wait for rueckruf first, or the !! throws.
        AufzeichnendeSitzung.rueckruf!!.sendIntent(app, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        ruhe(0)
    }

    @Test
    fun neuereVersionWirdAngeboten() {
        seite("1.0.2")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(shadowOf(angebot()).message.contains("1.0.2"))
    }

    @Test
    fun keinAngebotOhneHoehereNummer() {
        for ((i, version) in listOf("1.0.1", "1.0.0", "2.1.beta").withIndex()) {
            val s = seite(version)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // The (i+1)-th fetch proves this launch has checked; ruhe() then gives an unwanted
            // dialog 300 ms to show up.
            warteBis { s.geholt.size == i + 1 }
            ruhe()
            assertNull(version, ShadowAlertDialog.getLatestAlertDialog())
        }
        // With the page gone, the check must fail quietly: no dialog within a second and no crash.
        seite!!.close()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ruhe(1000)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun installierenNachErlaubnisLaedtUndUebergibt() {
        seite("1.0.2")
        val regler = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = regler.get()
        annehmen()
        assertEquals("Update: erlauben", activity.anzeige)
        // Without the install permission, the app opens the unknown-sources settings for its own
        // package instead of downloading.
        val einstellungen = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, einstellungen.action)
        assertEquals("package:de.lansavik.app", einstellungen.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pause and resume trigger onResume, which continues the install now that it is allowed.
        regler.pause().resume()
        warteBis { AufzeichnendeSitzung.rueckruf != null }
        assertEquals("Update lädt: 100 %", activity.anzeige)
        assertArrayEquals(apk, AufzeichnendeSitzung.geschrieben.toByteArray())

        val bestaetigung = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The app must start the intent it got in EXTRA_INTENT; the action here is arbitrary.
        melden(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, bestaetigung))
        assertEquals(bestaetigung.action, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun ablehnungUndFremderSchluesselWerdenGemeldet() {
        seite("1.0.2")
        val activity = mitErlaubnisAnnehmen()
        warteBis { AufzeichnendeSitzung.rueckruf != null }
        melden(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("Update: abgebrochen", activity.anzeige)

        // Cleared so that the wait below only passes on the second commit.
        AufzeichnendeSitzung.rueckruf = null
        activity.aktualisierung.installieren()
        warteBis { AufzeichnendeSitzung.rueckruf != null }
        melden(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals("Update: schluessel", activity.anzeige)
    }

    @Test
    fun fehlendeApkMeldetLaden() {
        seite("1.0.2", mitApk = false)
        val activity = mitErlaubnisAnnehmen()
        warteBis { activity.anzeige == "Update: laden" }
    }
}
