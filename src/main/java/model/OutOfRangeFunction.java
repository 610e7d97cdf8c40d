package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Parcel;
import android.preference.PreferenceFragment;

import il.co.dortaro.allbe1.FullScreenAlertActivity;
import il.co.dortaro.allbe1.FunctionOutOfRangeFragment;
import il.co.dortaro.allbe1.R;

/**
 * Alerts when the signed byte at index 17 drops to the per-device threshold or below.
 */
public class OutOfRangeFunction extends Function {

    /**
     * 10000 ms = 10 s after construction during which readings never alert.
     */
    public static final int TIMEOUT = 10000;

    public static final String NAME = "OutOfRange";
    public static final Creator<OutOfRangeFunction> CREATOR = new Creator<OutOfRangeFunction>() {
        @Override
        public OutOfRangeFunction createFromParcel(Parcel in) {
            return new OutOfRangeFunction(in);
        }

        @Override
        public OutOfRangeFunction[] newArray(int size) {
            return new OutOfRangeFunction[size];
        }
    };

    private boolean startUpTimeout;

    /**
     * Creates a new instance for the function.
     * @param drawableResId The function drawable resource id.
     * @param functionName The function name.
     * @param functionDescription The function description.
     * @param helpResId The function modal resource id.
     */
    public OutOfRangeFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
        startUpTimeout = true;
        // new Handler() binds to the current thread's looper, so this constructor must run on a
        // thread that has one.
        final Handler timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startUpTimeout = false;
            }
        }, TIMEOUT);
    }

    /**
     * Creates a new instance for the function.
     * @param in The parcel in which the function was saved.
     */
    public OutOfRangeFunction(Parcel in) {
        super(in);
    }

    @Override
    public void dataChanged(Context context, String macAddress, String deviceName, byte[] oldArray, byte[] newArray) {
        // Stored before the start-up and availability checks.
        functionData = newArray[getDataPositionInArray()];
        // Check if function is available before alerting (may not be synced with prefs)
        if (!startUpTimeout && getAvailability(context, macAddress)) {
            SharedPreferences prefs = context.getSharedPreferences(macAddress, Context.MODE_PRIVATE);
            // The threshold defaults to -127 and parseInt throws on a non-integer string. With a
            // threshold of -85, a reading of -90 alerts and -80 does not.
            int sensitivityValue = Integer.parseInt(prefs.getString("out_of_range_sensitivity", "-127"));
            // There is no change check, so every low reading calls createNotification. Repeats are
            // held back only while the alert screen is active.
            if (newArray[getDataPositionInArray()] <= sensitivityValue) {
                createNotification(context, macAddress, deviceName, true);
            }
        }
    }

    @Override
    public void createNotification(Context context, String macAddress, String deviceName, boolean isButtonPressed) {
        // Full-screen alert only, with no status-bar notification.
        if (!FullScreenAlertActivity.isActive() && isButtonPressed) {
            fullScreenAlert(context, context.getString(R.string.out_of_range_alert), deviceName, macAddress);
        }
    }

    /**
     * Gets the fragment of the function's preference screen.
     * @return The fragment of the function's preference screen.
     */
    @Override
    public PreferenceFragment getFragment() {
        return FunctionOutOfRangeFragment.newInstance();
    }

    @Override
    public int getAvailabilityPositionInArray() {
        return OUT_OF_RANGE_AVAILABILITY_POSITION;
    }

    @Override
    public int getDataPositionInArray() {
        // Same index as its availability byte, and the byte KidInCarFunction reads.
        return OUT_OF_RANGE_DATA_POSITION;
    }

    @Override
    public String toString() {
        return NAME;
    }
}
