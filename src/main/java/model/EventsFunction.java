/*
 * Defines the events function as a Function with no slot in the data or availability arrays (both
 * positions are -1) and empty data-change and notification handlers. It only names itself through
 * toString and can be rebuilt from a Parcel.
 */
package model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class EventsFunction extends Function {
    public static final String NAME = "events";

    public EventsFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
    }

    public EventsFunction(Parcel in) {
        super(in);
    }

    @Override
    public void dataChanged(Context context, String macAddress, String deviceName, byte[] oldArray, byte[] newArray) {}

    @Override
    public int getDataPositionInArray() {
        return -1;
    }

    @Override
    public void createNotification(Context context, String macAddress, String deviceName, boolean isButtonPressed) {
    }

    @Override
    public int getAvailabilityPositionInArray() {
        return -1;
    }

    @Override
    public String toString() {
        return NAME;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which hands all reading to Function's own
     * parcel constructor.
     */
    public static final Parcelable.Creator<EventsFunction> CREATOR = new Parcelable.Creator<EventsFunction>() {
        @Override
        public EventsFunction createFromParcel(Parcel in) {
            return new EventsFunction(in);
        }

        @Override
        public EventsFunction[] newArray(int size) {
            return new EventsFunction[size];
        }
    };
}
