/*
 * Shows the functions of one tag as a three-column grid, along with its battery level, charge text
 * and a reconnect banner; the tag is picked by the MAC address and name in the launching intent.
 * onCreate builds the views and binds the service connection. onServiceConnected then looks up the
 * device, registers this activity for connection, characteristic, service-discovery and
 * service-destroyed callbacks, fills the battery header and asks for connection events. Most
 * callbacks post their view changes through runOnUiThread; onCharacteristicRead parses event data
 * on the thread that calls it. A row tap either shows the stored events dialog or opens that
 * function's configuration screen behind a circular reveal, and onDestroy removes the listeners
 * and unbinds.
 */
package il.co.dortaro.allbe1;

import adapter.AllBe1FunctionListAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import model.AllBe1Device;
import model.AllBe1GattServices;
import model.AllBe1ServiceConnection;
import model.ConnectionManager;
import model.Function;

import util.PreferencesUtil;

public class FunctionsActivity extends AppCompatActivity implements AllBe1FunctionListAdapter.OnFunctionRowClickListener, AllBe1ServiceConnection.OnServiceConnectedListener, SharedPreferences.OnSharedPreferenceChangeListener, ConnectionManager.OnConnectionStateChangeListener, ConnectionManager.OnCharacteristicChangedListener, ConnectionManager.OnCharacteristicReadListener, ConnectionManager.OnServicesDiscoveredListener, ConnectionManager.OnServiceDestroyedListener {

    /**
     * Result code set when Bluetooth turns off, paired with a text message stored under
     * RESULT_MSG_STRING.
     */
    public static final int FAILURE = -1;
    public static final String EXTRAS_DEVICE_ADDRESS = "extra_device_address";
    public static final String EXTRAS_DEVICE_NAME = "extra_device_name";
    public static final String RESULT_MSG_STRING = "result_msg";
    /**
     * Static, so it is shared by every instance: onCreate sets it and onDestroy clears it, and
     * isForeground reports it. It therefore means "an instance lies between create and destroy",
     * not "visible on screen".
     */
    private static boolean foreground;

    private String mDeviceName;
    private String mDeviceAddress;

    private AllBe1ServiceConnection serviceConnection;
    private AllBe1FunctionListAdapter functionListAdapter;
    private FrameLayout revealLayout;
    private CardView reconnectLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Event text built by onCharacteristicRead. An empty string means there is nothing to show,
     * and the events row then ignores taps. It is cleared only by the dialog's OK button.
     */
    private String eventsString;
    private TextView batteryState;
    private ProgressBar battery;

    /**
     * Stays null until onServiceConnected finds the device; the callbacks and the row click
     * dereference it without checking.
     */
    private AllBe1Device allBe1Device;

