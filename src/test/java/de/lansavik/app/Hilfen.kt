package de.lansavik.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Lässt den Hauptfaden laufen, bis die Bedingung gilt; die Klassen arbeiten auf eigenen Fäden. */
fun warteBis(bedingung: () -> Boolean) {
    val ende = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (bedingung()) return
        check(System.currentTimeMillis() < ende) { "Bedingung nicht erreicht" }
        Thread.sleep(10)
    }
}

/** Wartet eine Weile und lässt dann den Hauptfaden laufen: für das, was nicht geschehen soll. */
fun ruhe(ms: Long = 300) {
    Thread.sleep(ms)
    shadowOf(Looper.getMainLooper()).idle()
}

val MainActivity.anzeige get() = status.text.toString()
