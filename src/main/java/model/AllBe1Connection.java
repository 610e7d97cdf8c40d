/*
 * Keeps the live state of one BLE link to a device: the latest 20-byte data frame, the 20-byte
 * availability frame that is written back to the device, the password and a list of Function
 * objects kept sorted. Incoming notifications go through handleNotifications to updateData, which
 * gives each function the old and the new frame before the new one is stored. Outgoing settings
 * are built by updateFunctionsAvailability or updatePassword and written as the value of the
 * client configuration descriptor on the data characteristic. Connection flags live on the shared
 * AllBe1Device, and methods that use bluetoothGatt need a GATT set through setBluetoothGatt first.
 */
package model;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import il.co.dortaro.allbe1.AllBe1Application;
import il.co.dortaro.allbe1.MainActivity;
import il.co.dortaro.allbe1.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import util.LifeCycleEvents;

/**
 * Implements LifeCycleEvents so that destroying the owning service closes the link, and it listens
 * to the device's preference file only between setConnected and setDisconnected.
 */
public class AllBe1Connection implements LifeCycleEvents, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Length of both the data and the availability frames. The code reads and writes fixed indexes
     * up to 19, so shorter arrays passed in from outside would throw.
     */
    private static final int ARRAY_SIZE = 20;
    private Context context;
    private BluetoothGatt bluetoothGatt;
    private BluetoothCommandManager bluetoothCommandManager;
    /**
     * Last frame received. Byte 17 holds the RSSI stamped in by updateData, and byte 19 is set to
     * 1 by handleLockAndOutOfRange.
     */
    private byte[] data;
    /**
     * Live availability frame. getFunctionsAvailability returns this same array, so functions and
     * callers write into it directly rather than into a copy.
     */
    private byte[] availability;
    private ArrayList<Function> functions;
    /**
     * Six bytes that updateFunctionsAvailability and updatePassword copy into availability bytes 8
     * to 13; all zeros until a password is loaded or set.
     */
    private byte[] password;
    private boolean connectedWithPassword;
    private Runnable reconnectionTimeoutRunnable;
    /**
     * Last RSSI handed in by setRssi. It is only seen by readers after updateData has copied it
     * into data[17].
     */
    private int rssi;
    /**
     * While true, handleLockAndOutOfRange skips the disconnect notification and the RSSI reset.
     */
    private boolean initiatedDisconnect;

    private AllBe1Device allBe1Device;

    public AllBe1Connection(Context context, AllBe1Device allBe1Device) {
        this.context = context;
        this.allBe1Device = allBe1Device;
        init();
    }

    /**
     * Runs once from the constructor and marks the device not connected, whatever state the passed
     * AllBe1Device had.
     */
    private void init() {
        bluetoothCommandManager = new BluetoothCommandManager();
        data = new byte[ARRAY_SIZE];
        availability = new byte[ARRAY_SIZE];
        functions = new ArrayList<>();
        password = new byte[]{0, 0, 0, 0, 0, 0};
        connectedWithPassword = false;
        initiatedDisconnect = false;
        allBe1Device.setConnected(false);
    }

    public AllBe1Device getAllBe1Device() {
        return allBe1Device;
    }

    /**
     * Stores the given array by reference, so later edits change the caller's array too. Each
     * function then persists it under the GATT device's address, which means bluetoothGatt must
     * already be set.
     */
    public void initAvailability(byte[] availability) {
        this.availability = availability;
        for (Function function : functions) {
            function.saveAvailability(context, bluetoothGatt.getDevice().getAddress(), availability);
        }
    }

    /**
     * Writes the cached RSSI into byte 17 of the incoming array, changing the caller's array,
     * before any function sees it. Functions receive the previous frame and the new one, and the
     * stored frame is only replaced after the loop. The cast keeps only the low byte: -60 stays
     * -60, but -200 would become 56.
     */
    public void updateData(byte[] data) {
        final String deviceMacAddress = allBe1Device.getDeviceMacAddress();
        final String deviceName = allBe1Device.getDeviceName();
        data[17] = (byte) rssi;
        for (Function function : functions) {
            function.dataChanged(context, deviceMacAddress, deviceName, this.data, data);
        }
        this.data = data;
    }

    /**
     * Loads the stored password from the device's preference file and sets byte 14. If the
     * password is disabled it zeroes bytes 8 to 13; otherwise it copies six bytes, so
     * getFixedPassword must return at least six bytes or arraycopy throws.
     */
    public void updatePassword() {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(bluetoothGatt.getDevice().getAddress(), Context.MODE_PRIVATE);
        availability[14] = 1;
        try {
            password = sharedPreferences.getString("device_password", "").getBytes("UTF-8");
            password = MainActivity.getFixedPassword(password);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (!sharedPreferences.getBoolean("enable_password", false)) {
            for (int i = 8; i < 14; i++) {
                availability[i] = 0;
            }
        } else {
            System.arraycopy(password, 0, availability, 8, 6);
        }

        // Sends the whole availability frame as the value of the data characteristic's
        // configuration descriptor. If the characteristic is absent, nothing is sent.
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                bluetoothCommandManager.getBluetoothCharacteristic(bluetoothGatt, AllBe1GattServices.UUID_MAG_SERV, AllBe1GattServices.UUID_MAG_DATA);
        if (bluetoothGattCharacteristic != null) {
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(UUID.fromString(AllBe1GattServices.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(getFunctionsAvailability());
            bluetoothCommandManager.writeDescriptor(bluetoothGatt, descriptor);
        }
    }

    public byte[] getPassword() {
        return password;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }

    /**
     * Functions write into the live availability array from the current data first. The fixed
     * bytes set after that override anything they put in bytes 5, 7 or 8-14.
     */
    public void updateFunctionsAvailability(boolean clearPassword) {
        // Each function gets the device address, the live availability array to write into, and
        // the last data frame to decide from.
        final String deviceMacAddress = bluetoothGatt.getDevice().getAddress();
        for (Function function : functions) {
            function.updateAvailability(context, deviceMacAddress, availability, data);
        }
        availability[5] = 1;
        System.arraycopy(password, 0, availability, 8, 6);
        // updatePassword sets this byte to 1 while this path sets it to 0, so which method ran
        // last decides its value on the device.
        availability[14] = 0;
        // The caller's flag alone decides byte 7: true writes 1, false writes 0.
        if (clearPassword) {
            availability[7] = 1;
        } else {
            availability[7] = 0;
        }
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public byte[] getFunctionsAvailability() {
        return availability;
    }

    /**
     * Reads the RSSI back from data[17] as a signed byte, not from the rssi field, so it reflects
     * the last updateData call.
     */
    public int getRssi() {
        return data[17];
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Reloads the auto-connect setting and marks the device as connecting before the attempt.
     * Without a GATT it returns false and the connecting flags stay set.
     */
    public boolean connect() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(allBe1Device.getDeviceMacAddress(), Context.MODE_PRIVATE);
        allBe1Device.setShouldAutoConnect(sharedPreferences.getBoolean("device_auto_connect", false));
        setConnecting();

        if (bluetoothGatt != null) {
            return bluetoothGatt.connect();
        }
        return false;
    }

    /**
     * Sets byte 19 of the stored frame. Unless this side started the disconnect, it also posts a
     * notification and sets the RSSI to -127, which updateData then stamps into byte 17. Because
     * the stored array itself is passed, functions receive the same array as both old and new
     * frame.
     */
    public void handleLockAndOutOfRange() {
        data[19] = 1;
        if (!isInitiatedDisconnect()) {
            AllBe1NotificationManager.getInstance().createDisconnectNotification(context, allBe1Device.getDeviceMacAddress());
            setRssi(-127);
        }
        updateData(data);
    }

    /**
     * Functions process the out-of-range frame first, then the state becomes disconnecting, the
     * GATT disconnects, and any queued GATT commands are dropped.
     */
    public void disconnect() {
        handleLockAndOutOfRange();
        setDisconnecting();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        bluetoothCommandManager.clear();
    }

    /**
     * After this, bluetoothGatt is null, so getDevice, updatePassword and the other GATT users
     * throw until setBluetoothGatt is called again. setDisconnected also stops the preference
     * listener.
     */
    public void close() {
        disconnect();
        setConnectedWithPassword(false);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = null;
        setDisconnected();
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * Throws NullPointerException when no GATT is set, for example after close.
     */
    public BluetoothDevice getDevice() {
        return bluetoothGatt.getDevice();
    }

    public byte[] getData() {
        return data;
    }

    public ArrayList<Function> getFunctions() {
        return functions;
    }

    public boolean isConnectedWithPassword() {
        return connectedWithPassword;
    }

    public void setConnectedWithPassword(boolean connectedWithPassword) {
        this.connectedWithPassword = connectedWithPassword;
    }

    public boolean isInitiatedDisconnect() {
        return initiatedDisconnect;
    }

    public void setInitiatedDisconnect(boolean initiatedDisconnect) {
        this.initiatedDisconnect = initiatedDisconnect;
    }

    public boolean isConnected() {
        return allBe1Device.isConnected();
    }

    /**
     * Starts listening to the preference file named after the device's MAC, so setting changes
     * reach onSharedPreferenceChanged. setDisconnected removes the listener.
     */
    public void setConnected() {
        context.getSharedPreferences(getDeviceMacAddress(), Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        allBe1Device.setConnected(true);
        allBe1Device.setConnectionProgress(false);
    }

    /**
     * The flag pairs mean: connected and not in progress is connected; not connected and in
     * progress is connecting or reconnecting; both set is disconnecting; neither set is
     * disconnected.
     */
    public void setConnecting() {
        allBe1Device.setConnected(false);
        allBe1Device.setConnectionProgress(true);
    }

    public void setReconnecting() {
        allBe1Device.setConnected(false);
        allBe1Device.setConnectionProgress(true);
    }

    public void setDisconnected() {
        context.getSharedPreferences(getDeviceMacAddress(), Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        allBe1Device.setConnected(false);
        allBe1Device.setConnectionProgress(false);
    }

    /**
     * Keeps connected true while progress is true; that pair is what marks a disconnect in
     * progress.
     */
    public void setDisconnecting() {
        allBe1Device.setConnected(true);
        allBe1Device.setConnectionProgress(true);
    }

    /**
     * True when availability byte 16 or byte 17 equals 1.
     */
    public boolean shouldReadRssi() {
        return availability[17] == 1 || availability[16] == 1;
    }

    public int getListVisibleFunctionsCount() {
        int count = 0;
        for (Function function : functions) if (function.isShowAsItemList()) count++;
        return count;
    }

    /**
     * Re-sorts the whole list in descending natural order after each add, so Function must be
     * Comparable and earlier positions can shift. Returns the new size.
     */
    public int addFunction(Function function) {
        functions.add(function);
        Collections.sort(functions, Collections.reverseOrder());
        return functions.size();
    }

    /**
     * Removes only the first equal element and does nothing if none is present. Returns the size
     * either way.
     */
    public int removeFunction(Function function) {
        if (functions.contains(function)) functions.remove(function);

        return functions.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list. Because of the sorting,
     * positions must come from the current order.
     */
    public int removeFunctionAt(int position) {
        functions.remove(position);
        return functions.size();
    }

    public Runnable getReconnectionTimeoutRunnable() {
        return reconnectionTimeoutRunnable;
    }

    public void setReconnectionTimeoutRunnable(Runnable reconnectionTimeoutRunnable) {
        this.reconnectionTimeoutRunnable = reconnectionTimeoutRunnable;
    }

    public String getDeviceMacAddress() {
        return allBe1Device.getDeviceMacAddress();
    }

    public String getDeviceName() {
        return allBe1Device.getDeviceName();
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.allBe1Device.setDeviceMacAddress(deviceMacAddress);
    }

    public void setDeviceName(String deviceName) {
        this.allBe1Device.setDeviceName(deviceName);
    }

    public boolean isConnectionInProgress() {
        return this.allBe1Device.isConnectionProgress();
    }

    private void setConnectionInProgress(boolean connectionProgress) {
        allBe1Device.setConnectionProgress(connectionProgress);
    }

    public boolean isShouldAutoConnect() {
        return allBe1Device.isShouldAutoConnect();
    }

    public void setShouldAutoConnect(boolean shouldAutoConnect) {
        allBe1Device.setShouldAutoConnect(shouldAutoConnect);
    }

    /**
     * Adds fourteen functions; calling it twice adds duplicates. The final order comes from
     * sorting, not from the order of these calls. The two battery functions are built with zero
     * resource ids, empty strings and false.
     */
    public void addDefaultFunctions() {
        addFunction(new PirFunction(R.mipmap.human, context.getString(R.string.function_human_detection), context.getString(R.string.function_description_human_detection),
                R.raw.pir_help, true));
        addFunction(new MovementFunction(R.mipmap.movement, context.getString(R.string.function_movement_alert), context.getString(R.string.function_description_movement),
                R.raw.tilt_help, true));
        addFunction(new UvFunction(R.mipmap.uv, context.getString(R.string.function_uv), context.getString(R.string.function_description_uv),
                R.raw.uv_help, true));
        addFunction(new ThermometerFunction(R.mipmap.temperature, context.getString(R.string.function_thermometer), context.getString(R.string.function_description_thermometer),
                R.raw.temperature_help, true));
        addFunction(new MultiButtonFunction(R.mipmap.multi, context.getString(R.string.function_name_multi_button), context.getString(R.string.function_description_multi_button),
                R.raw.multi_button_help, true));
        addFunction(new OutOfRangeFunction(R.mipmap.tracker, context.getString(R.string.function_out_of_range), context.getString(R.string.function_description_out_of_range),
                R.raw.out_of_range_help, true));
        addFunction(new KidInCarFunction(R.mipmap.baby, context.getString(R.string.function_kid_in_car), context.getString(R.string.function_description_kid_in_car),
                R.raw.kid_in_car_help, true));
        addFunction(new LockFunction(R.mipmap.lock, context.getString(R.string.function_lock), context.getString(R.string.function_description_lock),
                0, true));
        addFunction(new FitnessFunction(R.mipmap.fitness, context.getString(R.string.function_fitness), context.getString(R.string.function_description_fitness),
                0, true));
        addFunction(new LastKnownLocationFunction(R.mipmap.last_known_location, context.getString(R.string.function_last_known_location), context.getString(R.string.function_description_last_known_location),
                0, true));
        addFunction(new TrackerFunction(R.mipmap.tracker, context.getString(R.string.function_tracker), context.getString(R.string.function_description_tracker),
                0, true));
        addFunction(new EventsFunction(R.mipmap.events, context.getString(R.string.function_events), context.getString(R.string.function_description_events),
                0, true));
        addFunction(new BatteryPowerFunction(0, "", "", 0, false));
        addFunction(new BatteryStateFunction(0, "", "", 0, false));
    }

    /**
     * Queues an RSSI read when the availability frame asks for it. This frame is stamped with the
     * RSSI cached from an earlier read, not from this request.
     */
    public void handleNotifications(byte[] data) {
        if (shouldReadRssi()) bluetoothCommandManager.readRemoteRssi(bluetoothGatt);
        updateData(data);
    }

    /**
     * Queues a read of the firmware revision characteristic; the value arrives later through the
     * GATT callback. Nothing happens if the service is missing.
     */
    public void readDeviceInfo() {
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                bluetoothCommandManager.getBluetoothCharacteristic(bluetoothGatt, AllBe1GattServices.UUID_DEVINFO_SERV, AllBe1GattServices.UUID_FIRMWARE_REV);
        if (bluetoothGattCharacteristic != null) {
            bluetoothCommandManager.readCharacteristic(bluetoothGatt, bluetoothGattCharacteristic);
        }
    }

    /**
     * Reads the characteristic that holds the device's availability frame, using the same queued
     * and asynchronous path.
     */
    public void readFunctionsAvailability() {
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                bluetoothCommandManager.getBluetoothCharacteristic(bluetoothGatt, AllBe1GattServices.UUID_MAG_SERV, AllBe1GattServices.UUID_MAG_PERI);
        if (bluetoothGattCharacteristic != null) {
            bluetoothCommandManager.readCharacteristic(bluetoothGatt, bluetoothGattCharacteristic);
        }
    }

    /**
     * Reads the data characteristic on demand, outside of notifications.
     */
    public void readEvents() {
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                bluetoothCommandManager.getBluetoothCharacteristic(bluetoothGatt, AllBe1GattServices.UUID_MAG_SERV, AllBe1GattServices.UUID_MAG_DATA);
        if (bluetoothGattCharacteristic != null) {
            bluetoothCommandManager.readCharacteristic(bluetoothGatt, bluetoothGattCharacteristic);
        }
    }

    /**
     * Rebuilds availability first, so the descriptor carries the values the functions have just
     * set.
     */
    public void setFunctionsAvailability(boolean shouldClearPassword) {
        updateFunctionsAvailability(shouldClearPassword);
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                bluetoothCommandManager.getBluetoothCharacteristic(bluetoothGatt, AllBe1GattServices.UUID_MAG_SERV, AllBe1GattServices.UUID_MAG_DATA);
        if (bluetoothGattCharacteristic != null) {
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(UUID.fromString(AllBe1GattServices.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(getFunctionsAvailability());
            bluetoothCommandManager.writeDescriptor(bluetoothGatt, descriptor);
        }
    }

    /**
     * Writes a single byte of 1 to the configuration characteristic.
     */
    public void enableMagnetometerMeasurements() {
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                bluetoothCommandManager.getBluetoothCharacteristic(bluetoothGatt, AllBe1GattServices.UUID_MAG_SERV, AllBe1GattServices.UUID_MAG_CONF);
        if (bluetoothGattCharacteristic != null) {
            bluetoothGattCharacteristic.setValue(new byte[]{1});
            bluetoothCommandManager.writeCharacteristic(bluetoothGatt, bluetoothGattCharacteristic);
        }
    }

    /**
     * On Android both steps are needed to get notifications: enabling them locally and writing the
     * enable value to the configuration descriptor. Later availability writes reuse this same
     * descriptor.
     */
    public void enableMagnetometerNotifications() {
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                bluetoothCommandManager.getBluetoothCharacteristic(bluetoothGatt, AllBe1GattServices.UUID_MAG_SERV, AllBe1GattServices.UUID_MAG_DATA);
        if (bluetoothGattCharacteristic != null) {
            bluetoothCommandManager.setCharacteristicNotification(bluetoothGatt, bluetoothGattCharacteristic, true);
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(UUID.fromString(AllBe1GattServices.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothCommandManager.writeDescriptor(bluetoothGatt, descriptor);
        }
    }

    /**
     * Writes a fixed eight-byte block to the connection-configuration characteristic.
     */
    public void setConnectionParameters() {
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                bluetoothCommandManager.getBluetoothCharacteristic(bluetoothGatt, AllBe1GattServices.UUID_CON_SERV, AllBe1GattServices.UUID_CON_CONF);
        if (bluetoothGattCharacteristic != null) {
            byte[] configData = {80, 0, 100, 0, 1, 0, 0, 2};
            bluetoothGattCharacteristic.setValue(configData);
            bluetoothCommandManager.writeCharacteristic(bluetoothGatt, bluetoothGattCharacteristic);
        }
    }

    /**
     * Works on a clone, so byte 6 is 2 only in this one write and the live availability array
     * keeps its own value.
     */
    public void resetStepsCount() {
        byte[] resetStepsArray = getFunctionsAvailability().clone();
        resetStepsArray[6] = 2;

        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                bluetoothCommandManager.getBluetoothCharacteristic(bluetoothGatt, AllBe1GattServices.UUID_MAG_SERV, AllBe1GattServices.UUID_MAG_DATA);
        if (bluetoothGattCharacteristic != null) {
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(UUID.fromString(AllBe1GattServices.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(resetStepsArray);
            bluetoothCommandManager.writeDescriptor(bluetoothGatt, descriptor);
        }
    }

    /**
     * Renames only the first ThermometerFunction found.
     */
    public void changeTemperatureScaleName() {
        for (Function function : functions) {
            if (function instanceof ThermometerFunction) {
                ((ThermometerFunction) function).changeNameAccordingToTemperatureScale(context, getDeviceMacAddress());
                break;
            }
        }
    }

    /**
     * AllBe1Location takes longitude first, then latitude.
     */
    public void updateLocation(Location location) {
        allBe1Device.setLastKnownLocation(
            new AllBe1Location(location.getLongitude(), location.getLatitude())
        );
    }

    /**
     * Looks the device up by MAC and inserts it if absent or updates it otherwise. The application
     * must be an AllBe1Application, or the cast throws ClassCastException.
     */
    public void saveDevice(Application application) {
        AllBe1DeviceDao dao = ((AllBe1Application) application).getAllBe1DeviceDatabase().allBe1DeviceDao();
        if (dao.getDeviceByMac(getDeviceMacAddress()) == null)
            dao.insertAllBe1Devices(allBe1Device);
        else
            dao.updateAllBe1Devices(allBe1Device);
    }

    public void dequeueCommand() {
        bluetoothCommandManager.dequeueCommand();
    }

    @Override
    public void onServiceCreated() {

    }

    /**
     * Closing here disconnects, releases the GATT and stops the preference listener when the
     * service goes away.
     */
    @Override
    public void onServiceDestroyed() {
        this.close();
    }

    /**
     * Keys are matched by substring: "enable_notification_pir" pushes a new availability frame,
     * while any notification key containing "events" falls through to the switch, matches no case
     * and is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ((key.contains("enable_notification_") && !key.contains("events"))
            || key.contains("pir_sensitivity") || key.contains("pir_custom_sensitivity") || key.contains("movement_sensitivity")) {
            setFunctionsAvailability(false);
        } else {
            switch (key) {
                case "device_auto_connect":
                    setShouldAutoConnect(sharedPreferences.getBoolean(key, false));
                    break;
                case "device_name":
                    // The fallback "AllBe1" is used only if the key was removed.
                    setDeviceName(sharedPreferences.getString(key, "AllBe1"));
                    break;
                case "temperature_scale":
                    changeTemperatureScaleName();
                    break;
                default:
                    break;
            }
        }
    }
}
