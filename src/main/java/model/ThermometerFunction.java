/*
 * Models the temperature sensor feature. The raw byte is corrected, converted to Fahrenheit when
 * the stored scale is "f", and compared with the range in the "temp_range" preference. A reading
 * outside that range raises a notification and a full-screen alert. Checks are then blocked for 30
 * seconds through the same shouldTimeout and Handler cooldown used by the other sensor functions.
 * functionData holds the last converted temperature, and updateAvailability repeats the range
 * check whenever it runs after a first reading.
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
import il.co.dortaro.allbe1.FunctionThermometerFragment;
import il.co.dortaro.allbe1.R;

public class ThermometerFunction extends Function {

    public static final String NAME = "thermometer";
    /**
     * While true, dataChanged skips its range check; it is cleared by the delayed Runnable or at
     * once when the reading is in range.
     */
    private boolean shouldTimeout;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    public ThermometerFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
        // -127 marks a temperature that has not been received yet
        this.functionData = -127;
        this.shouldTimeout = false;

        this.timeoutHandler = new Handler(Looper.getMainLooper());
        this.timeoutRunnable =  new Runnable() {
            public void run() {
                shouldTimeout = false;
            }
        };
    }

    public ThermometerFunction(Parcel in) {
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
        return TEMPERATURE_DATA_POSITION;
    }

    @Override
    public int getAvailabilityPositionInArray() {
        return TEMPERATURE_AVAILABILITY_POSITION;
    }

    @Override
    public void dataChanged(Context context, String mac, String deviceName, byte[] oldFunctionsData, byte[] newFunctionsData) {
        if (!shouldTimeout) {
            if (getAvailability(context, mac)) {
                shouldTimeout = true;
                SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
                // Expected format is "min:max:scale"; only the first two fields are parsed as
                // integers, and a malformed string makes the parse or index fail.
                String [] temperatureRange = preferences.getString("temp_range", "-20:60:c").split(":");
                int temperature = extractRelevantData(context, mac, newFunctionsData);
                extractRelevantData(context, mac, oldFunctionsData);
                functionData=temperature;
                // Both bounds are inclusive: with the default -20:60, a reading of 60 passes and
                // reopens the gate, while 61 alerts and starts the 30000 ms cooldown.
                if (temperature >= Integer.parseInt(temperatureRange[0]) && temperature <= Integer.parseInt(temperatureRange[1])) {
                    shouldTimeout = false;
                } else {
                    timeoutHandler.postDelayed(timeoutRunnable, 30000);
                    createNotification(context,mac,deviceName,true);
                }
            }
        }
    }

    @Override
    public int extractRelevantData(Context context, String mac, byte [] dataFromBle) {
        SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
        // The data byte is signed, so the corrected input lies in -128..127 before any scale
        // conversion.
        byte temperature = temperatureCorrection(dataFromBle[getDataPositionInArray()]);
        if (preferences.getString("temperature_scale", "c").equals("f")) {
            // Uses integer division and casts back to a byte, e.g. 25 gives 225/5+32 = 77; results
            // above 127 wrap, so 60 gives 140, stored as -116.
            return (byte) ((temperature * 9 / 5) + 32);
        } else {
            return temperature;
        }
    }

    // due to the correction error the data is corrected here
    private byte temperatureCorrection(byte rawTemp)
    {
        // Positive readings are scaled by 1.1 for 1..10, 1.2 for 11..30 and 1.1 above 30, then
        // rounded up, e.g. 5 gives 6, 12 gives 15 and 35 gives 39; zero and negative readings pass
        // through unchanged.
        return (byte) Math.ceil(
                (rawTemp > 0) ? ((rawTemp >= 0 && rawTemp <= 10) ? rawTemp * 1.1 : (rawTemp >= 11 && rawTemp <= 30) ? rawTemp * 1.2 : rawTemp * 1.1)
                        : rawTemp);
    }

    @Override
    public PreferenceFragment getFragment() {
        return FunctionThermometerFragment.newInstance(functionData);
    }

    @Override
    public void updateAvailability(Context context, String mac, byte[] availabilityArray, byte[] allFunctionsData) {
        if (getAvailability(context, mac)) {
            // The slot is 1 here, unlike the PIR function, which stores its sensitivity in its
            // slot.
            availabilityArray[getAvailabilityPositionInArray()] = 1;
            SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
            int temperature = extractRelevantData(context, mac, allFunctionsData);
            String temperatureRange = preferences.getString("temp_range", "-20:60:c");
            String deviceName = preferences.getString("device_name", "AllBe1");
            String [] temperatureRangeArray = temperatureRange.split(":");
            // The range check is skipped until dataChanged has stored a reading; the value
            // compared comes from allFunctionsData, not from functionData.
            if (functionData != -127) {
                if (temperature < Integer.parseInt(temperatureRangeArray[0]) ||
                        temperature > Integer.parseInt(temperatureRangeArray[1])) {
                    createNotification(context, mac, deviceName,true);
                }
            }
        } else
            availabilityArray[getAvailabilityPositionInArray()] = 0;
        saveAvailability(context,mac,availabilityArray);
    }

    @Override
    public void createNotification(Context context, String mac, String deviceName, boolean fullScreen){
        notificationManager.createFunctionNotification(context, this, deviceName);
        if (!FullScreenAlertActivity.isActive() && fullScreen) {
            fullScreenAlert(context, context.getString(R.string.temperature_range_alert),deviceName,mac);
        }
    }

    public void changeNameAccordingToTemperatureScale(Context context, String mac) {
        SharedPreferences preferences = context.getSharedPreferences(mac, Context.MODE_PRIVATE);
        // Only an exact "f" selects the Fahrenheit label; any other stored value, or none, gives
        // the Celsius label.
        if(preferences.getString("temperature_scale", "c").equals("f"))
            setFunctionName("℉");
        else
            setFunctionName("C°");
    }

    @Override
    public String toString() {
        return NAME;
    }

    /**
     * Required by Parcelable; the Parcel constructor restores the base state and recreates the
     * timeout Handler and Runnable.
     */
    public static final Parcelable.Creator<ThermometerFunction> CREATOR = new Parcelable.Creator<ThermometerFunction>() {
        @Override
        public ThermometerFunction createFromParcel(Parcel in) {
            return new ThermometerFunction(in);
        }

        @Override
        public ThermometerFunction[] newArray(int size) {
            return new ThermometerFunction[size];
        }
    };
}
