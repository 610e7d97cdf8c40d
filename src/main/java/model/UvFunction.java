/*
 * Models the UV sensor feature. The UV byte is compared with an integer threshold stored per
 * device MAC. If no re-notify interval is set, an alert fires only when a reading first reaches
 * the threshold. If an interval is set, every reading at or above the threshold alerts, at most
 * once per interval, because the shouldTimeout gate stays closed until a main-looper Runnable
 * clears it. updateAvailability flags the function as available and alerts if the stored
 * functionData is at or above the threshold.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceFragment;

import il.co.dortaro.allbe1.FullScreenAlertActivity;
import il.co.dortaro.allbe1.FunctionUvFragment;
import il.co.dortaro.allbe1.R;

public class UvFunction extends Function {

    public static final String NAME = "UV";
    /**
     * While true, dataChanged ignores readings; it is cleared by the delayed Runnable or whenever
     * no cooldown is started.
     */
    private boolean shouldTimeout;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    public UvFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
        this.shouldTimeout = false;

        this.timeoutHandler = new Handler(Looper.getMainLooper());
        this.timeoutRunnable =  new Runnable() {
            public void run() {
                shouldTimeout = false;
            }
        };
    }

    public UvFunction(Parcel in) {
        super(in);
        this.timeoutHandler = new Handler(Looper.getMainLooper());
        this.timeoutRunnable =  new Runnable() {
            public void run() {
                shouldTimeout = false;
            }
        };
    }

    @Override
    public int getDataPositionInArray() {
        return UV_DATA_POSITION;
    }

    @Override
    public int getAvailabilityPositionInArray() {
        return UV_AVAILABILITY_POSITION;
    }

    @Override
    public void dataChanged(Context context, String mac, String deviceName, byte[] oldFunctionsData, byte[] newFunctionsData) {
        if (!shouldTimeout) {
            if (getAvailability(context, mac)) {
                shouldTimeout = true;
                SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
                // Both values are stored as ints; the threshold defaults to 5 and the re-notify
                // value defaults to 0, which turns off repeat alerts.
                int uvThreshold = preferences.getInt("uv_threshold", 5);
                int reNotifyValue = preferences.getInt("uv_re_notify_value", 0);
                // Each re-notify unit is five seconds, e.g. a value of 3 gives a 15000 ms
                // cooldown.
                int millis = reNotifyValue * 5 * 1000;
                if (millis==0) {
                    // without a re-notify interval, alert only when the threshold is crossed
                    if (newFunctionsData[getDataPositionInArray()] >= uvThreshold &&
                            oldFunctionsData[getDataPositionInArray()] < uvThreshold) {
                        createNotification(context,mac,deviceName,true);
                    }
                    // No delay is posted in this mode, so the gate reopens at once; e.g. with
                    // threshold 5, old 4 and new 5 alert, but old 5 and new 6 do not.
                    shouldTimeout = false;
                }
                else if(newFunctionsData[getDataPositionInArray()]>=uvThreshold) {
                    // Starts the cooldown; until the Runnable runs, later readings are skipped
                    // even if they stay above the threshold.
                    timeoutHandler.postDelayed(timeoutRunnable, millis);
                    createNotification(context,mac,deviceName,true);
                } else {
                    shouldTimeout = false;
                }
            }
        }
    }

    @Override
    public PreferenceFragment getFragment() {
        return FunctionUvFragment.newInstance(functionData);
    }

    @Override
    public void updateAvailability(Context context, String mac, byte[] availabilityArray, byte[] allFunctionsData) {
        if (getAvailability(context, mac)) {
            // Unlike the PIR function, the availability slot here is a plain 1 or 0 flag.
            availabilityArray[getAvailabilityPositionInArray()] = 1;
            SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
            String deviceName = preferences.getString("device_name", "AllBe1");
            int uvThreshold = preferences.getInt("uv_threshold", 5);
            // This check uses the stored functionData rather than allFunctionsData, and it raises
            // a full-screen alert on each availability update while the value stays at or above
            // the threshold.
            if (functionData >= uvThreshold)
                createNotification(context,mac,deviceName,true);
        } else
            availabilityArray[getAvailabilityPositionInArray()] = 0;
        saveAvailability(context,mac,availabilityArray);
    }

    @Override
    public void createNotification(Context context, String mac, String deviceName, boolean fullScreen) {
        notificationManager.createFunctionNotification(context,this,deviceName);
        if (!FullScreenAlertActivity.isActive() && fullScreen)
            fullScreenAlert(context, context.getString(R.string.uv_threshold_reached),deviceName,mac);
    }

    @Override
    public String toString() {
        return NAME;
    }

    /**
     * Required by Parcelable; the Parcel constructor recreates the Handler and Runnable, and
     * shouldTimeout starts false.
     */
    public static final Parcelable.Creator<UvFunction> CREATOR = new Parcelable.Creator<UvFunction>() {
        @Override
        public UvFunction createFromParcel(Parcel in) {
            return new UvFunction(in);
        }

        @Override
        public UvFunction[] newArray(int size) {
            return new UvFunction[size];
        }
    };
}
