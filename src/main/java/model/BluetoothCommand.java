/*
 * Base type for one GATT operation, run through execute with its argument.
 */
package model;

import android.bluetooth.BluetoothGatt;

public abstract class BluetoothCommand {
    public abstract void execute(BluetoothGatt gatt, Object object);
}
