/*
 * Reads a GATT characteristic on the given connection; if the object is not a
 * BluetoothGattCharacteristic, the cast fails and the command does nothing.
 */
package model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class ReadCharacteristicCommand extends BluetoothCommand {

    @Override
    public void execute (BluetoothGatt gatt, Object object) {

        try {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
            gatt.readCharacteristic(characteristic);

        } catch (ClassCastException ignored) {
        }
    }

}
