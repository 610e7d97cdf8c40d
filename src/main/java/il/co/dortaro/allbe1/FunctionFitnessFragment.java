/*
 * Shows a step count above the current device's fitness preferences, and a reset button below them
 * that asks the host FunctionConfigurationActivity to reset the count. New counts arrive through
 * onReceive. The preferences use the per-device file named by the host's static MAC, so the host's
 * onCreate must have run first.
 */
package il.co.dortaro.allbe1;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FunctionFitnessFragment extends PreferenceFragment implements BroadcastListenerFragment, OnBackPressListener {

	/**
	 * The starting count travels in the fragment arguments, which are kept when the fragment is
	 * recreated.
	 */
	public static PreferenceFragment newInstance(int initialValue) {
		FunctionFitnessFragment fragment = new FunctionFitnessFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("initial_value", initialValue);
		fragment.setArguments(bundle);

		return fragment;
	}

	private TextView stepCountValue;

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Points the preference screen at the same per-device file that the activities read.
		getPreferenceManager().setSharedPreferencesName(FunctionConfigurationActivity.getDeviceMacAddress());
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.fitness_perfs);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass root view is cast to LinearLayout; the count goes in at index 0 above the
		// list and the button is appended below it.
		LinearLayout layout = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

		stepCountValue = new TextView(getActivity());
		stepCountValue.setTextSize(30);
		stepCountValue.setText(String.valueOf(getArguments().getInt("initial_value")));
		stepCountValue.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(stepCountValue, 0);

		Button button =  new Button(new ContextThemeWrapper(getActivity(),
				android.R.style.Widget_DeviceDefault_Button_Borderless));
		button.setText(getString(R.string.reset_steps));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetStepsCount();
			}
		});
		layout.addView(button);

		return layout;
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
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onBackPressNotPossible() {

	}

	@Override
	public void onReceive(int steps) {
		// The value -1 is shown with a trailing plus sign; any other value shows as a plain
		// number, for example 250 shows "250".
		if (steps != -1) {
			stepCountValue.setText(String.valueOf(steps));
		} else {
			stepCountValue.setText(String.valueOf(steps) + "+");
		}
	}

	/**
	 * The cast means this fragment only works inside FunctionConfigurationActivity.
	 */
	private void resetStepsCount() {
		((FunctionConfigurationActivity) getActivity()).resetStepsCount();
	}
}
