package model;

import android.content.Context;
import android.os.Parcel;
import android.preference.PreferenceFragment;

import il.co.dortaro.allbe1.FullScreenAlertActivity;
import il.co.dortaro.allbe1.FunctionMovementFragment;
import il.co.dortaro.allbe1.R;

/**
 * Movement reading at index 3, with a two-byte value at 4 (MSB) and 5 (LSB). The availability byte
 * at 1 carries a sensitivity level.
 */
public class MovementFunction extends Function {

    public static final String NAME = "movement";
    public static final Creator<MovementFunction> CREATOR = new Creator<MovementFunction>() {
        @Override
        public MovementFunction createFromParcel(Parcel in) {
            return new MovementFunction(in);
        }

        @Override
        public MovementFunction[] newArray(int size) {
            return new MovementFunction[size];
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
    public MovementFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
    }

    /**
     * Creates a new instance of the function.
     * @param in The parcel in which the function was saved.
     */
    public MovementFunction(Parcel in) {
        super(in);
    }

    @Override
    public void dataChanged(Context context, String macAddress, String deviceName, byte[] oldArray, byte[] newArray) {
        // Stored even when the function is not available.
        functionData = newArray[getDataPositionInArray()];

        // Alerts only on a 0 to 1 change, so repeated 1s do not alert again. Availability is
        // checked last, so the preference is read only on that change.
        if (oldArray[getDataPositionInArray()] == 0 && newArray[getDataPositionInArray()] == 1
                // Check if function is available before alerting (may not be synced with prefs)
                && getAvailability(context, macAddress)) {
            createNotification(context, macAddress, deviceName, true);
        }
    }

    /**
     * Gets the fragment of the function's preference screen.
     * @return The fragment of the function's preference screen.
     */
    @Override
    public PreferenceFragment getFragment() {
        return FunctionMovementFragment.newInstance();
    }

    @Override
    public void updateAvailability(Context context, String macAddress, byte[] availabilityArray, byte[] dataArray) {
        // Check if function is available before updating sensitivity
        if (getAvailability(context, macAddress)) {
            // The availability byte holds the sensitivity value, not just 0 or 1. parseInt throws
            // if the stored string is not an integer.
            int availabilityValue = Integer.parseInt(context.getSharedPreferences(macAddress, Context.MODE_PRIVATE)
                    .getString("movement_sensitivity", context.getString(R.string.movement_medium_sensitivity_value)));
            // The value is cast to a byte: 200 becomes -56, which saveAvailability then reads as
            // inactive. Values from 1 to 127 read as active.
            availabilityArray[getAvailabilityPositionInArray()] = (byte) availabilityValue;
        } else {
            availabilityArray[getAvailabilityPositionInArray()] = 0;
        }

        // Stores only whether the byte is at least 1, not the sensitivity.
        saveAvailability(context, macAddress, availabilityArray);
    }

    @Override
    public void createNotification(Context context, String macAddress, String deviceName, boolean isButtonPressed) {
        // Posts the status-bar notification every time. The full-screen alert is added only for a
        // button press when that screen is not already up.
        notificationManager.createFunctionNotification(context, this, deviceName);
        if (!FullScreenAlertActivity.isActive() && isButtonPressed) {
            fullScreenAlert(context, context.getString(R.string.movement_detected), deviceName, macAddress);
        }
    }

    @Override
    public int getAvailabilityPositionInArray() {
        return MOVEMENT_AVAILABILITY_POSITION;
    }

    @Override
    public int getDataPositionInArray() {
        return MOVEMENT_DATA_POSITION;
    }

    @Override
    public int getLsbPositionInArray() {
        return MOVEMENT_LSB_DATA_POSITION;
    }

    @Override
    public int getMsbPositionInArray() {
        return MOVEMENT_MSB_DATA_POSITION;
    }

    @Override
    public String toString() {
        return NAME;
    }
}
