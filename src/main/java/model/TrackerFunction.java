/*
 * Models the tracker feature, which handles no sensor data and raises no alerts. dataChanged and
 * createNotification do nothing. The class only reports whether the function is enabled in the
 * availability array, persists that flag, and supplies its settings fragment.
 */
package model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceFragment;

import il.co.dortaro.allbe1.FunctionTrackerFragment;

public class TrackerFunction extends Function {

    public static final String NAME = "tracker";

    public TrackerFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
    }

    public TrackerFunction(Parcel in) {
        super(in);
    }

    @Override
    public int getDataPositionInArray() {
        return TRACKER_DATA_POSITION;
    }

    @Override
    public int getAvailabilityPositionInArray() {
        return TRACKER_AVAILABILITY_POSITION;
    }

    /**
     * Tracker readings need no handling, so data updates are ignored.
     */
    @Override
    public void dataChanged(Context context, String mac, String deviceName, byte[] oldFunctionsData, byte[] newFunctionsData) {
    }

    @Override
    public PreferenceFragment getFragment() {
        return FunctionTrackerFragment.newInstance();
    }

    @Override
    public void updateAvailability(Context context, String mac, byte[] availabilityArray, byte[] allFunctionsData) {
        // Writes 1 when enabled and 0 otherwise, then persists the whole array through
        // saveAvailability.
        availabilityArray[getAvailabilityPositionInArray()] = (byte) (getAvailability(context, mac) ? 1 : 0);
        saveAvailability(context,mac,availabilityArray);
    }

    /**
     * The tracker never raises a notification.
     */
    @Override
    public void createNotification(Context context, String mac, String deviceName, boolean fullScreen) {
    }

    @Override
    public String toString() {
        return NAME;
    }

    /**
     * Required by Parcelable; rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<TrackerFunction> CREATOR = new Parcelable.Creator<TrackerFunction>() {
        @Override
        public TrackerFunction createFromParcel(Parcel in) {
            return new TrackerFunction(in);
        }

        @Override
        public TrackerFunction[] newArray(int size) {
            return new TrackerFunction[size];
        }
    };
}
