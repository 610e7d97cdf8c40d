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
     * @param position         Position of the bit in the data array
     * @param name             The string used to identify the function.
     * @param deviceCallbackId Callback ID used internally by GNS
     * @param notificationId   Notification ID used internally by GNS
     * @param enabled          Whether the function is enabled
     */
    public BatteryPowerFunction(int position, String name, String deviceCallbackId, int notificationId, boolean enabled) {
        super(position, name, deviceCallbackId, notificationId, enabled);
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
     * @param context       Android context to access the file system
     * @param application   Name assignment by programmer to the GnsManager
     * @param deviceAddress Device mac address
     * @param oldFunctionData Old functions data byte array
     * @param newFunctionData New functions data tyte array
     */
    @Override
    public void dataChanged(Context context, String application, String deviceAddress, byte[] oldFunctionData, byte[] newFunctionData) {
        // Only this function's own byte is kept and oldFunctionData is ignored. newFunctionData
        // must hold at least 10 bytes, or indexing it throws ArrayIndexOutOfBoundsException.
        this.functionData = newFunctionData[getDataPositionInArray()];
    }

    @Override
    public int getDataPositionInArray() {
        // Fixed slot in the function data array. dataChanged reads newFunctionData at this index,
        // so changing it moves the byte this function reports.
        return 9;
    }

    /**
     * Only implement this method if functions need to be created dynamically
     *
     * @param context        Android context to access the file system
     * @param application    Name assignment by programmer to the GnsManager
     * @param deviceAddress  Device mac address
     * @param notification   True if functions need to behave like notifications
     */
    @Override
    public void createNotification(Context context, String application, String deviceAddress, boolean notification) {
        //no code here
    }

    /**
     * Only implement this method if functions need to read availability dynamically from its sensor state
     *
     * @param context            Android context to access the file system
     * @param deviceAddress      Device mac address
     * @param functionsAvailable Current byte array of available functions already containing the current one
     * @param functionsData      Data byte array of available functions already containing the current one
     */
    @Override
    public void updateAvailability(Context context, String deviceAddress, byte[] functionsAvailable, byte[] functionsData) {
        // The flag is set to 1 every time, whatever functionsData holds. functionsAvailable must
        // hold at least 5 elements.
        functionsAvailable[getAvailabilityPositionInArray()] = 1;
        // Saving comes after the write, so the stored array includes this function's flag.
        saveAvailability(context, deviceAddress, functionsAvailable);
    }

    @Override
    public int getAvailabilityPositionInArray() {
        // Slot in the availability array that updateAvailability sets to 1.
        return 4;
    }
}
