package il.co.dortaro.allbe1;

import adapter.BluetoothDeviceListAdapter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.transition.Fade;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import mbanje.kurt.fabbutton.FabButton;

import model.AllBe1Device;
import model.AllBe1ServiceConnection;
import model.ConnectionManager;

import util.CustomLinearLayoutManager;
import util.Dialogs;
import util.RecyclerViewEmptySupport;
import util.SpacesItemDecoration;

/**
 * Main Activity. This activity handles some main tasks:
 * Initializes Bluetooth support/service on the device if exists.
 * Displays all scanned devices in range.
 * Inflates history devices list if wanted feature by user.
 * Launch different activities for a device connected and for location tasks.
 */

public class MainActivity extends AppCompatActivity implements BluetoothDeviceListAdapter.OnBluetoothDeviceRowClickListener,
        AllBe1ServiceConnection.OnServiceConnectedListener, PopupMenu.OnMenuItemClickListener,
        ConnectionManager.OnConnectionStateChangeListener,ConnectionManager.OnServicesDiscoveredListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final long SCAN_PERIOD = 5000;
    public static final int ACCESS_COARSE_LOCATION_REQ = 0;
    public static final int ACCESS_FINE_LOCATION_REQ = 1;
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_CONN_GATT = 2;

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler;
    private ScanCallback mScanCallback;
    private FabButton searchBluetoothDevices;
    private RecyclerViewEmptySupport devicesFoundListView;
    private BluetoothDeviceListAdapter devicesFoundListAdapter;

    private TextView instructionsText;
    private boolean startDiscoveryAfterInitialization;
    private AllBe1ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Fade());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //setup the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //get a reference to the bluetooth service connection
        serviceConnection = new AllBe1ServiceConnection(this);
        // Initializes a Bluetooth adapter / BLE
        initializeBluetooth();
        if (isFinishing()) {
            return;
        }
        //Setup some default preferences
        PreferenceManager.setDefaultValues(this, R.xml.multi_button_prefs, false);
        PreferenceManager.setDefaultValues(this, R.xml.out_of_range_prefs, false);
        PreferenceManager.setDefaultValues(this, R.xml.uv_prefs, false);
        PreferenceManager.setDefaultValues(this, R.xml.thermometer_prefs, false);
        PreferenceManager.setDefaultValues(this, R.xml.movement_prefs, false);
        PreferenceManager.setDefaultValues(this, R.xml.fitness_perfs, false);
        PreferenceManager.setDefaultValues(this, R.xml.pir_prefs, false);
        PreferenceManager.setDefaultValues(this, R.xml.device_prefs, false);
        PreferenceManager.setDefaultValues(this, R.xml.lock_prefs, false);

        mHandler = new Handler();
        // Implement the scan callback that getting the results from the scanner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback =
                    new ScanCallback() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public void onScanResult(int callbackType, ScanResult result) {
                            final BluetoothDevice device = result.getDevice();
                            String deviceName = device.getName();
                            //Only devices advertising the "AllBe1" name are listed
                            if (deviceName != null && deviceName.toLowerCase().equals("allbe1")) {
                                //We need to make sure add() is running in the Ui Thread
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        devicesFoundListAdapter.add(device);

                                    }
                                });
                            }
                        }
                    };
        }
        //We need to register the devices found RecyclerView with Empty View
        devicesFoundListView = findViewById(android.R.id.list);
        devicesFoundListView.addItemDecoration(new SpacesItemDecoration((int) getResources().getDimension(R.dimen.recycler_view_space_size)));
        devicesFoundListView.setLayoutManager(new CustomLinearLayoutManager(this));
        devicesFoundListAdapter = new BluetoothDeviceListAdapter(this, serviceConnection);
        devicesFoundListView.setAdapter(devicesFoundListAdapter);
        devicesFoundListAdapter.setOnBluetoothDeviceRowClickListener(this);
        //The search button toggles scanning
        searchBluetoothDevices = findViewById(R.id.searchBluetoothDevices);
        searchBluetoothDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(!mScanning);
            }
        });

        instructionsText = findViewById(R.id.instructionText);
        instructionsText.setText(getString(R.string.click_to_start));

        CheckBox showHistory = findViewById(R.id.showHistory);
        showHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                devicesFoundListAdapter.setShowDeviceHistory(isChecked);
            }
        });
        //bind to the service
        serviceConnection.bind();
        //check if user allowed location permission, if not prepare the permission dialog
        checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION_REQ);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_about) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.about));
            try {
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                String applicationVersion = String.format(getString(R.string.application_version), version);
                View v = getLayoutInflater().inflate(R.layout.dialog_about, null);
                TextView versionText = v.findViewById(R.id.version);
                versionText.setText(applicationVersion);

                Button eula = v.findViewById(R.id.eula);
                eula.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialogs.EULADialog(MainActivity.this,true);

                    }
                });
                Button help = v.findViewById(R.id.help);
                help.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialogs.GeneralHelpDialog(MainActivity.this,R.raw.general_help);

                    }
                });

                builder.setView(v).setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }else if(id == R.id.action_language){
            final PopupMenu menu = new PopupMenu(this,findViewById(item.getItemId()));
            menu.setOnMenuItemClickListener(this);
            menu.inflate(R.menu.menu_languages);
            menu.show();
            String defLocale = AllBe1Application.getsDefSystemLanguage();
            for(int i=0;i<menu.getMenu().size();i++){
                MenuItem language = menu.getMenu().getItem(i);
                if(defLocale.equals(language.getTitleCondensed())){
                   language.setChecked(true);
                }else {
                    language.setChecked(false);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onServiceConnected() {
        serviceConnection.getService().addOnConnectionStateChangeListener(this);
        serviceConnection.getService().addOnServicesDiscoveredListener(this);
        if(devicesFoundListAdapter != null){
            devicesFoundListAdapter.notifyDataSetChanged();
        }
        //Search almost immediately
        scanLeDevice(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Register to bluetooth state changed intent while the activity is started
        registerReceiver(mBluetoothAdapterReceiver, makeBluetoothAdapterIntentFilter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(devicesFoundListAdapter != null){
            devicesFoundListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Make sure to stop the scan if user unexpectedly pause it, because we don't
        // know when he is going to continue to MainActivity again, user must click start again
        if (mScanning){
            scanLeDevice(false);
        }
        //cancel any running discovery
        mBluetoothAdapter.cancelDiscovery();
    }
    @Override
    protected void onStop() {
        super.onStop();
        //Unregister bluetooth state changed intent
        unregisterReceiver(mBluetoothAdapterReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(serviceConnection.getService() != null){
            serviceConnection.getService().removeOnConnectionStateChangeListener(this);
            serviceConnection.getService().removeOnServicesDiscoveredListener(this);
        }
        serviceConnection.unbind();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onBluetoothDeviceRowClick(String address) {
        if(checkBluetoothEnabled()){
            if (mScanning) {
                scanLeDevice(false);
            }
            SharedPreferences devicePrefs = getSharedPreferences(address, MODE_PRIVATE);
            Intent functionsIntent = new Intent(this, FunctionsActivity.class);
            functionsIntent.putExtra("extra_device_name",devicePrefs.getString("device_name","AllBe1"));
            functionsIntent.putExtra("extra_device_address",address);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivityForResult(functionsIntent, REQUEST_CONN_GATT, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
            } else {
                startActivity(functionsIntent);
            }
        }
    }

    @Override
    public void onTrackDeviceClick(String deviceMacAddress) {
        LocationDialog(deviceMacAddress);
     }
    /**
     * Location dialog choice
     * @param deviceMacAddress MAC address of the device to locate
     */
    private void LocationDialog(final String deviceMacAddress){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.allbe1_location));
        builder.setCancelable(true);
        builder.setItems(R.array.location_options_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mScanning) {
                    scanLeDevice(false);
                }
                switch (which) {
                    case 0:
                        serviceConnection.getService().disconnect(deviceMacAddress,true);//must disconnect before leaving to track activity
                        Intent tracker = new Intent(MainActivity.this, TrackerActivity.class);
                        tracker.putExtra("device_mac_address",deviceMacAddress);
                        startActivity(tracker);
                        break;
                    case 1:
                        if(checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION_REQ)){
                            Intent lastLocation = new Intent(MainActivity.this, LastKnownLocationActivity.class);
                            lastLocation.putExtra("device_mac_address",deviceMacAddress);
                            startActivity(lastLocation);
                        }
                        break;
                }
            }
        });
        builder.create().show();
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case ACCESS_COARSE_LOCATION_REQ:
                // User returned from showing location services, which gives no result
                if (isLocationServicesEnabled()) {
                    if (startDiscoveryAfterInitialization) {
                        scanLeDevice(true);
                    }
                } else {
                    Snackbar.make(searchBluetoothDevices, getString(R.string.location_services_req_error),
                            Snackbar.LENGTH_LONG).show();
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode != Activity.RESULT_OK) {
                    searchBluetoothDevices.showProgress(false);
                    instructionsText.setText(getString(R.string.click_to_start));
                    Snackbar.make(searchBluetoothDevices, getResources().getString(R.string.turn_on_bluetooth_error),
                            Snackbar.LENGTH_LONG).show();
                    Log.e(TAG, getResources().getString(R.string.turn_on_bluetooth_error));
                } else {
                    // It is the user turning on bluetooth, just check if we need to start discovery too
                    if (startDiscoveryAfterInitialization) {
                        scanLeDevice(true);
                    }
                }
                break;
            case REQUEST_CONN_GATT:
                if (resultCode == Activity.RESULT_OK) {
                    Snackbar.make(searchBluetoothDevices, data.getStringExtra("result_msg"), Snackbar.LENGTH_LONG).show();
                    scanLeDevice(true);
                }
                break;
        }
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            serviceConnection.getService().clearDisconnectedDevices();
            if (checkBluetoothEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Check required location permission before scanning
                    if (!checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, ACCESS_COARSE_LOCATION_REQ)) {
                        startDiscoveryAfterInitialization = true;
                        return;
                    }
                    // Scanning on Android 5.0+ we use different method and callback.
                    ScanSettings.Builder scanSettings = new ScanSettings.Builder();
                    scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);//for best scanning results
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSettings.build(), mScanCallback);
                } else {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
                startDiscoveryAfterInitialization = false;
                mScanning = true;
                searchBluetoothDevices.showProgress(true);
                instructionsText.setText(getString(R.string.searching_devices));
                // Stops scanning after a pre-defined scan period.
                mHandler.postDelayed(scanRunnable, SCAN_PERIOD);
            } else {
                startDiscoveryAfterInitialization = true;
            }
        } else {
            // Make sure to be ready to restore state
            mScanning = false;
            mBluetoothAdapter.cancelDiscovery();
            mHandler.removeCallbacks(scanRunnable);
            // Stop the running LE scan as well
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                }
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            searchBluetoothDevices.showProgress(false);
            instructionsText.setText(getString(R.string.click_to_start));
        }
    }

    /**
     * Check permission.
     * To discover nearby BLE devices and to show the last known location the app needs location permission.
     * If the permission was not given yet, a rationale dialog is shown or the permission is requested.
     *
     * @param permission        - which permission we need to check (coarse or fine location)
     * @param permissionRequest - permission request number
     * @return true if we have the permission, false otherwise.
     */
    private boolean checkPermissions(final String permission, final int permissionRequest) {
        // Check if we have the permission
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            //Define message depends on the type of the permission needed
            String message ="";
            switch (permissionRequest){
                case ACCESS_COARSE_LOCATION_REQ:
                    message =getString(R.string.location_permission_for_ble_req);
                    break;
                case ACCESS_FINE_LOCATION_REQ:
                    message =getString(R.string.location_permission_for_last_known_req);
                    break;
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.warning));
                builder.setMessage(message).setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, permissionRequest);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequest);
            }
            return false;
        } else {
            return true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
         if (requestCode == ACCESS_COARSE_LOCATION_REQ && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // User granted permission, check if location services are enabled
                if (isLocationServicesEnabled()) {
                    if (startDiscoveryAfterInitialization) {
                        scanLeDevice(true);
                    }
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACCESS_COARSE_LOCATION_REQ);
                }
            }
        }
    }

    /**
     * Initialise a Bluetooth adapter
     */
    private void initializeBluetooth() {
        // Make sure bluetooth is supported for this phone
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public boolean checkBluetoothEnabled() {
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        return true;
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            //Only devices advertising the "AllBe1" name are listed
            String deviceName = device.getName();
            if (deviceName != null && deviceName.toLowerCase().equals("allbe1")) {
                //We need to make sure add() is running in the Ui Thread
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devicesFoundListAdapter.add(device);
                    }
                });
            }

        }
    };
    //Because it is costly battery wise, stop scanning after a pre-defined scan period.
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            mScanning = false;
            searchBluetoothDevices.showProgress(false);
            instructionsText.setText(getString(R.string.click_to_start));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                }
            } else {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }
    };

    private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        scanLeDevice(false);
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //clear all the devices in the list
                                devicesFoundListView.getRecycledViewPool().clear();
                                devicesFoundListAdapter.notifyDataSetChanged();
                            }
                        });
                        Snackbar.make(searchBluetoothDevices, getResources().getString(R.string.bluetooth_off),
                                Snackbar.LENGTH_LONG).show();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Snackbar.make(searchBluetoothDevices, getResources().getString(R.string.bluetooth_on),
                                Snackbar.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };


    private static IntentFilter makeBluetoothAdapterIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }
    /**
     * Check whether the GPS or the network location provider is enabled
     *
     * @return true if at least one of the location providers is enabled.
     */
    private boolean isLocationServicesEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}
        boolean networkEnabled = false;
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {}
        return gpsEnabled || networkEnabled;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        AllBe1Application.setLocale(MainActivity.this, item.getTitleCondensed().toString());
        return true;
    }
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //While connecting the row is not clickable until services are discovered
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    devicesFoundListAdapter.setClickable(gatt.getDevice().getAddress(), false);
                }
                devicesFoundListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onConnectionClosed(String address) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devicesFoundListView.getRecycledViewPool().clear();
                devicesFoundListAdapter.notifyDataSetChanged();

            }
        });

    }
    @Override
    public void onConnectionInProgress(String address) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devicesFoundListAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        //Services of the device are discovered, handle its password and make the row clickable again
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devicesFoundListAdapter.notifyDataSetChanged();
                handleConnectionPassword(gatt.getDevice().getAddress());
                devicesFoundListAdapter.setClickable(gatt.getDevice().getAddress(), true);
            }
        });
    }
    /**
     * Handle the connection password of a connected device.
     * If the device has a password, it is stored in the device's Shared Preferences when not stored yet
     * and the user is asked to type it. Otherwise a stored password is cleared.
     * @param address MAC address of the connected device
     */
    private synchronized void handleConnectionPassword(String address) {
        final AllBe1Device device = serviceConnection.getService().getAllBe1Device(address);
        final SharedPreferences devicePrefs = getSharedPreferences(address, MODE_PRIVATE);
        byte[] password = new byte [] {0, 0, 0, 0, 0, 0} ;
        if(device != null){
            password = MainActivity.getFixedPassword(serviceConnection.getService().getConnectionPassword(device.getDeviceMacAddress()));
        }else {
            finish();
            return;
        }
        if (!Arrays.equals(password , new byte [] {0, 0, 0, 0, 0, 0}) && !serviceConnection.getService().isConnectedWithPassword(device.getDeviceMacAddress())) {
            //Store the password if it is not stored yet, then ask the user to type it
            if (!devicePrefs.getBoolean("enable_password", false)) {
                try {
                    devicePrefs.edit().putBoolean("enable_password", true).apply();
                    byte[] digits = password.clone();
                    for (int i = 0; i < digits.length; i++) digits[i] += 0x30;//stored as the ASCII digits typed in the settings
                    devicePrefs.edit().putString("device_password", new String(digits,"UTF-8")).apply();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            showDevicePasswordDialog(address, device.getDeviceName(), password);
        } else {
            //if for some reason the password was changed or reset, change automatically back
            if(devicePrefs.getBoolean("enable_password", false) && !serviceConnection.getService().isConnectedWithPassword(device.getDeviceMacAddress())){
                devicePrefs.edit().putBoolean("enable_password",false).apply();
                devicePrefs.edit().putString("device_password","").apply();
            }
            //if the functions activity is not in foreground auto-start it if only one device discovered
            if (!FunctionsActivity.isForeground() && devicesFoundListAdapter.getItemCount() == 1) {
                onBluetoothDeviceRowClick(address);
            }
        }
    }
    /**
     * Converts the password characters read from the device to their numeric values:
     * values above 9 are treated as ASCII digits, smaller values are kept as they are.
     * @return the converted password
     */
    public static byte[] getFixedPassword(byte[] wrongPassword){
        byte [] fixedPass = new byte [wrongPassword.length];
        for(int i=0;i<wrongPassword.length;i++){
            if(wrongPassword[i]>0x09){
                fixedPass[i] = (byte) (wrongPassword[i] - 0x30);//0x30 is the ASCII code of '0'
            }else {
                fixedPass[i] = wrongPassword[i];
            }
        }
        return fixedPass;
    }
    /**
     * Pop up password dialog when device connected.
     * @param deviceMacAddress MAC address of the connected device
     * @param deviceName name shown in the dialog title
     * @param password the expected password
     */
    public  void showDevicePasswordDialog(final String deviceMacAddress, String deviceName, final byte[] password){
        final AlertDialog.Builder devicePasswordBuilder = new AlertDialog.Builder(MainActivity.this);
        final EditText input = new EditText(MainActivity.this);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setTextColor(Color.WHITE);
        input.setGravity(Gravity.CENTER);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        devicePasswordBuilder.setTitle(String.format(getString(R.string.enter_password), deviceName))
                .setCancelable(false).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        byte [] toByte = input.getText().toString().getBytes();
                        for(int i=0;i<toByte.length;i++){
                            toByte[i] = (byte) (toByte[i] -0x30);
                        }
                        if (Arrays.equals(password, toByte)) {
                            serviceConnection.getService().setConnectedWithPassword(deviceMacAddress, true);
                            //Open the device functions automatically when it is the only device found
                            if (!FunctionsActivity.isForeground() && devicesFoundListAdapter.getItemCount() == 1) {
                                onBluetoothDeviceRowClick(deviceMacAddress);
                            }
                        } else {
                            Toast.makeText(MainActivity.this,getString(R.string.wrong_password),Toast.LENGTH_LONG).show();
                            serviceConnection.getService().setConnectedWithPassword(deviceMacAddress, false);
                            serviceConnection.getService().disconnect(deviceMacAddress,true);
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                serviceConnection.getService().setConnectedWithPassword(deviceMacAddress, false);
                serviceConnection.getService().disconnect(deviceMacAddress,true);
                dialog.dismiss();
            }
        });
        devicePasswordBuilder.create().show();
    }
}
