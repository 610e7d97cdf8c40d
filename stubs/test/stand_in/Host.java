package stand_in;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import il.co.dortaro.allbe1.BluetoothLeService;

/**
 * Stands in for the parts of the Android host that Robolectric leaves out: the phone's Bluetooth
 * switched on, the system features of a phone that runs the app (Bluetooth LE, a camera), runtime
 * permissions granted as a user would, location on, the app's own services
 * created when a screen binds or starts them (bindService, startService → onStartCommand), and the
 * manifest's content providers started (Picasso's). Called from a test's @Before.
 */
public final class Host {

    /** The dangerous permissions the manifest asks for, granted as a user would. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /**
     * Everything a phone has ready before the app runs: Bluetooth LE and a camera declared (the
     * manifest requires the one, the multi button's photo action the other), Bluetooth and
     * location on, permissions granted, providers started, BluetoothLeService created and bindable.
     *
     * @return the app's service
     */
    public static BluetoothLeService start() {
        shadowOf(application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        setBluetoothEnabled(true);
        setLocationEnabled(true);
        grantPermissions();
        startProviders();
        return startService();
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) application().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Switches the phone's Bluetooth and tells the app (ACTION_STATE_CHANGED) as the phone does. */
    public static void setBluetoothEnabled(boolean on) {
        BluetoothAdapter adapter = adapter();
        int previous = adapter.getState();
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setState(state);
        if (previous != state) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
            intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
            application().sendBroadcast(intent);
        }
    }

    /** The phone's location switch, with the GPS and network providers. */
    public static void setLocationEnabled(boolean on) {
        LocationManager locationManager = (LocationManager) application().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** The phone is here now: listeners of the GPS provider hear it, and it is the last known one. */
    public static void setPhoneLocation(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) application().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    public static void grantPermissions() {
        shadowOf(application()).grantPermissions(PERMISSIONS);
    }

    /** Starts every content provider of the manifest, as the process start does. */
    public static void startProviders() {
        try {
            PackageInfo info = application().getPackageManager().getPackageInfo(application().getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) {
                return;
            }
            for (ProviderInfo provider : info.providers) {
                for (String authority : provider.authority.split(";")) {
                    ContentProviderClient client = application().getContentResolver().acquireContentProviderClient(authority);
                    if (client != null) {
                        client.close();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates BluetoothLeService (onCreate) and hands its binder to every later bindService for it.
     */
    public static BluetoothLeService startService() {
        services.clear();
        startId = 0;
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        ComponentName name = new ComponentName(application(), BluetoothLeService.class);
        Intent intent = new Intent().setComponent(name);
        shadowOf(application()).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        services.put(name.getClassName(), service);
        return service;
    }

    /** The app's BluetoothLeService made by startService(). */
    public static BluetoothLeService service() {
        return (BluetoothLeService) services.get(BluetoothLeService.class.getName());
    }

    /**
     * Hands every intent the app passed to startService to its service's onStartCommand, creating
     * a service of the app that does not run yet.
     */
    public static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(application()).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            Service service = services.get(className);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(className, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits until the app's Bluetooth work is done: idles the main looper, delivers started
     * services, and gives the app's GATT command thread time, until no tag has seen an exchange
     * for a while (at most 5 s).
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = -1;
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 10; i++) {
            looper.idle();
            deliverStartedServices();
            long now = AllBe1Tag.activity();
            quiet = now == last && looper.isIdle() ? quiet + 1 : 0;
            last = now;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
