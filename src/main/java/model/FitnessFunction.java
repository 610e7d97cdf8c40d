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

    public FitnessFunction(int id, String name, String title, int position, boolean isListVisible) {
        super(id, name, title, position, isListVisible);
    }

    public FitnessFunction(Parcel in) {
        super(in);
    }

    @Override
    public void dataChanged(Context context, String macAddress, String functionName, byte[] dataArray, byte[] previousDataArray) {
        // AllBe1Connection.updateData passes the old array first, so previousDataArray holds the
        // new data.
        functionData = extractRelevantData(context, macAddress, previousDataArray);
    }

    @Override
    public int getDataPositionInArray() {
        return -1;
    }

    @Override
    public void createNotification(Context context, String macAddress, String functionName, boolean showAlert) {
    }

    @Override
    public int getAvailabilityPositionInArray() {
        // Availability is stored in byte 6 of the data array.
        return 6;
    }

    @Override
    public int getLsbPositionInArray() {
        return 11;
    }

    @Override
    public int getMsbPositionInArray() {
        return 10;
    }

    // Unsigned 16-bit value from the MSB and LSB bytes
    @Override
    public int extractRelevantData(Context context, String macAddress, byte[] dataArray) {
        // Bytes 10 = 0x01 and 11 = 0x2C give 1 * 256 + 44 = 300.
        return (dataArray[getMsbPositionInArray()] & 0xff) * 256 + (dataArray[getLsbPositionInArray()] & 0xff);
    }

    @Override
    public String toString() {
        return NAME;
    }

    @Override
    public PreferenceFragment getFragment() {
        // The fragment shows the value stored by the last dataChanged call.
        return FunctionFitnessFragment.newInstance(functionData);
    }

    @Override
    public void updateAvailability(Context context, String macAddress, byte[] dataArray, byte[] previousDataArray) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");

        SharedPreferences preferences = context.getSharedPreferences(macAddress, Context.MODE_PRIVATE);

        // With no stored date, the default is today. So the first call counts as the same day and
        // never yields 2.
        String lastActiveDate = preferences.getString("date", dateFormat.format(Calendar.getInstance().getTime()));
        String todaysDate = dateFormat.format(Calendar.getInstance().getTime());

        // A new day has started: store it and flag the availability with 2
        if (!lastActiveDate.equals(todaysDate)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("date", todaysDate);
            editor.apply();

            // On a new day, byte 6 becomes 2 and is not saved with saveAvailability; only the date
            // is stored.
            dataArray[getAvailabilityPositionInArray()] = (byte) 2;
        } else {
            // On the same day, the saved availability is written as 1 or 0 and persisted.
            dataArray[getAvailabilityPositionInArray()] = (byte) (getAvailability(context, macAddress) ? 1 : 0);
            saveAvailability(context, macAddress, dataArray);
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
