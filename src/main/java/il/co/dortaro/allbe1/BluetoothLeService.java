/*
 * Each screen binds and gets the service through LocalBinder, then calls methods that mostly hand
 * straight on to the ConnectionManager created in onCreate. onStartCommand accepts two actions:
 * one puts the service in the foreground through AllBe1NotificationManager, the other closes all
 * device connections. Location runs alongside: once fine location is granted, the last known fix
 * and then every new fix from the GPS and network providers go to
 * connectionManager.updateLocation. If the permission is missing at creation, connect() tries the
 * subscription again. onDestroy removes the location listener before telling the manager the
 * service is going away.
 */
package il.co.dortaro.allbe1;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Set;

import model.AllBe1Device;
import model.AllBe1NotificationManager;
import model.ConnectionManager;
import model.Function;

/**
 * Bound by every screen. Owns the ConnectionManager that holds every device connection, and hands
 * it the phone's location so a device that goes away keeps the place it was last seen.
 */
public class BluetoothLeService extends Service implements LocationListener {
    /**
     * 60 * 1000 = 60000 ms, the shortest time between fixes asked of each provider; the distance
     * limit passed with it is 0.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 60 * 1000;

    /**
     * One binder for every client, so all screens share this instance and its ConnectionManager.
     */
    private final IBinder binder = new LocalBinder();
    private ConnectionManager connectionManager;
    private LocationManager locationManager;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager must exist before requestLocationUpdates, which hands it the last known
        // fixes at once.
        connectionManager = new ConnectionManager(this);
        connectionManager.onServiceCreated();
        requestLocationUpdates();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with another action, or null, change nothing.
        if (intent != null && ConnectionManager.START_SERVICE_FOREGROUND.equals(intent.getAction())) {
            AllBe1NotificationManager.getInstance().startServiceForeground(this);
        } else if (intent != null && ConnectionManager.CLOSE_ALL_GATT_DEVICES.equals(intent.getAction())) {
            connectionManager.closeAll();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null when the permission was never granted, since requestLocationUpdates then returns
        // before creating it.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        connectionManager.onServiceDestroyed();
        super.onDestroy();
    }

    private void requestLocationUpdates() {
        // Returning here leaves locationManager null, which connect() uses as the sign to try
        // again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers feed the same listener; each fix is handed on in the order it arrives.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // getAllProviders lists a provider whether or not it is enabled, so this only skips
            // providers the phone lacks.
            if (locationManager.getAllProviders().contains(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    connectionManager.updateLocation(location);
                }
                // Callbacks run on the main looper, so onLocationChanged calls the manager on the
                // main thread.
                locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_INTERVAL, 0, this, Looper.getMainLooper());
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        connectionManager.updateLocation(location);
    }

    /**
     * Provider status and enable or disable changes need no action; fixes come only through
     * onLocationChanged.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The add and remove methods below register listeners on the manager; a screen removes its own
     * when it is done.
     */
    public void addOnConnectionStateChangeListener(ConnectionManager.OnConnectionStateChangeListener listener) {
        connectionManager.addOnConnectionStateChangeListener(listener);
    }

    public void removeOnConnectionStateChangeListener(ConnectionManager.OnConnectionStateChangeListener listener) {
        connectionManager.removeOnConnectionStateChangeListener(listener);
    }

    public void addOnServicesDiscoveredListener(ConnectionManager.OnServicesDiscoveredListener listener) {
        connectionManager.addOnServicesDiscoveredListener(listener);
    }

    public void removeOnServicesDiscoveredListener(ConnectionManager.OnServicesDiscoveredListener listener) {
        connectionManager.removeOnServicesDiscoveredListener(listener);
    }

    public void addOnCharacteristicReadListener(ConnectionManager.OnCharacteristicReadListener listener) {
        connectionManager.addOnCharacteristicReadListener(listener);
    }

    public void removeOnCharacteristicReadListener(ConnectionManager.OnCharacteristicReadListener listener) {
        connectionManager.removeOnCharacteristicReadListener(listener);
    }

