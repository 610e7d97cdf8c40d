/*
 * Asks the GATT connection for the remote RSSI; the object argument is not used.
 */
package model;

import android.bluetooth.BluetoothGatt;

public class ReadRemoteRssiCommand extends BluetoothCommand {

    @Override
    public void execute (BluetoothGatt gatt, Object object) {

            gatt.readRemoteRssi();
    }

}
