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
     * @param position         Position of the bit in the data array
     * @param name             The string used to identify the function.
     * @param deviceCallbackId Callback ID used internally by GNS
     * @param notificationId   Notification ID used internally by GNS
     * @param enabled          Whether the function is enabled
     */
    public BatteryStateFunction(int position, String name, String deviceCallbackId, int notificationId, boolean enabled) {
        super(position, name, deviceCallbackId, notificationId, enabled);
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
     * @param context       Android context to access the file system
     * @param application   Name assignment by programmer to the GnsManager
     * @param deviceAddress Device mac address
     * @param oldFunctionData Old functions data byte array
     * @param newFunctionData New functions data tyte array
     */
    @Override
    public void dataChanged(Context context, String application, String deviceAddress, byte[] oldFunctionData, byte[] newFunctionData) {
        // Only the byte at index 12 is kept and oldFunctionData is ignored. newFunctionData must
        // hold at least 13 bytes.
        this.functionData = newFunctionData[getDataPositionInArray()];
    }

    @Override
    public int getDataPositionInArray() {
        // Fixed slot that dataChanged reads, so changing it changes the byte this function
        // reports.
        return 12;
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
     * This function has no position in the availability array.
     */
    @Override
    public int getAvailabilityPositionInArray() {
        // -1 is not a valid array index, so callers must check for it before using it to index an
        // availability array.
        return -1;
    }

}
