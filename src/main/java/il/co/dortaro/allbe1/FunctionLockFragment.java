/*
 * Preference screen for the lock function, stored in the current device's preference file, which
 * shows the device-admin dialog once its view exists. Leaving is refused while the lock flag is on
 * but the saved password is not exactly six characters long. In that case the flag is cleared, and
 * the host then shows the error through onBackPressNotPossible and unchecks its switch.
 */
package il.co.dortaro.allbe1;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;

import util.Dialogs;
import util.PreferencesUtil;

public class FunctionLockFragment extends PreferenceFragment implements BroadcastListenerFragment, OnBackPressListener {

	/**
	 * Key of the lock password in the per-device preferences.
	 */
	public final static String PASSWORD = "lock_password";

	public static PreferenceFragment newInstance() {
		return new FunctionLockFragment();
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(FunctionConfigurationActivity.getDeviceMacAddress());
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.lock_prefs);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Shown each time the view is created, which includes recreation.
		Dialogs.DeviceAdminDialog(getActivity());
	}

	@Override
	public boolean onBackPressed() {
		String password =  getPreferenceManager().getSharedPreferences().getString(PASSWORD, "");

		// Example: flag on and password "12345" (length 5) clears the flag and returns false. With
		// the flag off, true is returned whatever the password.
		if (PreferencesUtil.isFunctionActive(getActivity(),
				FunctionConfigurationActivity.getDeviceMacAddress(), "lock") &&
				password.length() != 6) {
			PreferencesUtil.setFunctionActive(getActivity(),
					FunctionConfigurationActivity.getDeviceMacAddress(),
					"lock", false).apply();
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressNotPossible() {
		// Runs only after onBackPressed has returned false.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.error));
		builder.setMessage(getResources().getString(R.string.password_6_char))
				.setCancelable(true)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onReceive(int data) {
		// this function is empty, because its here to ignore the onReceive which will be called
		// in every function even if not always implemented
	}
}
