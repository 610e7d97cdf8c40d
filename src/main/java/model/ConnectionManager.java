/*
 * Receives every GATT callback for all devices through one BluetoothGattCallback, finds the
 * matching AllBe1Connection in a map keyed by MAC address, updates it, then passes the event on to
 * the registered listener lists. connect() opens or reuses a connection and arms a ten-second
 * timeout that closes it if no connected state arrives first. A disconnected callback either
 * closes the connection or reconnects, depending on the adapter state, an out-of-range preference
 * and whether the app asked for the disconnect. The first fully connected device starts
 * BluetoothLeService in the foreground, and a close that leaves nothing connected or connecting
 * stops it. The context is cast to Service for that and for saving devices, so it must be a
 * Service.
 */
package model;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import il.co.dortaro.allbe1.BluetoothLeService;
import il.co.dortaro.allbe1.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import util.LifeCycleEvents;
import util.PreferencesUtil;

/**
 * One instance is the callback for every GATT opened in connect(), so each callback must look up
 * its connection by gatt.getDevice().getAddress().
 */
public class ConnectionManager extends BluetoothGattCallback implements LifeCycleEvents {
    private static final String TAG = "ConnectionManager";

    /**
     * Ten seconds (1000 ms × 10) that connect() gives a device to report STATE_CONNECTED before
     * the timeout runnable closes and removes its connection.
     */
    private static final long RECONNECTION_TIMEOUT = 1000 * 10;

    public static final String ACTION_TAKE_A_PHOTO = "take_a_photo";
    /**
     * Intent action sent to BluetoothLeService when the first device becomes connected.
     */
    public static final String START_SERVICE_FOREGROUND = "start_service_foreground";
    public static final String CLOSE_ALL_GATT_DEVICES = "close_all_gatt_devices";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private Context context;
    /**
     * Toasts are posted to the main looper instead of being shown from the GATT callback thread.
     */
    private Handler toastHandler;

    private ArrayList<OnConnectionStateChangeListener> onConnectionStateChangeListeners;
    private ArrayList<OnServicesDiscoveredListener> onServicesDiscoveredListeners;
    private ArrayList<OnCharacteristicReadListener> onCharacteristicReadListeners;
    private ArrayList<OnCharacteristicChangedListener> onCharacteristicChangedListeners;
    private ArrayList<OnServiceDestroyedListener> onServiceDestroyedListeners;

    private AllBe1NotificationManager allBe1NotificationManager;
    /**
     * Keyed by device MAC address; callbacks and public methods look their connection up here.
     * Only close(..., true), closeAll and clearDisconnectedDevices remove entries.
     */
    private HashMap<String, AllBe1Connection> allBe1Connections;

    /**
     * Runs the per-connection timeout runnables on the main looper; a connected callback and
     * disconnect() cancel them.
     */
    private Handler reconnectionTimeoutHandler;

    /**
     * Latest fix from updateLocation, applied to devices whose services are discovered later; null
     * until the first update.
     */
    private Location lastKnownLocation;

    public ConnectionManager(Context context) {
        this.context = context;

        // initialize() needs context, so it runs after context is set. On failure it only logs and
        // leaves mBluetoothAdapter null, which connect, disconnect, disconnectAll and closeAll
        // check before acting.
        initialize();

        toastHandler = new Handler(Looper.getMainLooper());

        onConnectionStateChangeListeners = new ArrayList<>();
        onServicesDiscoveredListeners = new ArrayList<>();
        onCharacteristicReadListeners = new ArrayList<>();
        onCharacteristicChangedListeners = new ArrayList<>();
        onServiceDestroyedListeners = new ArrayList<>();
        allBe1NotificationManager = AllBe1NotificationManager.getInstance();

        allBe1Connections = new HashMap<>();

        reconnectionTimeoutHandler = new Handler(context.getMainLooper());
    }

    static final String NOTIFICATION_DISCONNECTED_DEVICES = "disconnected_devices_group";

    /**
     * Duplicates are ignored, so a listener added twice is still called once per event; the other
     * add methods follow the same rule.
     */
    public void addOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        if (!onConnectionStateChangeListeners.contains(listener)) {
            onConnectionStateChangeListeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void removeOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        if (onConnectionStateChangeListeners.contains(listener)) {
            onConnectionStateChangeListeners.remove(listener);
        }
    }

