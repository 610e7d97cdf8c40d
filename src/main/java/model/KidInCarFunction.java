package model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceFragment;

import il.co.dortaro.allbe1.FullScreenAlertActivity;
import il.co.dortaro.allbe1.FunctionKidInCarFragment;
import il.co.dortaro.allbe1.R;

/**
 * Watches the byte at index 17, the same byte the out-of-range function reads. Its own
 * availability flag sits at 16.
 */
public class KidInCarFunction extends Function {

    /**
     * 15000 ms = 15 s that a weak reading must wait before the next reading alerts.
     */
    public static final int TIMEOUT = 15000;

    public static final String NAME = "KidInCar";
    public static final Creator<KidInCarFunction> CREATOR = new Creator<KidInCarFunction>() {
        @Override
        public KidInCarFunction createFromParcel(Parcel in) {
            return new KidInCarFunction(in);
        }

        @Override
        public KidInCarFunction[] newArray(int size) {
            return new KidInCarFunction[size];
        }
    };

    /**
     * Set on the main thread by runnable once the timeout passes. While it is true, the next
     * reading alerts whatever its value.
     */
    private boolean shouldAlert;
    private Handler handler;
    private Runnable runnable;

    /**
     * Creates a new instance for the function.
     * @param drawableResId The function drawable resource id.
     * @param functionName The function name.
     * @param functionDescription The function description.
     * @param helpResId The function modal resource id.
     */
    public KidInCarFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
        shouldAlert = false;
        // The main looper makes runnable run on the main thread, whatever thread calls
        // dataChanged.
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                shouldAlert = true;
            }
        };
    }

    /**
     * Creates a new instance for the function.
     * @param in The parcel in which the function was saved.
     */
    public KidInCarFunction(Parcel in) {
        super(in);
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                shouldAlert = true;
            }
        };
    }

    @Override
    public void dataChanged(Context context, String macAddress, String deviceName, byte[] oldArray, byte[] newArray) {
        // Check if function is available before alerting (may not be synced with prefs)
        if (getAvailability(context, macAddress)) {
            functionData = newArray[getDataPositionInArray()];

            // -128 and -127 alert at once. -126 to -76 post a timer; every such reading posts
            // another one, and the first to fire arms the alert. -75 and above cancel and disarm.
            if (shouldAlert || newArray[getDataPositionInArray()] <= -127) {
                shouldAlert = false;
                handler.removeCallbacks(runnable);
                createNotification(context, macAddress, deviceName, true);
            } else if (newArray[getDataPositionInArray()] < -75) {
                // Weak signal: alert only if it lasts until the timeout
                handler.postDelayed(runnable, TIMEOUT);
            } else {
                shouldAlert = false;
                handler.removeCallbacks(runnable);
            }
        }
    }

    @Override
    public void createNotification(Context context, String macAddress, String deviceName, boolean isButtonPressed) {
        // Only the full-screen alert is shown, never a status-bar notification, and it is skipped
        // while that screen is already up.
        if (!FullScreenAlertActivity.isActive() && isButtonPressed) {
            fullScreenAlert(context, context.getString(R.string.kid_in_car_alert), deviceName, macAddress);
        }
    }

    /**
     * Gets the fragment of the function's preference screen.
     * @return The fragment of the function's preference screen.
     */
    @Override
    public PreferenceFragment getFragment() {
        return FunctionKidInCarFragment.newInstance();
    }

    /**
     * Get the channel's availability position in the packet.
     * @return The channel's availability position in the packet.
     */
    @Override
    public int getAvailabilityPositionInArray() {
        return KID_IN_CAR_AVAILABILITY_POSITION;
    }

    @Override
    public int getDataPositionInArray() {
        return OUT_OF_RANGE_DATA_POSITION;
    }

    @Override
    public String toString() {
        return NAME;
    }
}
