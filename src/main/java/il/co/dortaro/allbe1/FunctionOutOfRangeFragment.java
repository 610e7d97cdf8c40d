/*
 * Shows a live signal-strength number above a per-device out-of-range settings list. The
 * preferences use a file named by the device's MAC address. A change listener, registered in
 * onCreate and removed in onDestroy, rewrites the sensitivity summary. Each rssi passed to
 * onReceive is rescaled and written into a text view that onCreateView puts at the top.
 */
package il.co.dortaro.allbe1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FunctionOutOfRangeFragment extends PreferenceFragment implements BroadcastListenerFragment, SharedPreferences.OnSharedPreferenceChangeListener, OnBackPressListener {

    public static final String OUT_OF_RANGE_SENSITIVITY = "out_of_range_sensitivity";
    private TextView rssiValue;

    public FunctionOutOfRangeFragment() {
    }

    public static PreferenceFragment newInstance() {
        return new FunctionOutOfRangeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The file name must be set before addPreferencesFromResource so the inflated preferences
        // read and write the per-device file.
        getPreferenceManager().setSharedPreferencesName(FunctionConfigurationActivity.getDeviceMacAddress());
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.out_of_range_prefs);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        //  Inject the rssi value into the view

        rssiValue = new TextView(getActivity());
        rssiValue.setTextSize(30);
        rssiValue.setText("0");
        rssiValue.setGravity(Gravity.CENTER_HORIZONTAL);
        // Index 0 places the number above the preference rows; onReceive writes to this view, so
        // readings must not arrive before onCreateView has run.
        view.addView(rssiValue, 0);

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onBackPressNotPossible() {

    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onReceive(int rssi) {

        // A reading of 0 is ignored and the last shown value stays.
        if (rssi != 0) {
        /*
         *  Transform the rssi value
         * */

            rssi += 100;
            // Shifts by 100, scales by 1.27 and rounds: -60 gives 40 then 50.8, shown as 51; -127
            // gives -27 then -34, which the clamp below turns into 0.
            rssi = (int) Math.round(rssi * 1.27);

            if (rssi < 0) {
                rssi = 0;
            }

            rssiValue.setText(String.valueOf(rssi));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (OUT_OF_RANGE_SENSITIVITY.equals(key)) {

            Preference preference = getPreferenceManager().findPreference(key);
            // A missing value falls back to "-127"; the stored string must be an integer or
            // parseInt throws.
            int value = Integer.parseInt(sharedPreferences.getString(key, "-127"));

            switch (value) {

                case -85: // Short range
                    preference.setSummary(getString(R.string.short_range));
                    break;

                // Any value other than -85, including -127, gets the long-range summary; the
                // stored value is not changed.
                default:
                case -127: // Long range
                    preference.setSummary(getString(R.string.long_range));
                    break;
            }
        }
    }
}
