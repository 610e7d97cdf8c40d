/*
 * Hosts the settings screen for one feature of one device. The Function from the intent supplies
 * the title, description, icon and a fragment, added under the tag "functionConfigurationFragment"
 * that later lookups rely on. The activity binds to the background service and, once connected,
 * registers for connection, characteristic and destruction events. Data from the matching MAC is
 * converted by the Function and passed to the fragment, while a disconnect or the service's end
 * closes the screen. A menu switch stores the feature's active flag, with conflict checks between
 * fitness and Pir/movement and a device-admin request for "lock".
 */
package il.co.dortaro.allbe1;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import model.AllBe1ServiceConnection;
import model.ConnectionManager;
import model.Function;

import util.Dialogs;
import util.PreferencesUtil;

public class FunctionConfigurationActivity extends AppCompatActivity implements
		CompoundButton.OnCheckedChangeListener, ConnectionManager.OnConnectionStateChangeListener,
		ConnectionManager.OnCharacteristicChangedListener, AllBe1ServiceConnection.OnServiceConnectedListener,
		ConnectionManager.OnServiceDestroyedListener {

	public static final String EXTRA_DEVICE_MAC = "device_mac";
	public static final String EXTRA_FUNCTION = "function";
	public static final int REQUEST_CODE_ENABLE_ADMIN = 1;
	/**
	 * Static so fragments can read it through getDeviceMacAddress. Every onCreate overwrites it,
	 * so it holds the MAC of the most recently created instance.
	 */
	private static String deviceMacAddress;
	private AllBe1ServiceConnection serviceConnection;
	private Function function;
	private SwitchCompat enableFunctionSwitch;
	private ComponentName deviceAdminComponent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, which is why this block comes
		// before super.onCreate and setContentView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setAllowEnterTransitionOverlap(true);
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
			getWindow().setExitTransition(new Fade());
			getWindow().setEnterTransition(new Fade());
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function_configuration);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		serviceConnection = new AllBe1ServiceConnection(this);
		deviceAdminComponent = new ComponentName(this, DeviceAdmin.class);

		// The rest of onCreate and the menu code use function without a null check.
		function = getIntent().getParcelableExtra(EXTRA_FUNCTION);
		deviceMacAddress = getIntent().getStringExtra(EXTRA_DEVICE_MAC);

		CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsingToolBarLayout);
		collapsingToolbar.setTitle(function.getFunctionName());
		collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.dark_orange));
		collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.dark_orange));
		((TextView) findViewById(R.id.description)).setText(function.getFunctionDescription());
		((ImageView) findViewById(R.id.functionIcon)).setImageResource(function.getDrawableResId());

		// onBackPressed and onCharacteristicChanged find the fragment by this tag. They cast it to
		// OnBackPressListener and BroadcastListenerFragment, so the fragment a Function returns
		// must implement both.
		getFragmentManager().beginTransaction().add(R.id.contentLayout,
				function.getFragment(), "functionConfigurationFragment").commit();
		// Listeners are not registered here; that waits for onServiceConnected, after the bind
		// completes.
		serviceConnection.bind();
	}

	@Override
	public void onServiceConnected() {
		// The three registrations made here are removed again in onDestroy.
		this.serviceConnection.getService().addOnConnectionStateChangeListener(this);
		this.serviceConnection.getService().addOnCharacteristicChangedListener(this);
		this.serviceConnection.getService().addOnServiceDestroyedListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// getService() is null if the bind never completed, so removing listeners is guarded,
		// while unbind runs in every case.
		if (serviceConnection.getService() != null) {
			serviceConnection.getService().removeOnConnectionStateChangeListener(this);
			serviceConnection.getService().removeOnCharacteristicChangedListener(this);
			serviceConnection.getService().removeOnServiceDestroyedListener(this);
		}
		this.serviceConnection.unbind();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_function_configuration, menu);

		// The switch lives in the menu's action view, so the field is set only once the menu is
		// built; onActivityResult and onBackPressed use it afterwards.
		enableFunctionSwitch = menu.findItem(R.id.menuFunctionSwitch).getActionView().findViewById(R.id.functionSwitch);
		boolean functionAvailable = function.getAvailability(this, getDeviceMacAddress());
		// The initial state is set before the listener is attached, so it does not run
		// onCheckedChanged.
		enableFunctionSwitch.setChecked(functionAvailable);
		enableFunctionSwitch.setOnCheckedChangeListener(this);

		// For last_known_location the switch is read-only and shows the stored flag. That
		// setChecked runs after the listener is attached, so a change of state passes through
		// onCheckedChanged and stores the same value back.
		if (function.toString().equals("last_known_location")) {
			enableFunctionSwitch.setEnabled(false);
			enableFunctionSwitch.setChecked(PreferencesUtil.isFunctionActive(
					this,deviceMacAddress,"last_known_location"));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId())
		{
			case R.id.help:
				// The help dialog opens only when the function has a positive help resource id.
				if (function.getHelpResId() > 0) {
					Dialogs.GeneralHelpDialog(this, function.getHelpResId());
				}
				return true;

			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Reply to the device-admin request from onCheckedChanged. Any result but RESULT_OK
			// unchecks the switch and clears the lock flag. Unchecking re-enters onCheckedChanged
			// with false, which also stores false.
			case REQUEST_CODE_ENABLE_ADMIN:
				if (resultCode != Activity.RESULT_OK) {
					enableFunctionSwitch.setChecked(false);
					PreferencesUtil.setFunctionActive(this, deviceMacAddress,
							"lock", false).apply();
				} else {
					PreferencesUtil.setFunctionActive(this, deviceMacAddress,
							"lock", true).apply();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		OnBackPressListener fragment = (OnBackPressListener) getFragmentManager()
				.findFragmentByTag("functionConfigurationFragment");
		if (fragment.onBackPressed()) {
			super.onBackPressed();
		} else {
			fragment.onBackPressNotPossible();
			enableFunctionSwitch.setChecked(false);
		}
	}

	public static String getDeviceMacAddress() {
		return deviceMacAddress;
	}

	private void showErrorMessage(final String errorMessage) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.error));
		builder.setMessage(errorMessage)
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
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Turning a function off cancels its notification; the function's data position is the
		// notification id.
		if (!isChecked) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(function.getDataPositionInArray());
		}

		// && binds tighter than ||, so each half reads "turning X on while Y is stored active".
		// Example: enabling "fitness" while "Pir" is active resets the switch and shows the error.
		// The reset re-enters with false and stores false for fitness.
		if (isChecked && function.toString().equals("Pir") &&
				PreferencesUtil.isFunctionActive(this, deviceMacAddress, "fitness") ||
				isChecked && function.toString().equals("fitness") &&
				PreferencesUtil.isFunctionActive(this, deviceMacAddress, "Pir")) {
			enableFunctionSwitch.setChecked(false);
			showErrorMessage(getString(R.string.pir_fitness_error));
			return;
		}

		if (isChecked && function.toString().equals("movement") &&
				PreferencesUtil.isFunctionActive(this, deviceMacAddress, "fitness") ||
				isChecked && function.toString().equals("fitness") &&
				PreferencesUtil.isFunctionActive(this, deviceMacAddress, "movement")) {
			enableFunctionSwitch.setChecked(false);
			showErrorMessage(getString(R.string.movement_fitness_error));
			return;
		}

		// Enabling "lock" only launches the system device-admin request and returns;
		// onActivityResult writes the flag. Disabling removes an active admin and then falls
		// through to store false at the end.
		if (function.toString().equals("lock")) {
			if (isChecked) {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminComponent);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
						getString(R.string.enable_admin_explain));
				startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);

				return;
			}
			else {
				DevicePolicyManager devicePolicyManager =
						(DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
				if (devicePolicyManager.isAdminActive(deviceAdminComponent)) {
					// removing password just in case
					devicePolicyManager.setPasswordMinimumLength(deviceAdminComponent, 0);
					devicePolicyManager.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);

					devicePolicyManager.removeActiveAdmin(deviceAdminComponent);
				}
			}
		} else if (function.toString().equals("MultiButton")) {
			PreferencesUtil.setFunctionActive(this, deviceMacAddress,
					function.toString(), isChecked).commit();

			if (!FunctionMultiButtonFragment.isValidInformation(this)) {
				FunctionMultiButtonFragment.showInformationNotValid(this);

				enableFunctionSwitch.setChecked(false);
				PreferencesUtil.setFunctionActive(this,
						deviceMacAddress, function.toString(), false).commit();
			}
			return;
		}

		// Common path for every other function, and for "lock" when it is being disabled.
		PreferencesUtil.setFunctionActive(this, deviceMacAddress, function.toString(), isChecked).commit();
	}

	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
		// Events arrive for every device; only a disconnect of this screen's device closes it.
		if(gatt.getDevice().getAddress().equals(deviceMacAddress) &&
				newState == BluetoothProfile.STATE_DISCONNECTED) {
			finish();
		}
	}

	@Override
	public void onConnectionClosed(final String macAddress) {
	}

	@Override
	public void onConnectionInProgress(final String macAddress) {
	}

	@Override
	public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		// The fragment update touches views, so it is posted to the UI thread. The MAC is compared
		// there, inside the posted task.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (gatt.getDevice().getAddress().equals(deviceMacAddress)) {
					BroadcastListenerFragment fragment = (BroadcastListenerFragment)
							getFragmentManager().findFragmentByTag("functionConfigurationFragment");
					// The Function turns the raw characteristic bytes into the single int that the
					// fragment's onReceive takes.
					fragment.onReceive(function.extractRelevantData(
							FunctionConfigurationActivity.this, deviceMacAddress, characteristic.getValue()));
				}
			}
		});
	}

	/**
	 * Called by the reset button of FunctionFitnessFragment; the request goes to the bound service
	 * for this screen's device.
	 */
	public void resetStepsCount() {
		serviceConnection.getService().resetStepsCount(deviceMacAddress);
	}

	@Override
	public void onServiceDestroyed() {
		// Without the service no more device events can arrive, so the screen closes.
		finish();
	}
}
