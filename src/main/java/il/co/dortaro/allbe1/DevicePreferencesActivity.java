/*
 * Settings screen for one tag, stored in a preference file named by the tag's MAC. The activity
 * binds the service; once connected it registers for characteristic reads and asks for the device
 * info, and the firmware revision read back becomes a preference summary. The fragment checks each
 * password edit before it is stored. While the activity is resumed its listener on the same file
 * reacts to a stored password change by asking the service to write the password to the tag.
 * onDestroy removes the read listener and unbinds.
 */
package il.co.dortaro.allbe1;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import model.AllBe1GattServices;
import model.AllBe1ServiceConnection;
import model.ConnectionManager;

/**
 * Settings of one tag (R.xml.device_prefs), kept in the preference file named by its MAC, which
 * the caller passes under "device_mac" with its name under "device_name". A new password, or
 * turning it on or off, is written to the tag; the tag's firmware revision is read and shown.
 */
public class DevicePreferencesActivity extends AppCompatActivity implements AllBe1ServiceConnection.OnServiceConnectedListener,
        ConnectionManager.OnCharacteristicReadListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The keys of the two password preferences; findPreference and the change checks both look
     * them up by these names.
     */
    private static final String ENABLE_PASSWORD = "enable_password";
    private static final String DEVICE_PASSWORD = "device_password";

    private String deviceMac;
    private AllBe1ServiceConnection serviceConnection;
    private DevicePreferencesFragment preferencesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_preferences);
        // The MAC also names the preference file; the fragment reads the same extra itself.
        deviceMac = getIntent().getStringExtra("device_mac");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("device_name"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferencesFragment = new DevicePreferencesFragment();
        // PreferenceFragment is a platform fragment, so it goes through getFragmentManager rather
        // than the support manager.
        getFragmentManager().beginTransaction().replace(R.id.preferencesContent, preferencesFragment).commit();

        serviceConnection = new AllBe1ServiceConnection(this);
        serviceConnection.bind();
    }

    @Override
    public void onServiceConnected() {
        serviceConnection.getService().addOnCharacteristicReadListener(this);
        // The result arrives later through onCharacteristicRead.
        serviceConnection.getService().readDeviceInfo(deviceMac);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Reads for every connection reach this listener, so only a successful firmware read from
        // this tag is used.
        if (status == BluetoothGatt.GATT_SUCCESS && AllBe1GattServices.UUID_FIRMWARE_REV.equals(characteristic.getUuid())
                && deviceMac.equals(gatt.getDevice().getAddress())) {
            final String firmwareRevision = characteristic.getStringValue(0);
            // The read callback can come off the main thread, so the summary is set on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    preferencesFragment.findPreference("firmware_revision").setSummary(firmwareRevision);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on the same MAC-named file that the fragment writes, so stored edits reach
        // onSharedPreferenceChanged.
        getSharedPreferences(deviceMac, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSharedPreferences(deviceMac, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Runs once the new value is stored, where the tag's connection reads it.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key are not sent to the tag.
        if (ENABLE_PASSWORD.equals(key) || DEVICE_PASSWORD.equals(key)) {
            serviceConnection.getService().updateDevicePassword(deviceMac);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getService is null if the service never connected, and then no listener was added.
        if (serviceConnection.getService() != null) {
            serviceConnection.getService().removeOnCharacteristicReadListener(this);
        }
        serviceConnection.unbind();
    }

    public static class DevicePreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set before addPreferencesFromResource so the preferences load from and save to the
            // tag's own file instead of the default one.
            getPreferenceManager().setSharedPreferencesName(getActivity().getIntent().getStringExtra("device_mac"));
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
            addPreferencesFromResource(R.xml.device_prefs);
            findPreference(ENABLE_PASSWORD).setOnPreferenceChangeListener(this);
            findPreference(DEVICE_PASSWORD).setOnPreferenceChangeListener(this);
        }

        /**
         * A password is 6 digits (the tag keeps 6), and it can be turned on only once one is
         * stored. Otherwise the error is shown and the old value is kept.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // When the switch changes, the stored password is checked instead; with no stored
            // password the default "" fails the six-digit test.
            String password = DEVICE_PASSWORD.equals(preference.getKey()) ? (String) newValue
                    : getPreferenceManager().getSharedPreferences().getString(DEVICE_PASSWORD, "");
            boolean turningOff = ENABLE_PASSWORD.equals(preference.getKey()) && !(Boolean) newValue;
            // Examples: "123456" as a new password passes; "12345" fails; turning the switch on
            // with "12345" stored fails; turning it off always passes.
            if (!turningOff && !password.matches("[0-9]{6}")) {
                Toast.makeText(getActivity(), R.string.device_prefs_password_error, Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }
}
