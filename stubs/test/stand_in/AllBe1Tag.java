package stand_in;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import model.AllBe1GattServices;

/**
 * Stands in for the AllBe1 tag itself: a Bluetooth LE device with a PIR sensor, movement, UV,
 * temperature, a button and a battery, as the app's BLE code speaks to it. It plays the device on
 * top of Robolectric's Bluetooth shadows: it advertises its name to LE scans, answers the app's
 * connectGatt with its GATT services (magnetometer DATA / CONF / PERI, connection control
 * CON_CONF, device information FIRMWARE_REV), keeps its 20 data bytes and 20 configuration bytes,
 * acts on what the app writes (configuration, new password, step and event resets), pushes data
 * notifications on demand, has a settable signal strength and can lose the link.
 *
 * Connection state changes reach the app on the main looper (idle it), as a phone delivers them
 * apart from the call that asked for them; reads, writes and notifications are answered at once on
 * the calling thread.
 */
public class AllBe1Tag {

    /** One value the app wrote: a characteristic's or a descriptor's UUID and the bytes. */
    public static class Write {
        public final UUID uuid;
        public final byte[] value;

        Write(UUID uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }

        @Override
        public String toString() {
            return uuid + " " + Arrays.toString(value);
        }
    }

    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString(AllBe1GattServices.CLIENT_CHARACTERISTIC_CONFIG);

    /** Counts every GATT exchange of every tag; Host.settle() waits until it stops moving. */
    private static final AtomicLong activity = new AtomicLong();

    private final String mac;
    private final String name;
    private final byte[] data = new byte[20];
    private final byte[] config = new byte[20];
    private String firmwareRevision = "1.0";
    private volatile int rssi = -50;

    private final List<Write> writes = new CopyOnWriteArrayList<>();
    private final List<UUID> reads = new CopyOnWriteArrayList<>();
    private volatile byte[] connectionParameters;
    private volatile boolean measuring;
    private volatile boolean notificationsEnabled;

    private volatile boolean advertising;
    private volatile boolean inRange = true;
    private ScanResult scanResult;

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback appCallback;
    private volatile BluetoothGattCharacteristic dataCharacteristic;
    /** The link is up (the app was told it is connected). */
    private volatile boolean linked;
    /** The app asked for a link that the tag has not answered yet. */
    private volatile boolean pending;
    /** The state change the tag itself is announcing through the shadow, -1 for none. */
    private volatile int ownEvent = -1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AllBe1Tag(String mac) {
        this(mac, "AllBe1", null);
    }

    public AllBe1Tag(String mac, String name) {
        this(mac, name, null);
    }