    public void addOnServicesDiscoveredListener(OnServicesDiscoveredListener listener) {
        if (!onServicesDiscoveredListeners.contains(listener)) {
            onServicesDiscoveredListeners.add(listener);
        }
    }

    public void removeOnServicesDiscoveredListener(OnServicesDiscoveredListener listener) {
        if (onServicesDiscoveredListeners.contains(listener)) {
            onServicesDiscoveredListeners.remove(listener);
        }
    }

    public void addOnCharacteristicReadListener(OnCharacteristicReadListener listener) {
        if (!onCharacteristicReadListeners.contains(listener)) {
            onCharacteristicReadListeners.add(listener);
        }
    }

    public void removeOnCharacteristicReadListener(OnCharacteristicReadListener listener) {
        if (onCharacteristicReadListeners.contains(listener)) {
            onCharacteristicReadListeners.remove(listener);
        }
    }

    public void addOnCharacteristicChangedListener(OnCharacteristicChangedListener listener) {
        if (!onCharacteristicChangedListeners.contains(listener)) {
            onCharacteristicChangedListeners.add(listener);
        }
    }

    public void removeOnCharacteristicChangedListener(OnCharacteristicChangedListener listener) {
        if (onCharacteristicChangedListeners.contains(listener)) {
            onCharacteristicChangedListeners.remove(listener);
        }
    }

    public void addOnServiceDestroyedListener(OnServiceDestroyedListener listener) {
        if (!onServiceDestroyedListeners.contains(listener)) {
            onServiceDestroyedListeners.add(listener);
        }
    }

    public void removeOnServiceDestroyedListener(OnServiceDestroyedListener listener) {
        if (onServiceDestroyedListeners.contains(listener)) {
            onServiceDestroyedListeners.remove(listener);
        }
    }

    /**
     * Returns the live map, so callers' changes act directly on this manager's connections.
     */
    public HashMap<String, AllBe1Connection> getAllBe1Connections() {
        return allBe1Connections;
    }

    /**
     * Unlike most per-address getters here, there is no containsKey check, so the address must
     * already have a connection.
     */
    public ArrayList<Function> getFunctions(String macAddress) {
        return allBe1Connections.get(macAddress).getFunctions();
    }

