package model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import il.co.dortaro.allbe1.FullScreenAlertActivity;

import util.PreferencesUtil;

/**
 * Base for one device function. Each subclass reads its own bytes from the device data array at
 * fixed indexes, and its toString() is the preference key that stores whether the function is
 * active, so every subclass overrides it.
 */
public abstract class Function implements Parcelable, Comparable<Function> {

    /**
     * Static fields don't dispatch, so subclasses declare their own NAME and override toString()
     * to return it. Otherwise they would all share the "default" key.
     */
    public static final String NAME = "default";

    // Name of the function
    private String functionName;
    // Description of the function
    private String functionDescription;
    // Function drawable
    private int drawableResId;
    // Modal help drawable
    protected int helpResId;
    // Notification manager
    protected AllBe1NotificationManager notificationManager = AllBe1NotificationManager.getInstance();
    // Should show item list for this function
    private boolean showAsItemList;
    // The data received for the function
    protected int functionData;
    // The default notification sound
    public static final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    // Array positions of the function data
    public static final int PIR_AVAILABILITY_POSITION = 0;
    /**
     * Some constants share an index: 0 (PIR), 7 (temperature data and reset minimum), 8 (multi
     * button data and password availability), 17 and 19 (availability and data together). A
     * changed value here also changes what the other name reads.
     */
    public static final int PIR_DATA_POSITION = 0;
    public static final int PIR_MSB_DATA_POSITION = 1;
    public static final int PIR_LSB_DATA_POSITION = 2;
    public static final int MOVEMENT_AVAILABILITY_POSITION = 1;
    public static final int MOVEMENT_DATA_POSITION = 3;
    public static final int MOVEMENT_MSB_DATA_POSITION = 4;
    public static final int MOVEMENT_LSB_DATA_POSITION = 5;
    public static final int FITNESS_LSB_DATA_POSITION = 11;
    public static final int FITNESS_AVAILABILITY_POSITION = 6;
    public static final int BATTERY_STATE_DATA_POSITION = 12;
    public static final int BATTERY_DATA_POSITION = 9;
    public static final int BATTERY_AVAILABILITY_POSITION = 4;
    public static final int LAST_LOCATION_AVAILABILITY_POSITION = 13;
    public static final int KID_IN_CAR_AVAILABILITY_POSITION = 16;
    public static final int MULTI_BUTTON_DATA_POSITION = 8;
    public static final int OUT_OF_RANGE_AVAILABILITY_POSITION = 17;
    public static final int OUT_OF_RANGE_DATA_POSITION = 17;
    public static final int RESET_MIN_POSITION = 7;
    public static final int UV_AVAILABILITY_POSITION = 2;
    public static final int TEMPERATURE_DATA_POSITION = 7;
    public static final int UV_DATA_POSITION = 6;
    public static final int LOCK_DATA_POSITION = 19;
    public static final int SET_PASSWORD_AVAILABILITY_POSITION = 14;
    public static final int LOCK_AVAILABILITY_POSITION = 19;
    public static final int TEMPERATURE_AVAILABILITY_POSITION = 3;
    public static final int TRACKER_AVAILABILITY_POSITION = 5;
    public static final int FITNESS_MSB_DATA_POSITION = 10;
    public static final int PASSWORD_AVAILABILITY_POSITION = 8;
    public static final int TRACKER_DATA_POSITION = 18;

    /**
     * Creates a new Function instance.
     * @param drawableResId The function drawable.
     * @param functionName The function name.
     * @param functionDescription The function description.
     * @param helpResId The function help drawable.
     * @param showAsItemList Should show as an item list.
     */
    public Function(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        this.drawableResId = drawableResId;
        this.functionName = functionName;
        this.functionDescription = functionDescription;
        this.helpResId = helpResId;
        this.showAsItemList = showAsItemList;
    }

