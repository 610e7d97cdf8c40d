/*
 * Preference screen for the movement function, stored in the current device's preference file. A
 * green "activated" label sits above the list; onReceive shows it for the value 1 and hides it for
 * any other value. The fragment listens to its own preference file and rewrites the sensitivity
 * summary when that value changes. It registers in onCreate and unregisters in onDestroy.
 */
package il.co.dortaro.allbe1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class FunctionMovementFragment extends PreferenceFragment implements BroadcastListenerFragment, OnBackPressListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String MOVEMENT_SENSITIVITY = "movement_sensitivity";
	private TextView activated;

	public static PreferenceFragment newInstance() {
		return new FunctionMovementFragment();
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(FunctionConfigurationActivity.getDeviceMacAddress());
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.movement_prefs);

		// Paired with the removal in onDestroy, so summary updates happen only while the fragment
		// exists.
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

		activated = new TextView(getActivity());
		activated.setText(getString(R.string.activated));
		activated.setGravity(Gravity.CENTER_HORIZONTAL);
		// Stays hidden until the device reports 1.
		activated.setVisibility(View.GONE);
		activated.setTextColor(Color.GREEN);
		// The label is added only when the superclass returned a layout.
		if (layout != null) {
			layout.addView(activated, 0);
		}

		return layout;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onBackPressNotPossible() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onReceive(int data) {
		if (data == 1) {
			activated.setVisibility(View.VISIBLE);
		} else {
			activated.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the sensitivity key is handled, and only on change, so this code does not set the
		// summary when the screen first opens.
		if (key.equals(MOVEMENT_SENSITIVITY)) {
			Preference sensitivityPreference = getPreferenceManager().findPreference(key);
			// The value is stored as a string and parsed to an int, with the medium value used
			// when the key is missing. It is compared against the low, medium and high values from
			// resources; any other number also gets the medium summary.
			int sensitivityValue = Integer.parseInt(prefs.getString(key,
					getString(R.string.movement_medium_sensitivity_value)));
			if (sensitivityValue == Integer.parseInt(getString(R.string.movement_low_sensitivity_value))) {
				sensitivityPreference.setSummary(getString(R.string.low_sensitivity));
			} else if (sensitivityValue ==
					Integer.parseInt(getString(R.string.movement_medium_sensitivity_value))) {
				sensitivityPreference.setSummary(getString(R.string.medium_sensitivity));
			} else if (sensitivityValue ==
					Integer.parseInt(getString(R.string.movement_high_sensitivity_value))) {
				sensitivityPreference.setSummary(getString(R.string.high_sensitivity));
			} else {
				sensitivityPreference.setSummary(getString(R.string.medium_sensitivity));
			}
		}
	}
}