    /**
     * No rows once the connection is closed and removed; its functions screen is finishing.
     */
    public int getListVisibleFunctionsCount(String macAddress) {
        if (allBe1Connections.containsKey(macAddress)) {
            return allBe1Connections.get(macAddress).getListVisibleFunctionsCount();
        }

        return 0;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String deviceMacAddress = gatt.getDevice().getAddress();

        // On connect, the timeout set by connect() is cancelled, the connection is marked
        // connected and service discovery starts; its result arrives in onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            AllBe1Connection allBe1Connection = allBe1Connections.get(gatt.getDevice().getAddress());
            reconnectionTimeoutHandler.removeCallbacks(allBe1Connection.getReconnectionTimeoutRunnable());

            allBe1Connection.setConnected();
            gatt.discoverServices();
            // Only fully connected devices are counted, so a count of one means this is the first
            // and the service is started once; with one device already connected the count is 2
            // and nothing is sent.
            if (getConnectedConnectionCount(false) == 1) {
                Intent service = new Intent(context, BluetoothLeService.class);
                service.setAction(START_SERVICE_FOREGROUND);
                context.startService(service);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            AllBe1Connection allBe1Connection = allBe1Connections.get(deviceMacAddress);
            if (allBe1Connection != null) {
                allBe1Connection.setDisconnected();

                // Closes instead of reconnecting when Bluetooth is off, when the device's
                // OutOfRange function is active, or when the app asked for the disconnect. The
                // entry is removed only when the app did not ask for it, so an app-initiated
                // disconnect keeps the device listed.
                if (!mBluetoothAdapter.isEnabled() ||
                        PreferencesUtil.isFunctionActive(context, deviceMacAddress, "OutOfRange") ||
                        allBe1Connection.isInitiatedDisconnect()) {
                    close(gatt.getDevice().getAddress(), !allBe1Connection.isInitiatedDisconnect());
                } else {
                    reconnect(gatt.getDevice().getAddress());
                }
            }
        }

        // Listeners are told after the connection's state is updated, and for every new state,
        // including ones neither branch handles.
        for(OnConnectionStateChangeListener listener : onConnectionStateChangeListeners) {
            listener.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Runs the device setup steps in this order. The services-discovered listeners are not
        // told here but in onCharacteristicRead, once the UUID_MAG_PERI read succeeds.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String deviceMacAddress = gatt.getDevice().getAddress();
            AllBe1Connection allBe1Connection = allBe1Connections.get(deviceMacAddress);
            allBe1Connection.saveDevice(((Service) context).getApplication());
            allBe1Connection.setConnectionParameters();
            allBe1Connection.enableMagnetometerMeasurements();
            allBe1Connection.enableMagnetometerNotifications();
            allBe1Connection.readFunctionsAvailability();
            
            // A device connecting after a location fix gets it at once and is saved a second time
            // with it.
            if (lastKnownLocation != null) {
                allBe1Connection.updateLocation(lastKnownLocation);
                allBe1Connection.saveDevice(((Service) context).getApplication());
            }
       } else if (status != 10) {
            toastHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, String.format(context.getString(R.string.unexpected_error), status), Toast.LENGTH_SHORT).show();
                }
            });

            Log.w(TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String deviceMacAddress = gatt.getDevice().getAddress();
        AllBe1Connection allBe1Connection = allBe1Connections.get(deviceMacAddress);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(AllBe1GattServices.UUID_MAG_DATA)) {
                // A copy of the value is passed, so the connection does not hold the
                // characteristic's own buffer.
                allBe1Connection.handleNotifications(Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length));
            } else if (characteristic.getUuid().equals(AllBe1GattServices.UUID_MAG_PERI)) {
                // Bytes 8 to 13 (copyOfRange end is exclusive, so six bytes) become the password;
                // the whole value seeds the availability.
                allBe1Connection.setPassword(Arrays.copyOfRange(characteristic.getValue(), 8, 14));
                allBe1Connection.initAvailability(characteristic.getValue());
                // Byte 19 of the connection's data is zeroed and stored back through updateData,
                // so that array must hold at least 20 bytes.
                byte[] data = allBe1Connections.get(gatt.getDevice().getAddress()).getData();
                data[19] = 0;
                allBe1Connections.get(gatt.getDevice().getAddress()).updateData(data);

                // Listeners hear about discovered services only here, after the password and
                // availability have been set from this read.
                for (OnServicesDiscoveredListener listener : onServicesDiscoveredListeners) {
                    listener.onServicesDiscovered(gatt, status);
                }
            }
        }

        // Read listeners get every read, failed ones included, and dequeueCommand runs whatever
        // the status.
        for (OnCharacteristicReadListener listener : onCharacteristicReadListeners) {
            listener.onCharacteristicRead(gatt, characteristic, status);
        }

        allBe1Connection.dequeueCommand();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(AllBe1GattServices.UUID_MAG_DATA)) {
            String deviceMacAddress = gatt.getDevice().getAddress();
            // Unlike the read path, the notified value is passed on without copying.
            allBe1Connections.get(deviceMacAddress).handleNotifications(characteristic.getValue());
        }

        for (OnCharacteristicChangedListener listener : onCharacteristicChangedListeners) {
            listener.onCharacteristicChanged(gatt, characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, String.format("Write characteristic to %s with status %d", gatt.getDevice().getAddress(), status));

        String deviceMacAddress = gatt.getDevice().getAddress();
        AllBe1Connection allBe1Connection = allBe1Connections.get(deviceMacAddress);

        // Success or status 10 calls dequeueCommand. Any other status skips it, shows an error
        // toast and disconnects as app-initiated, so the disconnected callback closes the
        // connection without reconnecting and keeps its entry.
        if (status == BluetoothGatt.GATT_SUCCESS  || status == 10) {
            allBe1Connection.dequeueCommand();
        } else {
            toastHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.device_communication_error), Toast.LENGTH_SHORT).show();
                }
            });
            disconnect(deviceMacAddress, true);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        String deviceMacAddress = gatt.getDevice().getAddress();
        // dequeueCommand is called whatever the read status.
        allBe1Connections.get(deviceMacAddress).dequeueCommand();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, String.format("Write descriptor to %s with status %d", gatt.getDevice().getAddress(), status));

        String deviceMacAddress = gatt.getDevice().getAddress();
        // dequeueCommand is called whatever the write status; the status is only logged.
        allBe1Connections.get(deviceMacAddress).dequeueCommand();
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        String deviceMacAddress = gatt.getDevice().getAddress();
        AllBe1Connection allBe1Connection = allBe1Connections.get(deviceMacAddress);

        // RSSI is stored only on success, but dequeueCommand runs either way.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            allBe1Connection.setRssi(rssi);
        }

        allBe1Connection.dequeueCommand();
    }

    /**
     * Counts connected devices, plus those still connecting when the flag is true; one connected
     * and one in progress gives 1 for false and 2 for true.
     */
    public int getConnectedConnectionCount(boolean includeConnectionInProgress) {
        int count = 0;
        for (AllBe1Connection connection : allBe1Connections.values()) {
            if (connection.isConnected() ||
                        (connection.isConnectionInProgress() &&
                        includeConnectionInProgress)) {
                count++;
            }
        }

        return count;
    }

    public void addConnection(String macAddress, AllBe1Device allBe1Device) {
        // An existing entry for the same address is replaced by the new connection.
        allBe1Connections.put(macAddress, new AllBe1Connection(context, allBe1Device));
    }

    public byte[] getConnectionData(String macAddress) {
        if (allBe1Connections.containsKey(macAddress)) {
            return allBe1Connections.get(macAddress).getData();
        }

        return null;
    }

    public byte[] getConnectionPassword(String macAddress) {
        if (allBe1Connections.containsKey(macAddress)) {
            return allBe1Connections.get(macAddress).getPassword();
        }

        return null;
    }

    public boolean isConnectedWithPassword(String macAddress) {
        return allBe1Connections.containsKey(macAddress) &&
                allBe1Connections.get(macAddress).isConnectedWithPassword();
    }

    /**
     * Like the other per-address wrappers down to setClickable, an unknown address is ignored
     * without logging.
     */
    public void setConnectedWithPassword(String macAddress, boolean connectedWithPassword) {
        if (allBe1Connections.containsKey(macAddress)) {
            allBe1Connections.get(macAddress).setConnectedWithPassword(connectedWithPassword);
        }
    }

    public void readConnectionEvents(String macAddress) {
        if (allBe1Connections.containsKey(macAddress)) {
            allBe1Connections.get(macAddress).readEvents();
        }
    }

    public void resetConnectionEvents(String macAddress) {
        if (allBe1Connections.containsKey(macAddress)) {
            allBe1Connections.get(macAddress).setFunctionsAvailability(true);
        }
    }

    public void resetStepsCount(String macAddress) {
        if (allBe1Connections.containsKey(macAddress)) {
            allBe1Connections.get(macAddress).resetStepsCount();
        }
    }

    public void readDeviceInfo(String macAddress) {
        if (allBe1Connections.containsKey(macAddress)) {
            allBe1Connections.get(macAddress).readDeviceInfo();
        }
    }

    public void updateDevicePassword(String macAddress) {
        if (allBe1Connections.containsKey(macAddress)) {
            allBe1Connections.get(macAddress).updatePassword();
        }
    }

    public boolean isClickable(String macAddress) {
        if (allBe1Connections.containsKey(macAddress)) {
            return allBe1Connections.get(macAddress).getAllBe1Device().isClickable();
        }

        return false;
    }

    public void setClickable(String macAddress, boolean clickable) {
        if (allBe1Connections.containsKey(macAddress)) {
            allBe1Connections.get(macAddress).getAllBe1Device().setClickable(clickable);
        }
    }

    /**
     * Caches the system BluetoothManager and its adapter, returning false and logging when either
     * is unavailable; the manager is fetched only once, the adapter on every call.
     */
    private boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    public boolean connect(String macAddress) {
        synchronized (this) {
            // Returns false without changing anything for a missing adapter, a null address or an
            // address never added through addConnection.
            if (mBluetoothAdapter == null || macAddress == null) {
                Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }

            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);
            if (device == null) {
                Log.w(TAG, "Device not found. Unable to connect.");
                return false;
            }

            mBluetoothAdapter.cancelDiscovery();

            if (allBe1Connections.containsKey(macAddress)) {
                AllBe1Connection allBe1Connection = allBe1Connections.get(macAddress);
                // The connection's connect() reports whether it already had a GATT; listeners hear
                // onConnectionInProgress in both cases.
                boolean wasGattAlreadyAvailable = allBe1Connection.connect();

                for (OnConnectionStateChangeListener listener : onConnectionStateChangeListeners) {
                    listener.onConnectionInProgress(macAddress);
                }

                // No existing GATT to reuse: open a new one
                if (!wasGattAlreadyAvailable) {
                    // autoConnect false asks for a direct connection, and this manager becomes the
                    // GATT callback. Default functions are added only when none are list-visible,
                    // so existing ones are kept.
                    allBe1Connection.setBluetoothGatt(device.connectGatt(context, false, this));

                    if (allBe1Connection.getListVisibleFunctionsCount() == 0) {
                        allBe1Connection.addDefaultFunctions();
                    }
                }

                // Each successful call, reconnects included, arms a fresh timeout: without
                // STATE_CONNECTED within RECONNECTION_TIMEOUT the connection is closed and
                // removed.
                setReconnectionTimeout(allBe1Connection);
            } else {
                return false;
            }
            return true;
        }
    }

    public void disconnectAll() {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Iterates over a copy so disconnect() cannot change the collection being walked. The
        // entries stay, so each disconnect callback finds its connection and closes its GATT.
        for (AllBe1Connection connection : new ArrayList<>(allBe1Connections.values())) {
            disconnect(connection.getDeviceMacAddress(), true);
        }
    }

    /**
     * With initiatedDisconnect true the disconnected callback closes the connection instead of
     * reconnecting, and auto-connect is turned off; false leaves auto-connect on.
     */
    public void disconnect(String macAddress, boolean initiatedDisconnect) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (!allBe1Connections.containsKey(macAddress)) {
            Log.w(TAG, macAddress + " was not found in allBe1Connections");
            return;
        }

        AllBe1Connection allBe1Connection = allBe1Connections.get(macAddress);
        // The state before disconnect() decides below whether the connection is marked
        // disconnected here rather than only through the disconnected callback.
        boolean wasConnected = allBe1Connection.isConnected();
        // Cancels the pending connect timeout so it cannot close this connection later.
        reconnectionTimeoutHandler.removeCallbacks(allBe1Connection.getReconnectionTimeoutRunnable());
        allBe1Connection.setInitiatedDisconnect(initiatedDisconnect);
        allBe1Connection.setShouldAutoConnect(!initiatedDisconnect);
        allBe1Connection.disconnect();

        if (!wasConnected) {
            allBe1Connection.setDisconnected();
        }
    }

    /**
     * Closes each connection with removal, which also notifies onConnectionClosed and may stop the
     * foreground service, then clears the map. Looping over a copy keeps close()'s removals from
     * breaking the loop.
     */
    public void closeAll() {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        for (AllBe1Connection connection : new ArrayList<>(allBe1Connections.values())) {
            close(connection.getDeviceMacAddress(), true);
        }
        allBe1Connections.clear();
    }

    /**
     * An unknown address returns without notifying anyone. removeConnection false closes the GATT
     * but keeps the entry, so the device stays listed.
     */
    public void close(String macAddress, boolean removeConnection) {
        if (!allBe1Connections.containsKey(macAddress)) {
            return;
        }

        AllBe1Connection allBe1Connection = allBe1Connections.get(macAddress);
        allBe1Connection.close();

        if (removeConnection) {
            allBe1Connections.remove(macAddress);
        }

        // In-progress connections count too, so the service leaves the foreground only when
        // nothing is connected or connecting.
        if (getConnectedConnectionCount(true) == 0) {
            allBe1NotificationManager.stopServiceForeground((Service) context);
        }

        for (OnConnectionStateChangeListener listener : onConnectionStateChangeListeners) {
            listener.onConnectionClosed(macAddress);
        }
    }

    /**
     * Reached from the disconnected callback only when the disconnect was not app-initiated.
     * connect() re-arms the timeout, so a device that does not come back within
     * RECONNECTION_TIMEOUT is closed and removed.
     */
    private void reconnect(String macAddress) {
        Log.d(TAG, String.format("Reconnecting %s", macAddress));
        AllBe1Connection allBe1Connection = allBe1Connections.get(macAddress);

        allBe1Connection.setReconnecting();
        if (!allBe1Connection.isInitiatedDisconnect()) {
            connect(macAddress);
        }

        // In effect, setting initiatedDisconnect to true will prevent future automatic reconnections
        allBe1Connection.setInitiatedDisconnect(false);
    }

    private void setReconnectionTimeout(final AllBe1Connection allBe1Connection) {
        // The runnable is stored on the connection so onConnectionStateChange and disconnect can
        // cancel it with removeCallbacks.
        allBe1Connection.setReconnectionTimeoutRunnable(new Runnable() {
           @Override
           public void run() {
               // Runs on the main looper after the delay; a connection that became connected
               // meanwhile is left alone, and any other is closed and removed.
               if (allBe1Connection != null && !allBe1Connection.isConnected()) {
                   Log.d(TAG, String.format("Reconnection timeout reached for %s! Closing connection...", allBe1Connection.getDeviceMacAddress()));
                   close(allBe1Connection.getDeviceMacAddress(), true);
               }
           }
        });

        reconnectionTimeoutHandler.postDelayed(allBe1Connection.getReconnectionTimeoutRunnable(), RECONNECTION_TIMEOUT);
    }

    public int getConnectionsCount() {
        return allBe1Connections.size();
    }

    /**
     * Removes entries that are neither connected nor connecting, without calling close() or
     * notifying listeners; looping over a copy allows the removal.
     */
    public void clearDisconnectedDevices() {
        for (AllBe1Connection allBe1Connection : new ArrayList<>(allBe1Connections.values())) {
            if (!allBe1Connection.isConnected() && !allBe1Connection.isConnectionInProgress()) {
                allBe1Connections.remove(allBe1Connection.getDeviceMacAddress());
            }
        }
    }

    public void updateLocation(Location location) {
        // The fix is kept even when no device is connected, so onServicesDiscovered can apply it
        // later.
        lastKnownLocation = location;
        for (AllBe1Connection connection : allBe1Connections.values()) {
            // Only connected devices are where the phone is; the others keep where they were seen.
            if (!connection.isConnected()) continue;
            connection.updateLocation(lastKnownLocation);
            connection.saveDevice(((Service) context).getApplication());
        }
    }

    public Set<String> getAllMacAddresses() {
        // Returns the live key set; removing from it also removes connections from the map.
        return allBe1Connections.keySet();
    }

    @Override
    public void onServiceCreated() {
        // Forwards the service's creation to every connection in the map.
        for (AllBe1Connection allBe1Connection : allBe1Connections.values()) {
            allBe1Connection.onServiceCreated();
        }
    }

    @Override
    public void onServiceDestroyed() {
        // Connections are told before the destroyed listeners.
        for (AllBe1Connection allBe1Connection : allBe1Connections.values()) {
            allBe1Connection.onServiceDestroyed();
        }

        for(OnServiceDestroyedListener listener : onServiceDestroyedListeners) {
            listener.onServiceDestroyed();
        }
    }

    /**
     * onConnectionInProgress comes from connect(), onConnectionClosed from close(), and
     * onConnectionStateChange from each GATT state callback.
     */
    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
        void onConnectionClosed(String macAddress);
        void onConnectionInProgress(String macAddress);
    }

    /**
     * Called from onCharacteristicRead once the UUID_MAG_PERI read succeeds, not from
     * onServicesDiscovered, and with that read's status.
     */
    public interface OnServicesDiscoveredListener {
        void onServicesDiscovered(BluetoothGatt gatt, int status);
    }

    public interface OnCharacteristicReadListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    public interface OnCharacteristicChangedListener {
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public interface OnServiceDestroyedListener {
        void onServiceDestroyed();
    }
}
