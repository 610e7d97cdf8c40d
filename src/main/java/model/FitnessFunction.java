/*
 * Defines the fitness function, which reads an unsigned 16-bit count from the device data at the
 * fitness MSB and LSB positions into functionData and hands it to FunctionFitnessFragment.
 * updateAvailability keeps a last-active day per device in shared preferences named by the MAC
 * address. When the stored day differs from today it stores today and writes 2 into the
 * availability slot; otherwise it writes the saved availability as 1 or 0 and saves the array.
 * Instances are rebuilt from a Parcel through CREATOR.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceFragment;

import il.co.dortaro.allbe1.FunctionFitnessFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FitnessFunction extends Function {
    public static final String NAME = "fitness";

    public FitnessFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
    }

    public FitnessFunction(Parcel in) {
        super(in);
    }

    @Override
    public void dataChanged(Context context, String macAddress, String deviceName, byte[] oldArray, byte[] newArray) {
        // functionData is recomputed from newArray on each change.
        functionData = extractRelevantData(context, macAddress, newArray);
    }

    @Override
    public int getDataPositionInArray() {
        return -1;
    }

    @Override
    public void createNotification(Context context, String macAddress, String deviceName, boolean isButtonPressed) {
    }

    @Override
    public int getAvailabilityPositionInArray() {
        return FITNESS_AVAILABILITY_POSITION;
    }

    @Override
    public int getLsbPositionInArray() {
        return FITNESS_LSB_DATA_POSITION;
    }

    @Override
    public int getMsbPositionInArray() {
        return FITNESS_MSB_DATA_POSITION;
    }

    // Unsigned 16-bit value from the MSB and LSB bytes
    @Override
    public int extractRelevantData(Context context, String macAddress, byte[] dataArray) {
        // For example, MSB 0x01 and LSB 0xF4 give 1 × 256 + 244 = 500; the & 0xff keeps a byte
        // like 0xF4 from being read as -12.
        return (dataArray[getMsbPositionInArray()] & 0xff) * 256 + (dataArray[getLsbPositionInArray()] & 0xff);
    }

    @Override
    public String toString() {
        return NAME;
    }

    @Override
    public PreferenceFragment getFragment() {
        return FunctionFitnessFragment.newInstance(functionData);
    }

    @Override
    public void updateAvailability(Context context, String macAddress, byte[] availabilityArray, byte[] dataArray) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");

        SharedPreferences preferences = context.getSharedPreferences(macAddress, Context.MODE_PRIVATE);

        // With no stored date the default is today's date, so that call takes the else branch.
        String lastActiveDate = preferences.getString("date", dateFormat.format(Calendar.getInstance().getTime()));
        String todaysDate = dateFormat.format(Calendar.getInstance().getTime());

        // A new day has started: store it and flag the availability with 2
        if (!lastActiveDate.equals(todaysDate)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("date", todaysDate);
            editor.apply();

            // Unlike the other branch, the 2 is not passed to saveAvailability.
            availabilityArray[getAvailabilityPositionInArray()] = 2;
        } else {
            availabilityArray[getAvailabilityPositionInArray()] = (byte) (getAvailability(context, macAddress) ? 1 : 0);
            saveAvailability(context, macAddress, availabilityArray);
        }
    }

    public static final Parcelable.Creator<FitnessFunction> CREATOR = new Parcelable.Creator<FitnessFunction>() {
        @Override
        public FitnessFunction createFromParcel(Parcel in) {
            return new FitnessFunction(in);
        }

        @Override
        public FitnessFunction[] newArray(int size) {
            return new FitnessFunction[size];
        }
    };
}
