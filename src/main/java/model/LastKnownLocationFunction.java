package model;

import android.content.Context;
import android.os.Parcel;
import android.preference.PreferenceFragment;

import il.co.dortaro.allbe1.LastKnownLocationFragment;

/**
 * Has an availability flag at index 13 but no data byte. Availability is still saved by the base
 * methods.
 */
public class LastKnownLocationFunction extends Function {

    public static final String NAME = "last_known_location";
    public static final Creator<LastKnownLocationFunction> CREATOR = new Creator<LastKnownLocationFunction>() {
        @Override
        public LastKnownLocationFunction createFromParcel(Parcel in) {
            return new LastKnownLocationFunction(in);
        }

        @Override
        public LastKnownLocationFunction[] newArray(int size) {
            return new LastKnownLocationFunction[size];
        }
    };

    /**
     * Creates a new instance of Last Known Location function.
     * @param in The Parcel in which the object was saved.
     */
    public LastKnownLocationFunction(Parcel in) {
        super(in);
    }

    /**
     * Creates a new instance for the function.
     * @param drawableResId The function drawable resource id.
     * @param functionName The function name.
     * @param functionDescription The function description.
     * @param helpResId The function modal resource id.
     * @param showAsItemList Show as an item in a list.
     */
    public LastKnownLocationFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
    }

    /**
     * Data changes need no reaction here; only the availability byte matters for this function.
     */
    @Override
    public void dataChanged(Context context, String macAddress, String deviceName, byte[] oldArray, byte[] newArray) {

    }

    /**
     * Gets the fragment of the function's preference screen.
     * @return The fragment of the function's preference screen.
     */
    @Override
    public PreferenceFragment getFragment() {
        return LastKnownLocationFragment.newInstance();
    }

    /**
     * Gets the function availability position in the array.
     * @return The function availability position in the array.
     */
    @Override
    public int getAvailabilityPositionInArray() {
        return LAST_LOCATION_AVAILABILITY_POSITION;
    }

    @Override
    public int getDataPositionInArray() {
        // -1 makes extractRelevantData return -1 without reading the array.
        return -1;
    }

    @Override
    public String toString() {
        return NAME;
    }
}
