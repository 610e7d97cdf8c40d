package model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents the Battery State function
 */
public class BatteryStateFunction extends Function {

    /**
     * Name to identify the function
     */
    public static final String NAME = "BatteryState";

    /**
     * Class creator constant to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<BatteryStateFunction> CREATOR = new Parcelable.Creator<BatteryStateFunction>() {
        // Used by CREATOR; reading the fields is left entirely to the superclass constructor.
        @Override
        public BatteryStateFunction createFromParcel(Parcel parcel) {
            return new BatteryStateFunction(parcel);
        }

        @Override
        public BatteryStateFunction[] newArray(int size) {
            return new BatteryStateFunction[size];
        }
    };

    /**
     * Initializes an object of type BatteryState.
     *
     * @param drawableResId       The function drawable resource id.
     * @param functionName        The function name.
     * @param functionDescription The function description.
     * @param helpResId           The function modal resource id.
     * @param showAsItemList      Show as an item in a list.
     */
    public BatteryStateFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
    }

    protected BatteryStateFunction(Parcel parcel) {
        super(parcel);
    }

    @Override
    public String toString () {
        return NAME;
    }

    /**
     * Only implement this method if something special is required when the data changes.
     * Most times this method does not need to be override.
     *
     * @param context    Android context to access the file system
     * @param macAddress Device mac address
     * @param deviceName Device name
     * @param oldArray   Old functions data byte array
     * @param newArray   New functions data byte array
     */
    @Override
    public void dataChanged(Context context, String macAddress, String deviceName, byte[] oldArray, byte[] newArray) {
        // Only the byte at index 12 is kept and oldArray is ignored. newArray must hold at least
        // 13 bytes.
        this.functionData = newArray[getDataPositionInArray()];
    }

    @Override
    public int getDataPositionInArray() {
        // Fixed slot that dataChanged reads, so changing it changes the byte this function
        // reports.
        return BATTERY_STATE_DATA_POSITION;
    }

    /**
     * This function raises no notification.
     *
     * @param context         Android context to access the file system
     * @param macAddress      Device mac address
     * @param deviceName      Device name
     * @param isButtonPressed Button was pressed (or not)
     */
    @Override
    public void createNotification(Context context, String macAddress, String deviceName, boolean isButtonPressed) {
        //no code here
    }

    /**
     * This function has no position in the availability array.
     */
    @Override
    public int getAvailabilityPositionInArray() {
        // -1 is not a valid array index, so callers must check for it before using it to index an
        // availability array.
        return -1;
    }

}
