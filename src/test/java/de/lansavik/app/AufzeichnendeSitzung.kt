/*
 * Used by AktualisierungTest: openWrite returns the same stream whatever the name, offset or
 * length, and commit stores the receiver instead of installing, which leaves the test to report a
 * status.
 */
package de.lansavik.app

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** Hält fest, was in die Sitzung geschrieben wird (Robolectric verwirft es), und den Rückruf des commit. */
@Implements(PackageInstaller.Session::class)
class AufzeichnendeSitzung : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = geschrieben

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        rueckruf = statusReceiver
    }

    companion object {
        /**
         * Static, so AktualisierungTest resets both before each test.
         */
        val geschrieben = ByteArrayOutputStream()
        var rueckruf: IntentSender? = null
    }
}