    public void addOnCharacteristicChangedListener(ConnectionManager.OnCharacteristicChangedListener listener) {
        connectionManager.addOnCharacteristicChangedListener(listener);
    }

    public void removeOnCharacteristicChangedListener(ConnectionManager.OnCharacteristicChangedListener listener) {
        connectionManager.removeOnCharacteristicChangedListener(listener);
    }

    public void addOnServiceDestroyedListener(ConnectionManager.OnServiceDestroyedListener listener) {
        connectionManager.addOnServiceDestroyedListener(listener);
    }

    public void removeOnServiceDestroyedListener(ConnectionManager.OnServiceDestroyedListener listener) {
        connectionManager.removeOnServiceDestroyedListener(listener);
    }

    /**
     * While the permission is still denied, requestLocationUpdates returns at once and the
     * connection goes ahead without location.
     */
    public boolean connect(String macAddress) {
        // The location permission may have been granted only after the service was created.
        if (locationManager == null) {
            requestLocationUpdates();
        }
        return connectionManager.connect(macAddress);
    }

    public void disconnect(String macAddress, boolean initiatedDisconnect) {
        connectionManager.disconnect(macAddress, initiatedDisconnect);
    }

    public void clearDisconnectedDevices() {
        connectionManager.clearDisconnectedDevices();
    }

    public int getConnectionCount() {
        return connectionManager.getConnectionsCount();
    }

    /**
     * @return null past the last connection.
     */
    public AllBe1Device getAllBe1DeviceAt(int position) {
        // Positions follow the iteration order of the MAC set, copied on each call; with 3
        // connections, positions 0 to 2 give devices and 3 gives null.
        ArrayList<String> macAddresses = new ArrayList<>(connectionManager.getAllMacAddresses());
        return position < macAddresses.size() ? getAllBe1Device(macAddresses.get(position)) : null;
    }

    public AllBe1Device getAllBe1Device(String macAddress) {
        // Returns null for a MAC that has no connection.
        return connectionManager.getAllBe1Connections().containsKey(macAddress) ?
                connectionManager.getAllBe1Connections().get(macAddress).getAllBe1Device() : null;
    }

    public void addConnection(String macAddress, AllBe1Device allBe1Device) {
        connectionManager.addConnection(macAddress, allBe1Device);
    }

    public void setClickable(String macAddress, boolean clickable) {
        connectionManager.setClickable(macAddress, clickable);
    }

    public Set<String> getAllMacAddresses() {
        return connectionManager.getAllMacAddresses();
    }

    public ArrayList<Function> getFunctions(String macAddress) {
        return connectionManager.getFunctions(macAddress);
    }

    public int getListVisibleFunctionsCount(String macAddress) {
        return connectionManager.getListVisibleFunctionsCount(macAddress);
    }

    public void readConnectionEvents(String macAddress) {
        connectionManager.readConnectionEvents(macAddress);
    }

    public void resetConnectionEvents(String macAddress) {
        connectionManager.resetConnectionEvents(macAddress);
    }

    public byte[] getConnectionData(String macAddress) {
        return connectionManager.getConnectionData(macAddress);
    }

    public byte[] getConnectionPassword(String macAddress) {
        return connectionManager.getConnectionPassword(macAddress);
    }

    public boolean isConnectedWithPassword(String macAddress) {
        return connectionManager.isConnectedWithPassword(macAddress);
    }

    public void setConnectedWithPassword(String macAddress, boolean connectedWithPassword) {
        connectionManager.setConnectedWithPassword(macAddress, connectedWithPassword);
    }

    public void resetStepsCount(String macAddress) {
        connectionManager.resetStepsCount(macAddress);
    }

    public void readDeviceInfo(String macAddress) {
        connectionManager.readDeviceInfo(macAddress);
    }

    public void updateDevicePassword(String macAddress) {
        connectionManager.updateDevicePassword(macAddress);
    }
}
