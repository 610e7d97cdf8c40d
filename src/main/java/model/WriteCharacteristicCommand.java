/*
 * Writes a GATT characteristic on the given connection; if the object is not a
 * BluetoothGattCharacteristic, the cast fails and nothing is written.
 */
package model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class WriteCharacteristicCommand extends BluetoothCommand {

    @Override
    public void execute (BluetoothGatt gatt, Object object) {

        try {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
            gatt.writeCharacteristic(characteristic);

        } catch (ClassCastException ignored) {
        }
    }

}
