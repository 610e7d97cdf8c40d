/*
 * Shows a motion-sensor reading above a per-device sensitivity settings list, and enables the
 * custom-sensitivity field only while the chosen sensitivity is -1. The preferences use a file
 * named by the device's MAC address. A listener, registered in onCreate and removed in onDestroy,
 * updates summaries, the custom field's enabled state and the reading text. While the reading
 * shows the initializing label, onReceive holds it until a positive value arrives, and turning on
 * the Pir notification puts that label back.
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

import util.PreferencesUtil;

public class FunctionPirFragment extends PreferenceFragment implements BroadcastListenerFragment, OnBackPressListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String PIR_SENSITIVITY = "pir_sensitivity";
    public static final String PIR_CUSTOM_SENSITIVITY = "pir_custom_sensitivity";
    private TextView value;

    public FunctionPirFragment() {
    }

    /**
     * The starting reading goes into the arguments bundle under "initial_value", so the framework
     * keeps it when it recreates the fragment.
     */
    public static PreferenceFragment newInstance(int data) {
        FunctionPirFragment fragment = new FunctionPirFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("initial_value", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Setting the name before addPreferencesFromResource makes the inflated preferences use
        // the per-device file.
        getPreferenceManager().setSharedPreferencesName(FunctionConfigurationActivity.getDeviceMacAddress());
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.pir_prefs);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Re-syncs the custom field on every resume, because the listener reacts only to changes;
        // the default is the medium value from resources.
        int sensValue = Integer.parseInt(getPreferenceManager().getSharedPreferences().getString(PIR_SENSITIVITY, getString(R.string.pir_medium_sensitivity_value)));

        getPreferenceManager().findPreference(PIR_CUSTOM_SENSITIVITY).setEnabled(false);

        if (sensValue == -1) {

            getPreferenceManager().findPreference(PIR_CUSTOM_SENSITIVITY).setEnabled(true);
        } else {
            getPreferenceManager().findPreference(PIR_CUSTOM_SENSITIVITY).setEnabled(false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        value = new TextView(getActivity());
        value.setTextSize(30);
        // This argument text is replaced below whenever the list view exists, so it stays only
        // when view is null.
        value.setText(String.valueOf(getArguments().getInt("initial_value")));
        value.setGravity(Gravity.CENTER_HORIZONTAL);

        if (view != null) {

            view.addView(value, 0);

            // With the Pir function active, the label starts as initializing, so onReceive ignores
            // zero readings until the first positive one; otherwise it shows "0".
            if (PreferencesUtil.isFunctionActive(getActivity(), FunctionConfigurationActivity.getDeviceMacAddress(), "Pir"))
                value.setText(getString(R.string.initializing));
            else
                value.setText("0");
        }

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
    public void onReceive(int data) {

        // Example: while the label reads initializing, data 0 leaves it as it is and data 5 shows
        // "5"; after that, 0 is shown as "0" because the label no longer matches.
        if (data > 0 || !value.getText().toString().equals(getString(R.string.initializing))) {

            value.setText(String.valueOf(data));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(PIR_SENSITIVITY)) {

            Preference pirPreference = getPreferenceManager().findPreference(key);
            // The branches compare against integer values held in string resources; -1 marks
            // custom and is the only value that enables the custom field.
            int sensitivityValue = Integer.parseInt(sharedPreferences.getString(key, getString(R.string.pir_medium_sensitivity_value)));

            getPreferenceManager().findPreference(PIR_CUSTOM_SENSITIVITY).setEnabled(false);

            if (sensitivityValue == Integer.parseInt(getString(R.string.pir_low_sensitivity_value))) {
                pirPreference.setSummary(getString(R.string.low_sensitivity));

            } else if (sensitivityValue == Integer.parseInt(getString(R.string.pir_medium_sensitivity_value))) {
                pirPreference.setSummary(getString(R.string.medium_sensitivity));

            } else if (sensitivityValue == Integer.parseInt(getString(R.string.pir_high_sensitivity_value))) {
                pirPreference.setSummary(getString(R.string.high_sensitivity));

            } else if (sensitivityValue == -1) {

                getPreferenceManager().findPreference(PIR_CUSTOM_SENSITIVITY).setEnabled(true);
                pirPreference.setSummary(getString(R.string.custom));

            } else { // If no such value. Set to default
                pirPreference.setSummary(getString(R.string.medium_sensitivity));
            }

        } else if (key.equals("enable_notification_Pir")) {

            // Only enabling resets the label; disabling leaves the last reading shown.
            if (sharedPreferences.getBoolean(key, false))
                value.setText(getString(R.string.initializing));
        }

    }
}