    /**
     * Creates a new Function instance.
     * @param in The parcel in which the function is saved.
     */
    protected Function(Parcel in) {
        // Read order must match writeToParcel exactly: int, string, string, int, byte.
        // functionData is not parceled and starts at 0. notificationManager is set again by its
        // field initializer.
        drawableResId = in.readInt();
        functionName = in.readString();
        functionDescription = in.readString();
        helpResId = in.readInt();
        showAsItemList = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(drawableResId);
        dest.writeString(functionName);
        dest.writeString(functionDescription);
        dest.writeInt(helpResId);
        // The boolean travels as one byte, 1 or 0, and is read back as "not 0".
        dest.writeByte((byte) (showAsItemList ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the function description.
     * @return The function description.
     */
    @SuppressWarnings("unused")
    public String getFunctionDescription() {
        return functionDescription;
    }

    /**
     * Sets the function description.
     * @param functionDescription The function description.
     */
    @SuppressWarnings("unused")
    public void setFunctionDescription(String functionDescription) {
        this.functionDescription = functionDescription;
    }

    /**
     * Gets the function name.
     * @return The function name.
     */
    @SuppressWarnings("WeakerAccess")
    public String getFunctionName() {
        return functionName;
    }

    /**
     * Sets the function name.
     * @param functionName The function name.
     */
    @SuppressWarnings("unused")
    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    /**
     * Gets the function drawable.
     * @return The function drawable.
     */
    public int getDrawableResId() {
        return drawableResId;
    }

    /**
     * Sets the function drawable.
     * @param drawableResId The function drawable.
     */
    @SuppressWarnings("unused")
    public void setDrawableResId(int drawableResId) {
        this.drawableResId = drawableResId;
    }


    /**
     * Checks if the function should be displayed as an item in a list.
     * @return @true if it should be displayed as an item list. Otherwise @false.
     */
    public boolean isShowAsItemList() {
        return showAsItemList;
    }


    /**
     * Sets if the function should be displayed as an item in a list.
     * @param showAsItemList @true if it should be displayed as an item list. Otherwise @false.
     */
    @SuppressWarnings("unused")
    public void setShowAsItemList(boolean showAsItemList) {
        this.showAsItemList = showAsItemList;
    }

    /**
     * Gets the function availability.
     * @return @true if the function is available. Otherwise @false.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean getAvailability(Context context, String macAddress) {
        // Both parts are required. The permission check runs first, and when it fails the
        // preference is not read.
        return checkPermissions(context, macAddress) && PreferencesUtil.isFunctionActive(context, macAddress,
                toString());
    }

    /**
     * Gets the function modal help drawable id.
     * @return The function modal help drawable id.
     */
    public int getHelpResId() {
        return helpResId;
    }

    /**
     * Gets the fragment of the function's preference screen.
     * @return The fragment of the function's preference screen.
     */
    public PreferenceFragment getFragment() {
        // Null means the function has no preference screen. Subclasses that have one override
        // this.
        return null;
    }

    /**
     * Handles the data change of the function.
     * @param context The application context.
     * @param macAddress The mac address of the bluetooth device.
     * @param deviceName The name of the bluetooth device.
     * @param oldArray The old data array.
     * @param newArray The new data array.
     */
    public abstract void dataChanged(Context context, String macAddress, String deviceName, byte[] oldArray, byte[] newArray);

    /**
     * Full screen alert activity.
     * @param context The application context.
     * @param alertText The alert text.
     * @param deviceName The name of the device.
     * @param macAddress The mac address of the device.
     */
    public static void fullScreenAlert(Context context, String alertText, String deviceName, String macAddress) {
        Intent alertIntent = new Intent(context, FullScreenAlertActivity.class);
        // A non-Activity context can only start an activity with this flag.
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertIntent.putExtra("alert_text", alertText);
        alertIntent.putExtra("device_name", deviceName);
        alertIntent.putExtra("mac_address", macAddress);
        context.startActivity(alertIntent);
    }

    /**
     * Extracts the relevant byte data for the function.
     * @param context The application context.
     * @param macAddress The mac address of the device.
     * @param data The data received.
     * @return The relevant byte data for the function.
     */
    @SuppressWarnings("unused")
    public int extractRelevantData(Context context, String macAddress, byte[] data) {
        // The byte is sign-extended. 0xC8 gives -56, and 0xFF gives -1, the same value as "no data
        // position". The index must lie within data, or the read throws.
        if (getDataPositionInArray() >= 0) {
            return data[getDataPositionInArray()];
        } else {
            return -1;
        }
    }

    /**
     * Gets the function position in the array.
     * @return The function position in the array. Returns @-1 if not available.
     */
    public abstract int getAvailabilityPositionInArray();

    /**
     * Gets the function data position in the array.
     * @return The function data position in the array. Returns @-1 if none.
     */
    public abstract int getDataPositionInArray();

    /**
     * Gets the least significant byte position in the array.
     * @return The function lsb data position in the array. Returns @-1 if none.
     */
    public int getLsbPositionInArray() {
        // -1 unless a subclass has a two-byte value (Movement uses 4 and 5).
        return -1;
    }

    /**
     * Gets the most significant byte position in the array.
     * @return The function msb data position in the array. Returns @-1 if none.
     */
    public int getMsbPositionInArray() {
        return -1;
    }

    /**
     * Saves the function availability from the data array to the preferences.
     * @param context The application context.
     * @param macAddress The mac address of the device.
     * @param data The data array.
     */
    @SuppressWarnings("unused")
    public void saveAvailability(Context context, String macAddress, byte[] data) {
        if (getAvailabilityPositionInArray() >= 0) {
            // Signed comparison. 0x01 to 0x7F count as active; 0x00 and 0x80 to 0xFF (-128 to -1)
            // count as inactive. For example, 0x03 is true and 0x80 is false.
            boolean availability = data[getAvailabilityPositionInArray()] >= 0x01;
            // commit() writes synchronously, so a getAvailability right after this sees the new
            // value.
            PreferencesUtil.setFunctionActive(context,
                    macAddress,
                    toString(),
                    availability).commit();
        }
    }

    /**
     * Update the availability of the function with new preferences.
     * @param context The application context.
     * @param macAddress The mac address of the device to be updated.
     * @param availabilityArray The availability array.
     * @param dataArray The data array.
     */
    public void updateAvailability(Context context, String macAddress, byte[] availabilityArray, byte[] dataArray) {
        // Writes the current preference state into the caller's availabilityArray, then saves
        // from that same byte. The stored flag is rewritten with its own value, and
        // availabilityArray now holds 0x01 or 0x00 at that index. dataArray is not used. With
        // position -1, nothing changes.
        if (getAvailabilityPositionInArray() >= 0) {
            availabilityArray[getAvailabilityPositionInArray()] = (byte) (getAvailability(context, macAddress) ? 0x01 : 0x00);
        }
        saveAvailability(context, macAddress, availabilityArray);
    }

    /**
     * Creates a notification for the function.
     * @param context The application context.
     * @param macAddress The mac address of the device.
     * @param deviceName The name of the device.
     * @param isButtonPressed Button was pressed (or not).
     */
    @SuppressWarnings("unused")
    public void createNotification(Context context, String macAddress, String deviceName, boolean isButtonPressed) {
        // The base notification ignores macAddress and isButtonPressed.
        notificationManager.createFunctionNotification(context, this, deviceName);
    }

    /**
     * Creates a new channel for oreo's push notifications
     * @param context The application context.
     * @return The channel id for the notification constructor.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    protected String createNotificationChannel(Context context) {
        // One fixed channel id is shared by every function. Creating a channel that already exists
        // does not change its importance, so a new IMPORTANCE value only applies where the channel
        // is new.
        final String channelId = "AllBe1_Notification";
        NotificationChannel mChannel = new NotificationChannel(channelId,
                "AllBe1 Notification", NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setLightColor(Color.YELLOW);
        // The lock screen shows that a notification exists but hides its contents.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mChannel);

        return channelId;
    }

    /**
     * Tells if the function equals to another function.
     * @param o The other function to compare.
     * @return @True if the functions are the same. otherwise @false.
     */
    @Override
    public boolean equals(Object o) {
        // Equality is by name only, so two different subclasses with the same name are equal.
        return o instanceof Function && ((Function) o).getFunctionName().equals(this.getFunctionName());
    }

    @Override
    public int hashCode() {
        return getFunctionName().hashCode();
    }

    @Override
    public int compareTo(@NonNull Function o) {
        // Functions not shown as list items sort first (0 before 1). Ties return 0, so a stable
        // sort keeps their relative order.
        return (isShowAsItemList() ? 1 : 0) - (o.isShowAsItemList() ? 1 : 0);
    }

    /**
     * Checks if function permission is granted.
     * @param context The application context.
     * @param macAddress The mac address of the device.
     * @return @true if the function is available. otherwise @false.
     */
    public boolean checkPermissions(Context context, String macAddress) {
        // Grants by default; only MultiButtonFunction narrows this.
        return true;
    }

    @Override
    public String toString() {
        return NAME;
    }
}
