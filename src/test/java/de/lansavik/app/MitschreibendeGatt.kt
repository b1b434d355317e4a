/*
 * Replaces the BluetoothGatt shadow for BleVerbindungTest: each writeCharacteristic call adds the
 * payload text and write type to a list, then defers to the normal shadow for its return value.
 */
package de.lansavik.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt

/** Hält jeden Schreibvorgang als "text/schreibart" fest; Robolectric merkt sich nur den letzten. */
@Implements(BluetoothGatt::class)
class MitschreibendeGatt : ShadowBluetoothGatt() {
    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        geschrieben += "${String(value)}/$writeType"
        return super.writeCharacteristic(characteristic, value, writeType)
    }

    companion object {
        /**
         * Static; BleVerbindungTest clears it before each test.
         */
        val geschrieben = mutableListOf<String>()
    }
}
