package model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import il.co.dortaro.allbe1.BluetoothLeService;
import il.co.dortaro.allbe1.R;

/**
 * The AllBe1NotificationManager class manages all the notifications sent to the user.
 */
public class AllBe1NotificationManager {

    /**
     * Fixed non-zero id, since startForeground rejects 0. Reusing it makes each call update the
     * same notification.
     */
    private static final int SERVICE_NOTIFICATION_ID = 1010;
    private static AllBe1NotificationManager instance;

    /**
     * Single private constructor to initiate AllBe1NotificationManager
     */
    private AllBe1NotificationManager() {
    }

    /**
     * @return the private AllBe1NotificationManager instance.
     */
    public static AllBe1NotificationManager getInstance() {
        // Created lazily on first call.
        if (instance == null) instance = new AllBe1NotificationManager();
        return instance;
    }

    /**
     * Sends a notification about the function that was out of range.
     * @param context - the context from which this function was called.
     * @param function - a Function object
     * @param deviceName - the name of the device holding the given function.
     */
    public void createFunctionNotification(Context context, Function function, String deviceName) {
        // Below Android O no channel exists, so an empty channel id is passed.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = createNotificationChannel(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // The pattern is off/on in milliseconds: wait 1000 ms, then vibrate for 1000 ms.
        builder.setVibrate(new long[]{1000, 1000});
        Notification notification = builder.setSmallIcon(function.getDrawableResId())
                .setContentTitle(deviceName)
                .setContentText(function.getFunctionName())
                .build();
        // The id is the function's data position, so a new alert for the same position replaces
        // the previous one, whichever device raised it.
        if (notification != null)
            notificationManager.notify(function.getDataPositionInArray(), notification);
    }


    /**
     * Sends a notification that the given device was disconnected.
     * @param context       - the context from which this function was called.
     * @param deviceMacAddress    - the MAC address of the device which was disconnected.
     */
    public void createDisconnectNotification(Context context, String deviceMacAddress) {

        // Each device has its own preferences file named by its MAC. "AllBe1" shows when no
        // device_name is stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences(deviceMacAddress, Context.MODE_PRIVATE);

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = createNotificationChannel(context);
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.device_disconnected))
                .setContentText(sharedPreferences.getString("device_name", "AllBe1"))
                .setSmallIcon(R.mipmap.tracker)
                .setSound(Function.alarmSound)
                .setVibrate(new long[]{1000, 1000})
                .setGroup("disconnected_devices_group")
                .build();

        // The id derives from the MAC, so repeated disconnects of one device replace its
        // notification instead of stacking.
        int id = deviceMacAddress.hashCode();
        NotificationManagerCompat.from(context).notify(id, notification);
    }

    /**
     * Sets the service as a Foreground service, so Android won't be able to easily dismiss it.
     * The notification has a "Disconnect All" action, which sends an Intent to the
     * BluetoothLeService class to close all connected devices.
     *
     * @param service - the service to put in the foreground.
     */
    public void startServiceForeground(Service service) {

        Intent intent = new Intent(service, BluetoothLeService.class);
        intent.setAction("close_all_gatt_devices");
        // With request code 0 and FLAG_CANCEL_CURRENT, an earlier PendingIntent for this intent is
        // cancelled, so only the newest action stays valid. The intent arrives as a start command
        // to the service.
        PendingIntent pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(service.getBaseContext());
        }

        // Notification for a foreground service. Used to disallow Android to leave the service.
        Notification notification = new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.allbe1_logo)
                .setContentTitle(service.getString(R.string.allbe1_devices_connected))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        service.getString(R.string.disconnect_all),
                        pendingIntent)
                .build();
        service.startForeground(SERVICE_NOTIFICATION_ID, notification);           // Set service as foreground
    }


    /**
     * Creating a channel that already exists is allowed, so this can run before every
     * notification. An existing channel keeps any importance the user has changed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(Context context) {
        String channelId = "AllBe1_BLE";
        String channelName = "AllBe1 BLE Service";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        chan.setLightColor(Color.YELLOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Passing true also removes the foreground notification.
     */
    public void stopServiceForeground(Service service) {
        service.stopForeground(true);
    }
}