    /**
     * @param password six digits, or null for none (config bytes 8-13 all 0)
     */
    public AllBe1Tag(String mac, String name, String password) {
        this.mac = mac;
        this.name = name;
        data[7] = 20;   // temperature, raw °C
        data[9] = 100;  // battery %
        if (password != null) {
            for (int i = 0; i < 6; i++) {
                config[8 + i] = (byte) (password.charAt(i) - '0');
            }
        }
        BluetoothDevice device = getDevice();
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public static long activity() {
        return activity.get();
    }

    public String getMacAddress() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getDevice() {
        return adapter().getRemoteDevice(mac);
    }

    // ---- advertising

    /**
     * Starts advertising: the next startScan delivers this tag, and scans already running get it
     * now (also legacy startLeScan callbacks).
     */
    public void advertise() {
        advertising = true;
        refreshScanResult();
    }

    public void stopAdvertising() {
        advertising = false;
        refreshScanResult();
    }

    /**
     * Out of range the tag is neither seen in scans nor answers connection requests, and a link it
     * has is lost. Back in range it advertises again (if it did) and answers a connection the app
     * is still waiting for.
     */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            dropLink();
        } else if (pending) {
            answerConnection();
        }
        refreshScanResult();
    }

    /** Signal strength, in scan results and in the app's readRemoteRssi. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        BluetoothGatt g = gatt;
        if (g != null) {
            shadowOf(g).setRssi(rssi);
        }
        refreshScanResult();
    }

    public int getRssi() {
        return rssi;
    }

    private synchronized void refreshScanResult() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        Set<ScanResult> results = ReflectionHelpers.getField(shadowScanner, "scanResults");
        if (scanResult != null) {
            results.remove(scanResult);
            scanResult = null;
        }
        if (!advertising || !inRange) {
            return;
        }
        byte[] advertisement = advertisement();
        scanResult = new ScanResult(getDevice(), ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
        shadowScanner.addScanResult(scanResult);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), scanResult)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(getDevice(), rssi, advertisement);
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags (LE general discoverable, no BR/EDR) and the complete local name (AD type 0x09). */
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[3 + 2 + nameBytes.length];
        bytes[0] = 2;
        bytes[1] = 0x01;
        bytes[2] = 0x06;
        bytes[3] = (byte) (nameBytes.length + 1);
        bytes[4] = 0x09;
        System.arraycopy(nameBytes, 0, bytes, 5, nameBytes.length);
        return bytes;
    }

    // ---- the link

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Forwarder(appCallback));
        shadowGatt.setRssi(rssi);

        BluetoothGattService magnetometer = new BluetoothGattService(AllBe1GattServices.UUID_MAG_SERV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic dataChar = new BluetoothGattCharacteristic(AllBe1GattServices.UUID_MAG_DATA,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        dataChar.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        magnetometer.addCharacteristic(dataChar);
        magnetometer.addCharacteristic(new BluetoothGattCharacteristic(AllBe1GattServices.UUID_MAG_CONF,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        magnetometer.addCharacteristic(new BluetoothGattCharacteristic(AllBe1GattServices.UUID_MAG_PERI,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));

        BluetoothGattService connectionControl = new BluetoothGattService(AllBe1GattServices.UUID_CON_SERV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        connectionControl.addCharacteristic(new BluetoothGattCharacteristic(AllBe1GattServices.UUID_CON_CONF,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        BluetoothGattService deviceInformation = new BluetoothGattService(AllBe1GattServices.UUID_DEVINFO_SERV, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        deviceInformation.addCharacteristic(new BluetoothGattCharacteristic(AllBe1GattServices.UUID_FIRMWARE_REV,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));

        for (BluetoothGattService service : new BluetoothGattService[]{magnetometer, connectionControl, deviceInformation}) {
            // The shadow answers a read only while the value is not null; each read then gets the
            // tag's current bytes in the forwarder.
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    c.setValue(currentValue(c.getUuid()));
                }
            }
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.allowCharacteristicNotification(dataChar);

        dataCharacteristic = dataChar;
        gatt = newGatt;
        linked = false;
        pending = true;
        if (inRange) {
            answerConnection();
        }
    }

    /** Announces the link on the main looper, if the app still waits for it then. */
    private void answerConnection() {
        final BluetoothGatt g = gatt;
        mainHandler.post(() -> {
            if (g != gatt || !pending || !inRange || shadowOf(g).isClosed()) {
                return;
            }
            pending = false;
            linked = true;
            ownEvent = BluetoothProfile.STATE_CONNECTED;
            shadowOf(g).notifyConnection(mac);
            ownEvent = -1;
        });
    }

    /** The link is lost (the tag went away or broke it); the app hears it on the main looper. */
    public void dropLink() {
        final BluetoothGatt g = gatt;
        if (g == null || !linked) {
            return;
        }
        linked = false;
        sessionEnded();
        mainHandler.post(() -> {
            if (shadowOf(g).isClosed()) {
                return;
            }
            ownEvent = BluetoothProfile.STATE_DISCONNECTED;
            shadowOf(g).notifyDisconnection(mac);
            if (ownEvent != -1) {
                // The app's own disconnect() came first: the shadow had nothing left to tell.
                ownEvent = -1;
                appCallback.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** The link is up. */
    public boolean isConnected() {
        return linked;
    }

    /** The latest GATT the app opened to this tag, or null. */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    private void sessionEnded() {
        notificationsEnabled = false;
        measuring = false;
    }

    // ---- bytes

    public synchronized byte[] getData() {
        return data.clone();
    }

    public synchronized byte[] getConfig() {
        return config.clone();
    }

    /** The password digits (config bytes 8-13), all 0 when none is set. */
    public synchronized byte[] getPassword() {
        return Arrays.copyOfRange(config, 8, 14);
    }

    /** Sets one data byte and pushes a notification with the data bytes. */
    public boolean setData(int index, int value) {
        synchronized (this) {
            data[index] = (byte) value;
        }
        return notifyData();
    }

    /** Sets one configuration byte, as the tag's own state (what PERI reads return). */
    public synchronized void setConfig(int index, int value) {
        config[index] = (byte) value;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    /**
     * Pushes a DATA notification with the current data bytes to the app, when the link is up, the
     * app enabled notifications and started measuring.
     *
     * @return whether it was sent
     */
    public boolean notifyData() {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = dataCharacteristic;
        if (g == null || !linked || !notificationsEnabled || !measuring) {
            return false;
        }
        activity.incrementAndGet();
        byte[] value = getData();
        c.setValue(value);
        appCallback.onCharacteristicChanged(g, c, value);
        activity.incrementAndGet();
        return true;
    }

    private byte[] currentValue(UUID uuid) {
        if (AllBe1GattServices.UUID_MAG_DATA.equals(uuid)) {
            return getData();
        } else if (AllBe1GattServices.UUID_MAG_PERI.equals(uuid)) {
            return getConfig();
        } else if (AllBe1GattServices.UUID_FIRMWARE_REV.equals(uuid)) {
            return firmwareRevision.getBytes(StandardCharsets.UTF_8);
        }
        return new byte[0];
    }

    // ---- what the app did

    /** Every characteristic and descriptor write, in order (descriptor writes under 0x2902). */
    public List<Write> getWrites() {
        return new ArrayList<>(writes);
    }

    /** The bytes last written to this characteristic or descriptor UUID, or null. */
    public byte[] getLastWrite(UUID uuid) {
        for (int i = writes.size() - 1; i >= 0; i--) {
            if (writes.get(i).uuid.equals(uuid)) {
                return writes.get(i).value.clone();
            }
        }
        return null;
    }

    /** The characteristics the app read, in order. */
    public List<UUID> getReads() {
        return new ArrayList<>(reads);
    }

    public void clearLog() {
        writes.clear();
        reads.clear();
    }

    /** The 8 bytes last written to CON_CONF, or null. */
    public byte[] getConnectionParameters() {
        return connectionParameters == null ? null : connectionParameters.clone();
    }

    /** CONF was last written {1} in this link. */
    public boolean isMeasuring() {
        return measuring;
    }

    /** DATA's 0x2902 descriptor was last written as a notification enable in this link. */
    public boolean isNotificationEnabled() {
        return notificationsEnabled;
    }

    private void onCharacteristicWritten(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue().clone();
        writes.add(new Write(c.getUuid(), value));
        if (AllBe1GattServices.UUID_MAG_CONF.equals(c.getUuid())) {
            measuring = value.length > 0 && value[0] == 1;
        } else if (AllBe1GattServices.UUID_CON_CONF.equals(c.getUuid())) {
            connectionParameters = value;
        }
    }

    private void onDescriptorWritten(BluetoothGattDescriptor d) {
        byte[] value = d.getValue().clone();
        writes.add(new Write(d.getUuid(), value));
        if (value.length == 2) {
            notificationsEnabled = (value[0] & 1) != 0;
        } else if (value.length == 20) {
            configure(value);
        }
    }

    /** The 20 configuration bytes: kept, with bytes 6, 7 and 14 acted on as commands. */
    private synchronized void configure(byte[] value) {
        byte fitness = config[6];
        byte[] password = Arrays.copyOfRange(config, 8, 14);
        System.arraycopy(value, 0, config, 0, 20);
        if (value[14] != 1) {
            System.arraycopy(password, 0, config, 8, 6);
        }
        config[14] = 0;
        if (value[6] == 2) {
            data[10] = 0;
            data[11] = 0;
            config[6] = fitness;
        }
        if (value[7] == 1) {
            data[1] = 0;
            data[2] = 0;
            data[4] = 0;
            data[5] = 0;
        }
        config[7] = 0;
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Put in front of the app's callback: answers reads with the tag's bytes, acts on writes, and
     * hands connection state changes the shadow fires by itself to the app as a phone would.
     */
    private class Forwarder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Forwarder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            activity.incrementAndGet();
            if (newState == ownEvent) {
                ownEvent = -1;
                app.onConnectionStateChange(g, status, newState);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The app's gatt.connect(): the shadow says connected at once; the tag answers
                // later, if it is in range.
                ReflectionHelpers.setField(shadowOf(g), "isConnected", linked && g == gatt);
                if (!linked && g == gatt) {
                    pending = true;
                    if (inRange) {
                        answerConnection();
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && linked && g == gatt) {
                // The app's gatt.disconnect() on a live link.
                linked = false;
                sessionEnded();
                mainHandler.post(() -> {
                    if (!shadowOf(g).isClosed()) {
                        app.onConnectionStateChange(g, status, newState);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            activity.incrementAndGet();
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            activity.incrementAndGet();
            reads.add(c.getUuid());
            byte[] current = currentValue(c.getUuid());
            c.setValue(current);
            app.onCharacteristicRead(g, c, current, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            activity.incrementAndGet();
            onCharacteristicWritten(c);
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            activity.incrementAndGet();
            onDescriptorWritten(d);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            activity.incrementAndGet();
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            activity.incrementAndGet();
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
