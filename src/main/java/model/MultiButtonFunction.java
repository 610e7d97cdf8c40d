/*
 * Reacts to the device's button byte at index 8: dataChanged records the byte and, on a press
 * edge, calls createNotification, which builds a notification and runs the action chosen in the
 * device's "panic_action" preference. Availability is the base check, but checkPermissions is
 * overridden so the function only counts as available when the Android permission needed by the
 * selected action is granted. Every notification posted here uses the data position 8 as its id,
 * so each new post replaces the previous one.
 */
package model;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.preference.PreferenceFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import il.co.dortaro.allbe1.AudioCaptureService;
import il.co.dortaro.allbe1.CameraPreviewDialog;
import il.co.dortaro.allbe1.FullScreenAlertActivity;
import il.co.dortaro.allbe1.FunctionMultiButtonFragment;
import il.co.dortaro.allbe1.R;

public class MultiButtonFunction extends Function {

    public static final String NAME = "MultiButton";
    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order the base
     * writeToParcel wrote them.
     */
    public static final Creator<MultiButtonFunction> CREATOR = new Creator<MultiButtonFunction>() {
        @Override
        public MultiButtonFunction createFromParcel(Parcel in) {
            return new MultiButtonFunction(in);
        }

        @Override
        public MultiButtonFunction[] newArray(int size) {
            return new MultiButtonFunction[size];
        }
    };

    /**
     * Creates a new instance for the function.
     * @param drawableResId The function drawable resource id.
     * @param functionName The function name.
     * @param functionDescription The function description.
     * @param helpResId The function modal resource id.
     * @param showAsItemList Show as an item in a list.
     */
    public MultiButtonFunction(int drawableResId, String functionName, String functionDescription, int helpResId, boolean showAsItemList) {
        super(drawableResId, functionName, functionDescription, helpResId, showAsItemList);
    }

    /**
     * Creates a new instance of the function.
     * @param in The parcel in which the function was saved.
     */
    public MultiButtonFunction(Parcel in) {
        super(in);
    }

    @Override
    public void dataChanged(Context context, String macAddress, String deviceName, byte[] oldArray, byte[] newArray) {
        // Stored even when the function is unavailable, so functionData tracks the latest byte
        // regardless of preferences.
        functionData = newArray[getDataPositionInArray()];

        // Fires only on a 0 to 1 transition: holding at 1, or going 1 to 0, does nothing.
        // Availability is tested last, so preferences and permissions are read only on an actual
        // press.
        if (oldArray[getDataPositionInArray()] == 0 && newArray[getDataPositionInArray()] == 1
                // Check if function is available before alerting (may not be synced with prefs)
                && getAvailability(context, macAddress)) {
            createNotification(context, macAddress, deviceName, true);
        }
    }

    /**
     * Creates a notification for the function.
     * @param context The application context.
     * @param macAddress The mac address of the device.
     * @param deviceName The name of the device.
     * @param isButtonPressed Button was pressed (or not).
     */
    @SuppressWarnings("deprecation")
    @Override
    public void createNotification(final Context context, String macAddress, String deviceName, boolean isButtonPressed) {
        long[] vibrateData = {0, 500};
        // On API levels below O no channel is created and this empty id is passed to
        // NotificationCompat.Builder.
        String channelId  = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(context);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // The builder keeps this vibration pattern; case "3" reuses the same builder, so its
        // rebuilt notification still vibrates.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setVibrate(vibrateData);
        Notification notification = builder.setSmallIcon(this.getDrawableResId())
                .setContentTitle(deviceName)
                .setContentText(context.getString(R.string.panic_button_pressed)).build();

        if (notification != null) {
            // Defaults to "0", the full-screen alert, when the device has no stored action; values
            // other than "0" to "4" run no action but still post the notification below.
            String preferenceString = context.getSharedPreferences(macAddress, Context.MODE_PRIVATE).
                    getString("panic_action", "0");
            // The action runs only for a real press and when no full-screen alert is already
            // showing; the notification is still posted otherwise.
            if (!FullScreenAlertActivity.isActive() && isButtonPressed) {
                switch (preferenceString) {
                    case "0":
                        if (!FullScreenAlertActivity.isActive()) {
                            fullScreenAlert(context, context.getString(R.string.find_my_phone_alert), deviceName, macAddress);
                        }
                        break;
                    case "1":
                        FunctionMultiButtonFragment.callNumber(macAddress, context);
                        break;
                    case "2":
                        FunctionMultiButtonFragment.sendSms(macAddress, context);
                        break;
                    case "3":
                        // Rebuilt from the same builder with the default notification sound added.
                        notification = builder.setSmallIcon(this.getDrawableResId())
                                .setContentTitle(deviceName)
                                .setSound(alarmSound)
                                .setContentText(context.getString(R.string.panic_button_pressed)).build();
                        // If the preview dialog is already open, a "take_a_photo" broadcast is
                        // sent instead of opening it again.
                        if (!CameraPreviewDialog.isRunning) {
                            FunctionMultiButtonFragment.takePhoto(context);
                        } else {
                            context.sendBroadcast(new Intent("take_a_photo"));
                        }
                        break;
                    case "4":
                        // Acts as a toggle: the first press starts recording and posts no
                        // notification, the next press stops it.
                        if (!AudioCaptureService.isRecording()) {
                            AudioCaptureService.startRecording(context, deviceName);
                        } else {
                            // A fresh builder gives the stop notification a double vibration (0,
                            // 500, 200, 500 ms) and no sound.
                            builder = new NotificationCompat.Builder(context, channelId);
                            builder.setVibrate(new long[]{0, 500, 200, 500});
                            notification = builder.setSmallIcon(this.getDrawableResId())
                                    .setContentTitle(deviceName)
                                    .setContentText(context.getString(R.string.panic_button_pressed)).build();
                            AudioCaptureService.stopRecording(context);
                            mNotificationManager.notify(this.getDataPositionInArray(), notification);
                        }
                        break;
                }
            }

            // Action "4" posts its own notification above, only when stopping.
            if (!preferenceString.equals("4")) {
                mNotificationManager.notify(this.getDataPositionInArray(), notification);
            }
        }
    }

    @Override
    public boolean checkPermissions(Context context, String macAddress) {
        // Same key and "0" default as createNotification, so the permission checked matches the
        // action that will run.
        String panicPreferences = context.getSharedPreferences(macAddress, Context.MODE_PRIVATE).
                getString("panic_action", "0");

        // Actions "1" to "4" need CALL_PHONE, SEND_SMS, CAMERA and RECORD_AUDIO respectively; "0"
        // and unknown values need none.
        switch (panicPreferences) {
            case "1":
                return (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
                        PackageManager.PERMISSION_GRANTED);
            case "2":
                return (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
                        PackageManager.PERMISSION_GRANTED);
            case "3":
                return (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED);
            case "4":
                return (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED);
        }

        return true;
    }

    /**
     * Gets the fragment of the function's preference screen.
     * @return The fragment of the function's preference screen.
     */
    @Override
    public PreferenceFragment getFragment() {
        return FunctionMultiButtonFragment.newInstance();
    }

    @Override
    public int getAvailabilityPositionInArray() {
        // With -1, the base saveAvailability and updateAvailability skip the array entirely, so
        // availability comes only from the stored preference and checkPermissions.
        return -1;
    }

    @Override
    public int getDataPositionInArray() {
        // Also used as the notification id in createNotification.
        return MULTI_BUTTON_DATA_POSITION;
    }

    @Override
    public String toString() {
        return NAME;
    }
}
