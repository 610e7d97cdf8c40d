/*
 * Shows a UV reading above a per-device UV settings list. onCreate binds the preferences to a file
 * named by the device's MAC address. onCreateView inserts a text view holding the starting value
 * from the arguments, and onReceive replaces its text with each new reading.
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

public class FunctionUvFragment extends PreferenceFragment implements BroadcastListenerFragment, OnBackPressListener {

    public static final String UV_THRESHOLD = "uv_threshold";
    private TextView uvValue;

    public FunctionUvFragment() {
    }

    public static PreferenceFragment newInstance(int data) {
        FunctionUvFragment fragment = new FunctionUvFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("initial_value", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before addPreferencesFromResource so the inflated preferences use the per-device
        // file.
        getPreferenceManager().setSharedPreferencesName(FunctionConfigurationActivity.getDeviceMacAddress());
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.uv_prefs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        uvValue = new TextView(getActivity());
        uvValue.setTextSize(30);
        uvValue.setText(String.valueOf(getArguments().getInt("initial_value")));
        uvValue.setGravity(Gravity.CENTER_HORIZONTAL);

        // Index 0 puts the reading above the preference rows; unlike the thermometer, no unit is
        // appended.
        view.addView(uvValue, 0);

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

        // Shows the raw integer with no scaling or filtering, so 0 and negative values appear as
        // received; uvValue must already exist from onCreateView.
        uvValue.setText(String.valueOf(data));
    }
}
