/*
 * Shows a temperature reading with a unit suffix above a per-device settings list. onCreate binds
 * the preferences to a file named by the device's MAC address. onCreateView shows the starting
 * value from the arguments. Each onReceive rereads the scale, so a change to it applies from the
 * next reading.
 */
package il.co.dortaro.allbe1;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FunctionThermometerFragment extends PreferenceFragment implements BroadcastListenerFragment, OnBackPressListener {

    public static final String TEMP_RANGE = "temp_range";
    private TextView temp;
    private String temperatureScale;

    public FunctionThermometerFragment() {
    }

    public static PreferenceFragment newInstance(int data) {
        FunctionThermometerFragment fragment = new FunctionThermometerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("initial_value", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the preferences are inflated against the
        // per-device file, which onReceive reads through getPreferenceManager.
        getPreferenceManager().setSharedPreferencesName(FunctionConfigurationActivity.getDeviceMacAddress());
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.thermometer_prefs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        // The scale is read from the same per-device file, here and again on each reading. It
        // defaults to "C°".
        temperatureScale =
                getActivity().getSharedPreferences(FunctionConfigurationActivity.getDeviceMacAddress(), Context.MODE_PRIVATE)
                .getString("temperature_scale", "C°");

        temp = new TextView(getActivity());
        temp.setTextSize(30);
        // Formats the integer followed directly by the scale, so 23 with "C°" gives "23C°".
        temp.setText(String.format("%d%s", getArguments().getInt("initial_value"), temperatureScale));
        temp.setGravity(Gravity.CENTER_HORIZONTAL);

        if (view != null) {

            // Index 0 places the reading above the preference rows.
            view.addView(temp, 0);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {

        super.onDetach();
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

        temperatureScale = getPreferenceManager().getSharedPreferences().getString("temperature_scale", "C°");
        // Relies on temp having been created in onCreateView.
        temp.setText(String.format("%d%s", data, temperatureScale));
    }
}
