/*
 * Reads a GATT descriptor on the given connection; any object that is not a
 * BluetoothGattDescriptor is ignored and nothing is sent.
 */
package model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class ReadDescriptorCommand extends BluetoothCommand {

    @Override
    public void execute (BluetoothGatt gatt, Object object){

        try {
            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) object;
            gatt.readDescriptor(descriptor);

        } catch (ClassCastException ignored) {
        }
    }
}
