package model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents the BatteryPower function
 */
public class BatteryPowerFunction extends Function {

    /**
     * Name to identify the function
     */
    public static final String NAME = "BatteryPower";

    /**
     * Class creator constant to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<BatteryPowerFunction> CREATOR = new Parcelable.Creator<BatteryPowerFunction>() {
        // Used by CREATOR to rebuild the function; reading the fields is left entirely to the
        // superclass constructor.
        @Override
        public BatteryPowerFunction createFromParcel(Parcel parcel) {
            return new BatteryPowerFunction(parcel);
        }

        @Override
        public BatteryPowerFunction[] newArray(int size) {
            return new BatteryPowerFunction[size];
        }
    };

    /**
     * Initializes an object of type BatteryPower.
     *
     * @param drawableResId       The function drawable resource id.
     * @param functionName        The function name.
     * @param functionDescription The function description.
     * @param helpResId           The function modal resource id.
     * @param showAsItemList      Show as an item in a list.
     */
    public BatteryPowerFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
    }

    protected BatteryPowerFunction(Parcel parcel) {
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
        // Only this function's own byte is kept and oldArray is ignored. newArray must hold at
        // least 10 bytes, or indexing it throws ArrayIndexOutOfBoundsException.
        this.functionData = newArray[getDataPositionInArray()];
    }

    @Override
    public int getDataPositionInArray() {
        // Fixed slot in the function data array. dataChanged reads newArray at this index, so
        // changing it moves the byte this function reports.
        return BATTERY_DATA_POSITION;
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
     * Only implement this method if functions need to read availability dynamically from its sensor state
     *
     * @param context           Android context to access the file system
     * @param macAddress        Device mac address
     * @param availabilityArray Current byte array of available functions already containing the current one
     * @param dataArray         Data byte array of available functions already containing the current one
     */
    @Override
    public void updateAvailability(Context context, String macAddress, byte[] availabilityArray, byte[] dataArray) {
        // The flag is set to 1 every time, whatever dataArray holds. availabilityArray must hold
        // at least 5 elements.
        availabilityArray[getAvailabilityPositionInArray()] = 1;
        // Saving comes after the write, so the stored array includes this function's flag.
        saveAvailability(context, macAddress, availabilityArray);
    }

    @Override
    public int getAvailabilityPositionInArray() {
        // Slot in the availability array that updateAvailability sets to 1.
        return BATTERY_AVAILABILITY_POSITION;
    }
}
