package model;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import il.co.dortaro.allbe1.DeviceAdmin;
import il.co.dortaro.allbe1.FunctionLockFragment;
import il.co.dortaro.allbe1.R;

/**
 * Index 19 is both the availability byte and the lock command byte.
 */
public class LockFunction extends Function {

    public static final String NAME = "lock";
    public static final Creator<LockFunction> CREATOR = new Creator<LockFunction>() {
        @Override
        public LockFunction createFromParcel(Parcel in) {
            return new LockFunction(in);
        }

        @Override
        public LockFunction[] newArray(int size) {
            return new LockFunction[size];
        }
    };

    /**
     * Creates a new instance for the function.
     * @param drawableResId The function drawable resource id.
     * @param functionName The function name.
     * @param functionDescription The function description.
     * @param helpResId The function modal resource id.
     * @param showAsItemList Show as an item in a list.
     */
    public LockFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
    }

    /**
     * Creates a new instance of the function.
     * @param in The parcel in which the function was saved.
     */
    public LockFunction(Parcel in) {
        super(in);
    }

    @Override
    public void dataChanged(final Context context, String macAddress, String deviceName, byte[] oldArray, byte[] newArray) {
        // Check if function is available before alerting (may not be synced with prefs)
        if (getAvailability(context, macAddress)) {
            // Same byte as availability, so the active flag and the command arrive together.
            functionData = newArray[getDataPositionInArray()];
            // The password is stored per device, in preferences named by the MAC address. It
            // defaults to empty.
            String password = context.getSharedPreferences(macAddress, Context.MODE_PRIVATE).getString("lock_password", "");
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName demoDeviceAdmin = new ComponentName(context, DeviceAdmin.class);
            // Without an active device admin, nothing happens and no message is shown.
            if (devicePolicyManager.isAdminActive(demoDeviceAdmin)) {
                // Only exactly 1 locks; any other value clears the password.
                if (newArray[getDataPositionInArray()] == 1) {
                    // The numeric, minimum-6 policy is set before resetPassword, so the stored
                    // password has to meet it.
                    devicePolicyManager.setPasswordQuality(demoDeviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                    devicePolicyManager.setPasswordMinimumLength(demoDeviceAdmin, 6);
                    devicePolicyManager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                    // Toast needs a looper thread, so it is posted to the main looper instead of
                    // shown from the caller's thread.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.lock_active_success), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // The policy is relaxed first so that the empty password passes it.
                    devicePolicyManager.setPasswordQuality(demoDeviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                    devicePolicyManager.setPasswordMinimumLength(demoDeviceAdmin, 0);
                    devicePolicyManager.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                }
            }
        }
    }

    /**
     * Gets the fragment of the function's preference screen.
     * @return The fragment of the function's preference screen.
     */
    @Override
    public PreferenceFragment getFragment() {
        return FunctionLockFragment.newInstance();
    }

    /**
     * Creates a notification for the function.
     * @param context The application context.
     * @param macAddress The mac address of the device.
     * @param deviceName The name of the device.
     * @param isButtonPressed Button was pressed (or not).
     */
    @Override
    public void createNotification(Context context, String macAddress, String deviceName, boolean isButtonPressed) {
    }

    @Override
    public int getAvailabilityPositionInArray() {
        return LOCK_AVAILABILITY_POSITION;
    }

    @Override
    public int getDataPositionInArray() {
        return LOCK_DATA_POSITION;
    }

    @Override
    public String toString() {
        return NAME;
    }
}
