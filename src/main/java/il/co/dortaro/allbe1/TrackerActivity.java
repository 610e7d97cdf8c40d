/*
 * onCreate reads the tag's MAC, shows its stored name and gets the Bluetooth adapter. Scanning
 * runs only between onResume and onPause, in low-latency mode and with no filter, so every
 * advertiser in range reaches the callback. The callback keeps results whose address matches the
 * MAC and passes their RSSI to the UI thread, where showRssi sets the text, the bar and the
 * status.
 */
package il.co.dortaro.allbe1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the live signal strength of one tag, found by LE scanning while the screen is in front.
 * The caller passes the tag's MAC under DEVICE_MAC_ADDRESS and disconnects it first, so the tag
 * advertises again.
 */
public class TrackerActivity extends AppCompatActivity {

    /**
     * Intent extra key for the tag's MAC; the MAC also names the preference file the name is read
     * from.
     */
    public static final String DEVICE_MAC_ADDRESS = "device_mac_address";

    private String deviceMacAddress;
    private BluetoothAdapter mBluetoothAdapter;
    private TextView rssiValue;
    private TextView status;
    private ProgressBar signalStrength;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The scan has no filter, so results from other devices arrive here too and are
            // dropped.
            if (result.getDevice().getAddress().equals(deviceMacAddress)) {
                final int rssi = result.getRssi();
                // Scan results can arrive off the main thread, so the views are updated on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRssi(rssi);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.tracker_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        deviceMacAddress = getIntent().getStringExtra(DEVICE_MAC_ADDRESS);

        TextView deviceName = findViewById(R.id.trackerDeviceName);
        // "AllBe1" is shown when no name is stored for this MAC.
        deviceName.setText(getSharedPreferences(deviceMacAddress, MODE_PRIVATE).getString("device_name", "AllBe1"));
        rssiValue = findViewById(R.id.rssiValue);
        status = findViewById(R.id.trackerStatus);
        signalStrength = findViewById(R.id.signalStrength);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getBluetoothLeScanner returns null while Bluetooth is off; then nothing is scanned and
        // no signal is shown.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanSettings.Builder scanSettings = new ScanSettings.Builder();
            scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // A null filter list scans for all devices.
            scanner.startScan(null, scanSettings.build(), mScanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            // Stopped with the same callback it was started with; otherwise the scan keeps running
            // after the screen leaves.
            scanner.stopScan(mScanCallback);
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

    /**
     * The bar runs from -100 dBm (empty) to 0 dBm (full).
     */
    private void showRssi(int rssi) {
        rssiValue.setText(getString(R.string.tracker_rssi, rssi));
        // rssi + 100 gives the bar value: -60 dBm gives 40, and anything below -100 dBm, such as
        // -110, is held at 0.
        signalStrength.setProgress(Math.max(0, rssi + 100));
        status.setText(R.string.tracker_found);
    }
}
