/*
 * Serializes GATT operations so only one runs on a connection at a time. Each read or write
 * becomes a command that is added to a list and handed to a single-thread executor. The executor's
 * task waits on a one-permit fair semaphore before it runs the command. The permit comes back only
 * through dequeueCommand, so that call must follow each command's completion, or every later
 * command waits forever.
 */
package model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class BluetoothCommandManager {

    private final LinkedList<BluetoothCommand> mCommandQueue = new LinkedList<>();
    /**
     * There is only one worker thread, so while it waits on the lock, later commands stay in the
     * executor's queue in submission order.
     */
    private Executor mCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds one permit, taken by the command that is running and returned by dequeueCommand.
     */
    private Semaphore mCommandLock = new Semaphore(1, true);

    public void readCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        queueCommand(bluetoothGatt, new ReadCharacteristicCommand(), characteristic);
    }

    public void writeCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        queueCommand(bluetoothGatt, new WriteCharacteristicCommand(), characteristic);
    }

    public void readDescriptor(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor) {
        queueCommand(bluetoothGatt, new ReadDescriptorCommand(), descriptor);
    }

    public void writeDescriptor(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor) {
        queueCommand(bluetoothGatt, new WriteDescriptorCommand(), descriptor);
    }

    public void readRemoteRssi(BluetoothGatt bluetoothGatt) {
        queueCommand(bluetoothGatt, new ReadRemoteRssiCommand(), null);
    }

    /**
     * This call goes straight to the connection without queueing, so it can run while a queued
     * command is still pending.
     */
    public void setCharacteristicNotification(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Returns null when the connection has no service with this UUID.
     */
    public BluetoothGattCharacteristic getBluetoothCharacteristic(BluetoothGatt bluetoothGatt, UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service != null) {
            return service.getCharacteristic(characteristicUUID);
        }
        return null;
    }

    public void queueCommand(BluetoothGatt bluetoothGatt, BluetoothCommand command, Object args) {
        // Adding and submitting under the same lock keeps the list in the same order as the
        // executor.
        synchronized (mCommandQueue) {
            mCommandQueue.add(command);

            ExecuteCommandRunnable executeCommand = new ExecuteCommandRunnable(bluetoothGatt, command, args);
            mCommandExecutor.execute(executeCommand);
        }
    }

    protected void dequeueCommand() {
        synchronized (mCommandQueue) {
            // Removes the head, which is the command that just finished; pop throws
            // NoSuchElementException if the list is empty.
            mCommandQueue.pop();
        }
        mCommandLock.release();
    }

    /**
     * Only the list is emptied: runnables already submitted still run, and the permit is left as
     * it is.
     */
    protected void clear() {
        synchronized (mCommandQueue) {
            mCommandQueue.clear();
        }
    }

    private class ExecuteCommandRunnable implements Runnable {
        BluetoothCommand mCommand;
        Object mObject;
        BluetoothGatt mBluetoothGatt;

        public ExecuteCommandRunnable(BluetoothGatt bluetoothGatt, BluetoothCommand command, Object object) {
            this.mCommand = command;
            this.mObject = object;
            this.mBluetoothGatt = bluetoothGatt;
        }

        @Override
        public void run() {
            // Only one command runs at a time; the lock is released in dequeueCommand()
            mCommandLock.acquireUninterruptibly();
            mCommand.execute(mBluetoothGatt, mObject);
        }
    }

}