    /**
     * Tap point of the last opened function, kept so exitReveal can shrink the circle back to the
     * same centre on return.
     */
    private int revealX, revealY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window content transitions must be requested before super.onCreate and setContentView,
        // because requestFeature fails once content has been added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setExitTransition(new Fade());
            getWindow().setEnterTransition(new Fade());
        }

        super.onCreate(savedInstanceState);

        foreground = true;
        eventsString = "";
        // Created with this activity as listener, so onServiceConnected runs after bind() is
        // called at the end of onCreate.
        serviceConnection = new AllBe1ServiceConnection(this);

        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        setContentView(R.layout.activity_functions);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        revealLayout = findViewById(R.id.revealLayout);
        reconnectLayout = findViewById(R.id.reconnectLayout);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolBarLayout);
        collapsingToolbarLayout.setTitle(mDeviceName);
        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE);
        collapsingToolbarLayout.setExpandedTitleColor(Color.WHITE);

        functionListAdapter = new AllBe1FunctionListAdapter(this, serviceConnection);
        functionListAdapter.setEnabled(true);
        functionListAdapter.setOnFunctionRowClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.functionList);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(functionListAdapter);

        // Bound last, because onServiceConnected uses functionListAdapter and the views found
        // above.
        serviceConnection.bind();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_functions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_settings:
                // Settings need a connected device; when the service has not delivered one, the
                // screen simply closes.
                if (allBe1Device != null) {
                    Intent enterPreferencesIntent = new Intent(FunctionsActivity.this, DevicePreferencesActivity.class);
                    enterPreferencesIntent.putExtra("device_mac", allBe1Device.getDeviceMacAddress());
                    enterPreferencesIntent.putExtra("device_name", mDeviceName);
                    startActivity(enterPreferencesIntent);
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop, so Bluetooth on/off broadcasts are only
        // handled while the screen is started.
        registerReceiver(mBluetoothAdapterReceiver, makeBluetoothAdapterIntentFilter());
        if (functionListAdapter != null) {
            functionListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServiceConnected() {

        // The lookup result goes to the adapter even when it is null, before the null check below.
        allBe1Device = serviceConnection.getService().getAllBe1Device(mDeviceAddress);
        functionListAdapter.setAllBe1Device(allBe1Device);

        // No device for this address: the user sees a toast and the screen closes without
        // registering any service listeners.
        if (allBe1Device == null) {
            Toast.makeText(this, getString(R.string.connect_device_problem), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        serviceConnection.getService().addOnConnectionStateChangeListener(this);
        serviceConnection.getService().addOnCharacteristicChangedListener(this);
        serviceConnection.getService().addOnCharacteristicReadListener(this);
        serviceConnection.getService().addOnServicesDiscoveredListener(this);
        serviceConnection.getService().addOnServiceDestroyedListener(this);

        // Needs allBe1Device to be non-null; this is also the only place battery and batteryState
        // are assigned, which the change callback relies on.
        initBatteryState();

        // Read events
        serviceConnection.getService().readConnectionEvents(allBe1Device.getDeviceMacAddress());

        functionListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preferences file is named after the device address. It is registered here and
        // unregistered in onStop, using the MAC address held by allBe1Device.
        getSharedPreferences(mDeviceAddress, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        // The name may have changed in the device settings while this screen was stopped.
        onSharedPreferenceChanged(getSharedPreferences(mDeviceAddress, MODE_PRIVATE), "device_name");
        // Still visible when returning from a function screen opened with enterReveal, so the
        // overlay is collapsed again.
        if (revealLayout.getVisibility() == View.VISIBLE)
            exitReveal();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBluetoothAdapterReceiver);
        // If no device was ever found, stopping the screen also finishes it.
        if (allBe1Device != null) {
            getSharedPreferences(allBe1Device.getDeviceMacAddress(), MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        foreground = false;
        // The service is null when binding never completed, so removal is skipped and only unbind
        // runs.
        if (serviceConnection.getService() != null) {
            serviceConnection.getService().removeOnConnectionStateChangeListener(this);
            serviceConnection.getService().removeOnCharacteristicChangedListener(this);
            serviceConnection.getService().removeOnCharacteristicReadListener(this);
            serviceConnection.getService().removeOnServicesDiscoveredListener(this);
            serviceConnection.getService().removeOnServiceDestroyedListener(this);
        }
        serviceConnection.unbind();
    }

    private void setActivityResult(int result, String msg) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_MSG_STRING, msg);
        setResult(result, returnIntent);
    }

    private void initBatteryState() {
        if (allBe1Device != null) {
            // Reads connection data from the service and uses two fixed offsets from Function: one
            // for the battery level and one for the charge state.
            byte[] bytes = serviceConnection.getService().getConnectionData(allBe1Device.getDeviceMacAddress());
            battery = findViewById(R.id.battery);
            // The raw level byte is used directly as the progress value.
            battery.setProgress(bytes[Function.BATTERY_DATA_POSITION]);
            batteryState = findViewById(R.id.batteryChargeText);
            // Charge state 1 shows "charging", 2 shows "charging complete", and 0 or any other
            // value clears the text.
            switch (bytes[Function.BATTERY_STATE_DATA_POSITION]) {
                case 0:
                    batteryState.setText("");
                    break;
                case 1:
                    batteryState.setText(getString(R.string.charging));
                    break;
                case 2:
                    batteryState.setText(getString(R.string.charging_complete));
                    break;
                default:
                    batteryState.setText("");
                    break;
            }
        }
    }

    /**
     * Only adapter state changes are listened for; mBluetoothAdapterReceiver reacts only to
     * STATE_TURNING_OFF.
     */
    private static IntentFilter makeBluetoothAdapterIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    @Override
    public void onFunctionRowClick(Function function, int revealX, int revealY) {
        // The events row is recognised by its toString text. The dialog only appears when event
        // notifications are enabled for this device and eventsString has content; otherwise the
        // tap does nothing.
        if (function.toString().equals("events")) {
            if (getSharedPreferences(allBe1Device.getDeviceMacAddress(), MODE_PRIVATE).getBoolean("enable_notification_events", false) && eventsString.length() > 0) {
                // commit() writes synchronously, so the adapter refresh on the next line already
                // sees the events function as inactive.
                PreferencesUtil.setFunctionActive(this, allBe1Device.getDeviceMacAddress(), "events", false).commit();
                functionListAdapter.notifyDataSetChanged();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.alerts)).setMessage(eventsString).setCancelable(true).setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only OK clears the text; the dialog is cancelable, so dismissing
                                // it with back leaves eventsString in place.
                                eventsString = "";
                                dialog.dismiss();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
                // Tells the service to reset this device's stored connection events once they have
                // been shown.
                serviceConnection.getService().resetConnectionEvents(allBe1Device.getDeviceMacAddress());
            }
        } else {
            Intent enterFunctionIntent = new Intent(FunctionsActivity.this, FunctionConfigurationActivity.class);
            enterFunctionIntent.putExtra("function", function);
            enterFunctionIntent.putExtra("device_mac", allBe1Device.getDeviceMacAddress());
            // On Lollipop and later the tap point is saved and the screen opens after the reveal
            // animation; older versions start it at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.revealX = revealX;
                this.revealY = revealY;
                enterReveal(enterFunctionIntent, revealX, revealY);
            } else {
                startActivity(enterFunctionIntent);
            }
        }
    }

    private void showErrorMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message).setCancelable(true).setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A rename from device settings arrives here, and onResume also calls it directly. If no
        // name is stored, "AllBe1" is used.
        if (key.equals("device_name")) {
            mDeviceName = sharedPreferences.getString(key, "AllBe1");
            collapsingToolbarLayout.setTitle(mDeviceName);
        } else if (key.equals("enable_notification_Pir") && sharedPreferences.getBoolean("enable_notification_fitness", false) && sharedPreferences.getBoolean(key, false) ||
                key.equals("enable_notification_fitness") && sharedPreferences.getBoolean("enable_notification_Pir", false) && sharedPreferences.getBoolean(key, false)) {
            // This branch runs when PIR and fitness notifications are both on after one of them
            // changed. The key that was just switched on is turned back off and an error is shown.
            // The write brings this listener back for the same key, but it then reads false and no
            // branch matches.
            sharedPreferences.edit().putBoolean(key, false).apply();
            showErrorMessage(getString(R.string.error), getString(R.string.pir_fitness_error));
        } else if (key.equals("enable_notification_movement") && sharedPreferences.getBoolean("enable_notification_fitness", false) && sharedPreferences.getBoolean(key, false) ||
                key.equals("enable_notification_fitness") && sharedPreferences.getBoolean("enable_notification_movement", false) && sharedPreferences.getBoolean(key, false)) {
            // Same rule for movement versus fitness notifications: the newly enabled one is
            // reverted and the error explains the clash.
            sharedPreferences.edit().putBoolean(key, false).apply();
            showErrorMessage(getString(R.string.error), getString(R.string.movement_fitness_error));
        } else if (key.contains("enable_notification_MultiButton") && !FunctionMultiButtonFragment.isValidInformation(this)) {
            FunctionMultiButtonFragment.showInformationNotValid(this);
            sharedPreferences.edit().putBoolean("enable_notification_MultiButton", false).apply();
        }
    }

    /**
     * Grows a circle on the overlay from radius 0 to the overlay's height, centred on the tap
     * point. The overlay becomes visible when the animation starts, and the target activity starts
     * only when it ends. Below Lollipop nothing happens; the caller handles that case itself.
     */
    private void enterReveal(final Intent activityToStart, int x, int y) {
        // previously invisible view
        int finalRadius = revealLayout.getHeight();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(revealLayout, x, y, 0, finalRadius);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    revealLayout.setVisibility(View.VISIBLE);
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    startActivity(activityToStart);
                }
            });
            anim.start();
        }
    }

    /**
     * Reverse of enterReveal: shrinks from the overlay height to 0 around the saved revealX and
     * revealY, then hides the overlay so the grid is visible again.
     */
    void exitReveal() {
        // previously visible view
        final int initialRadius = revealLayout.getHeight();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(revealLayout, revealX, revealY, initialRadius, 0);

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    revealLayout.setVisibility(View.INVISIBLE);
                }
            });
            anim.start();
        }
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Notifications for other devices are ignored. This payload is read with the same
                // battery offsets and state values as initBatteryState.
                if (gatt.getDevice().getAddress().equals(allBe1Device.getDeviceMacAddress())) {
                    byte[] bytes = characteristic.getValue();
                    battery.setProgress(bytes[Function.BATTERY_DATA_POSITION]);
                    switch (bytes[Function.BATTERY_STATE_DATA_POSITION]) {
                        case 0:
                            batteryState.setText("");
                            break;
                        case 1:
                            batteryState.setText(getString(R.string.charging));
                            break;
                        case 2:
                            batteryState.setText(getString(R.string.charging_complete));
                            break;
                        default:
                            batteryState.setText("");
                            break;
                    }
                }
            }
        });
    }

    private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Any other adapter state, or a missing extra (default ERROR), is ignored. Turning off
            // closes the screen with FAILURE and a message.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    setActivityResult(FAILURE, "Bluetooth was turned off");
                    finish();
                }
            }
        }
    };

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Only a disconnect of this device shows the reconnect banner and disables the
                // grid; onServicesDiscovered undoes both.
                if (newState == BluetoothGatt.STATE_DISCONNECTED && gatt.getDevice().getAddress().equals(allBe1Device.getDeviceMacAddress())) {
                    reconnectLayout.setVisibility(View.VISIBLE);
                    functionListAdapter.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Runs on the calling thread. eventsString and the preferences are written here directly,
        // and only the adapter refresh is posted to the UI thread.
        if (gatt.getDevice().getAddress().equals(allBe1Device.getDeviceMacAddress())) {
            if (characteristic.getUuid().equals(AllBe1GattServices.UUID_MAG_DATA)) {
                StringBuilder eventBuilder = new StringBuilder();
                byte[] bytes = characteristic.getValue();
                boolean event = false;
                // Each count is a big-endian 16-bit number of minutes, with bytes masked to drop
                // sign extension. For example, MSB 0x01 and LSB 0x2C give 1*256+44 = 300, meaning
                // the event was 300 minutes before now. Zero means no event; the largest value is
                // 65535.
                int humanDetectionMinutesAgo = (bytes[Function.PIR_MSB_DATA_POSITION] & 0xFF) * 256 + (bytes[Function.PIR_LSB_DATA_POSITION] & 0xFF);
                int movementMinutesAgo = (bytes[Function.MOVEMENT_MSB_DATA_POSITION] & 0xFF) * 256 + (bytes[Function.MOVEMENT_LSB_DATA_POSITION] & 0xFF);
                // Times are formatted with the default locale's date-time style. Each event is
                // placed by subtracting its minutes from the current time.
                DateFormat df = SimpleDateFormat.getDateTimeInstance();
                Calendar humanDetectionDate = Calendar.getInstance(Locale.getDefault());
                Calendar movementDate = Calendar.getInstance(Locale.getDefault());
                if (humanDetectionMinutesAgo > 0) {
                    event = true;
                    humanDetectionDate.add(Calendar.MINUTE, -humanDetectionMinutesAgo);
                    eventBuilder.append(String.format(getString(R.string.human_detection_event_string), df.format(humanDetectionDate.getTime())));
                    eventBuilder.append("\n");
                }
                if (movementMinutesAgo > 0) {
                    event = true;
                    movementDate.add(Calendar.MINUTE, -movementMinutesAgo);
                    eventBuilder.append(String.format(getString(R.string.movement_event_string), df.format(movementDate.getTime())));
                    eventBuilder.append("\n");
                }
                // Replaces any earlier text. The events function is marked active only when at
                // least one of the two counts is non-zero.
                eventsString = eventBuilder.toString();
                PreferencesUtil.setFunctionActive(this, allBe1Device.getDeviceMacAddress(), "events", event).apply();
            } else if (characteristic.getUuid().equals(AllBe1GattServices.UUID_MAG_PERI)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        functionListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Discovery for this device means it is usable again, so the banner is hidden and
                // rows are enabled.
                if (gatt.getDevice().getAddress().equals(allBe1Device.getDeviceMacAddress())) {
                    reconnectLayout.setVisibility(View.GONE);
                    functionListAdapter.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onConnectionClosed(final String deviceMacAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A closed connection for this device ends the screen; closures for other devices
                // are ignored.
                if (deviceMacAddress.equals(allBe1Device.getDeviceMacAddress())) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onConnectionInProgress(String deviceMacAddress) {
        // Ignore
    }

    public static boolean isForeground() {
        return foreground;
    }

    @Override
    public void onServiceDestroyed() {
        // Without the service none of the screen's actions can run, so it closes.
        finish();
    }
}
