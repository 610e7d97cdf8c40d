/*
 * Models the motion (PIR) sensor feature of a device. The PIR byte is compared with a sensitivity
 * kept in SharedPreferences named by the device MAC. A reading at or above the sensitivity raises
 * a notification and possibly a full-screen alert. Further checks are then blocked for five
 * seconds: shouldTimeout stays true until a main-looper Handler runs a Runnable that clears it.
 * updateAvailability writes the sensitivity into the availability array and saves it.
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
import il.co.dortaro.allbe1.FunctionPirFragment;
import il.co.dortaro.allbe1.R;

public class PirFunction extends Function {

    public static final String NAME = "Pir";
    /**
     * Gate for dataChanged: while true, incoming readings are not checked, so one detection yields
     * one alert per cooldown; the Parcel constructor leaves it at Java's default of false.
     */
    private boolean shouldTimeout;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    public PirFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
        this.shouldTimeout = false;

        // Posting to the main looper means the reset runs on the UI thread, whichever thread
        // delivers the data.
        this.timeoutHandler = new Handler(Looper.getMainLooper());
        this.timeoutRunnable =  new Runnable() {
            public void run() {
                shouldTimeout = false;
            }
        };
    }

    public PirFunction(Parcel in) {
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
        return PIR_DATA_POSITION;
    }

    @Override
    public int getAvailabilityPositionInArray() {
        return PIR_AVAILABILITY_POSITION;
    }

    @Override
    public int getLsbPositionInArray() {
        return PIR_LSB_DATA_POSITION;
    }

    @Override
    public int getMsbPositionInArray() {
        return PIR_MSB_DATA_POSITION;
    }

    @Override
    public void dataChanged(Context context, String mac, String deviceName, byte[] oldFunctionsData, byte[] newFunctionsData) {
        // Stored before the gate check, so functionData tracks every packet even during a cooldown
        // and getFragment shows the latest value.
        functionData = newFunctionsData[getDataPositionInArray()];
        if (!shouldTimeout) {
            if (getAvailability(context, mac)) {
                shouldTimeout = true;
                SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
                // Sensitivity is stored as a string and parsed, so a non-numeric stored value
                // makes parseInt throw; the value -1 means "use the custom sensitivity key"
                // instead.
                int sensitivity = Integer.parseInt(preferences.getString("pir_sensitivity",
                        context.getString(R.string.pir_default_sensitivity_value)));
                if (sensitivity == -1) {
                    sensitivity = Integer.parseInt(preferences.getString("pir_custom_sensitivity",
                            context.getString(R.string.pir_default_sensitivity_value)));
                }
                // The data byte is signed, so raw values from 0x80 up read as negative numbers;
                // e.g. sensitivity 3 with a byte of 5 alerts and starts the 5000 ms cooldown,
                // while a byte of 2 reopens the gate at once.
                if(newFunctionsData[getDataPositionInArray()]>=sensitivity) {
                    timeoutHandler.postDelayed(timeoutRunnable, 5000);
                    createNotification(context,mac,deviceName,true);
                } else {
                    shouldTimeout = false;
                }
            }
        }
    }

    @Override
    public PreferenceFragment getFragment() {
        return FunctionPirFragment.newInstance(functionData);
    }

    @Override
    public void updateAvailability(Context context, String mac, byte[] availabilityArray, byte[] allFunctionsData) {
        if (getAvailability(context, mac)) {
            SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
            // When no sensitivity is stored, this path falls back to the medium sensitivity
            // resource, while dataChanged falls back to the default sensitivity resource.
            int sensitivity = Integer.parseInt(preferences.getString("pir_sensitivity",
                    context.getString(R.string.pir_medium_sensitivity_value)));
            if (sensitivity == -1) {
                sensitivity = Integer.parseInt(preferences.getString("pir_custom_sensitivity",
                        context.getString(R.string.pir_default_sensitivity_value)));
            }
            // The availability slot carries the sensitivity itself rather than 1; the byte cast
            // keeps only the low 8 bits, e.g. 300 becomes 44.
            availabilityArray[getAvailabilityPositionInArray()] = (byte) sensitivity;
        } else
            availabilityArray[getAvailabilityPositionInArray()] = 0;
        // Runs in both branches, so a disabled function is persisted as 0.
        saveAvailability(context, mac, availabilityArray);
    }

    @Override
    public void createNotification(Context context, String mac, String deviceName, boolean fullScreen) {
        notificationManager.createFunctionNotification(context,this,deviceName);
        // The regular notification is always created; the full-screen alert is added only when the
        // caller asks for it and no full-screen alert activity is already showing.
        if (!FullScreenAlertActivity.isActive() && fullScreen)
            fullScreenAlert(context, context.getString(R.string.human_detection_activated), deviceName, mac);
    }

    @Override
    public String toString() {
        return NAME;
    }

    /**
     * Required by Parcelable; rebuilds instances through the Parcel constructor, which recreates
     * the Handler and Runnable because they are not parcelled.
     */
    public static final Parcelable.Creator<PirFunction> CREATOR = new Parcelable.Creator<PirFunction>() {
        @Override
        public PirFunction createFromParcel(Parcel in) {
            return new PirFunction(in);
        }

        @Override
        public PirFunction[] newArray(int size) {
            return new PirFunction[size];
        }
    };
}
