/*
 * Checks the alerts the app raises from a connected AllBe1Tag's data. Each test starts from
 * Host.start(), an advertising tag, a set-up MainActivity and the first device row connected.
 * Functions are then switched on through PreferencesUtil, and per-device settings are written to
 * the SharedPreferences file named after the MAC. Alerts are read back as the ALERT_TEXT extra of
 * the next activity started from the application, and notifications through the shadow
 * NotificationManager. The helpers clear the queue of started activities after each read, so one
 * check never sees an earlier alert.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import il.co.dortaro.allbe1.DeviceAdmin;
import il.co.dortaro.allbe1.FullScreenAlertActivity;
import il.co.dortaro.allbe1.MainActivity;
import il.co.dortaro.allbe1.R;
import stand_in.AllBe1Tag;
import stand_in.Host;
import util.PreferencesUtil;

/**
 * Alerts a connected tag stand-in raises through its data: each function made active as the user
 * does, then the tag's bytes pushed as notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionAlertsTest {
    /**
     * Also names the per-device preferences file, and its hashCode is the id of the disconnect
     * notification.
     */
    private static final String MAC = "C4:BE:84:00:00:01";
    /**
     * Registered with ShadowMediaPlayer in the first test, with a 1000 ms duration, so the alarm
     * sound can be prepared and played.
     */
    private static final String SOUND = "content://media/internal/audio/media/7";

    private Application app;
    private AllBe1Tag tag;
    private MainActivity main;

    @Before
    public void setUp() {
        Host.start();
        app = Host.application();
        tag = new AllBe1Tag(MAC);
        tag.advertise();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        connect();
    }

    /**
     * Measuring and laying out the RecyclerView by hand gives it child views; without a layout,
     * getChildAt(0) has no row to click. Activities started while connecting are cleared so they
     * are not read as alerts.
     */
    private void connect() {
        RecyclerView devices = main.findViewById(android.R.id.list);
        devices.measure(0, 0);
        devices.layout(0, 0, 720, 400);
        devices.getChildAt(0).findViewById(R.id.connectButton).performClick();
        Host.settle();
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * commit() writes synchronously, and settling lets the app react to the new active function
     * before the next push.
     */
    private void on(String function) {
        PreferencesUtil.setFunctionActive(app, MAC, function, true).commit();
        Host.settle();
    }

    private String string(int id) {
        return app.getString(id);
    }

    /** The text of the full-screen alert started since the last call, or null. */
    private String alert() {
        // Returns null when nothing was started; clearing afterwards means the next call sees only
        // newer starts.
        Intent intent = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return intent == null ? null : intent.getStringExtra(FullScreenAlertActivity.ALERT_TEXT);
    }

    /** The tag notifies a new data byte. */
    private String push(int index, int value) {
        tag.setData(index, value);
        Host.settle();
        return alert();
    }

    /**
     * The tag's signal changes: the app reads it on one notification and stamps it (byte 17) on
     * the next. What the first one raised, with the signal before, is dropped.
     */
    private String signal(int rssi) {
        tag.setRssi(rssi);
        tag.notifyData();
        Host.settle();
        alert();
        // Writing 0 to byte 0 only sends a notification that carries the new signal; no byte-0
        // function is active where signal is used.
        return push(0, 0);
    }

    @Test
    public void humanDetectionNotifiesAndSoundsTheTagsAlarmUntilCancelled() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The phone: silent, sound policy access given, the tag's sound playable, and the enforced
        // system stream the alarm plays on (Robolectric keeps none) following the alarm stream.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SOUND)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Map<Integer, Object> streams = ReflectionHelpers.getField(shadowOf(audio), "streamStatus");
        streams.put(7, streams.get(AudioManager.STREAM_ALARM));
        app.getSharedPreferences(MAC, 0).edit().putString("device_name", "Bag").putString("audio", SOUND)
                .putBoolean(FullScreenAlertActivity.OVERRIDE_SILENT_MODE, true).commit();
        on(PirFunction.NAME);

        // Byte 0 at 30 is the lowest value that raises human detection (29 does not, per the next
        // test); the notification uses Function.PIR_DATA_POSITION as its id.
        tag.setData(0, 30);
        Host.settle();
        Notification notification = shadowOf(notifications).getNotification(Function.PIR_DATA_POSITION);
        assertEquals("Bag", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(string(R.string.function_human_detection), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The same intent builds the alarm twice, once closed by the cancel button and once by
        // Back; both ways must stop the ringtone and finish.
        for (boolean cancel : new boolean[]{true, false}) {
            ActivityController<FullScreenAlertActivity> controller = Robolectric.buildActivity(FullScreenAlertActivity.class, intent).setup();
            FullScreenAlertActivity alarm = controller.get();
            // The private ringtone field is read by reflection, since the test has no other way to
            // reach the playing sound.
            Ringtone sound = ReflectionHelpers.getField(alarm, "ringtone");
            assertEquals(SOUND, sound.getUri().toString());
            assertTrue(sound.isPlaying());
            assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
            assertEquals(string(R.string.human_detection_activated), ((TextView) alarm.findViewById(R.id.alertText)).getText().toString());
            assertEquals("Bag", ((TextView) alarm.findViewById(R.id.deviceName)).getText().toString());
            if (cancel) {
                alarm.findViewById(R.id.cancel).performClick();
            } else {
                alarm.onBackPressed();
            }
            assertFalse(sound.isPlaying());
            assertTrue(alarm.isFinishing());
            // Tearing the controller down fully keeps the next round from sharing a live activity.
            controller.pause().stop().destroy();
        }

        // The phone turned: the screen is made again, and the first sound stops.
        ActivityController<FullScreenAlertActivity> controller = Robolectric.buildActivity(FullScreenAlertActivity.class, intent).setup();
        Ringtone sound = ReflectionHelpers.getField(controller.get(), "ringtone");
        // After recreate, the first instance's ringtone must not keep playing next to the new
        // instance's.
        controller.recreate();
        assertFalse(sound.isPlaying());
        controller.pause().stop().destroy();
    }

    /**
     * Byte 0 at 29 is silent, 30 alerts, and 60 right after is silent. After 5 s, with
     * pir_sensitivity "-1" selecting the custom value 50, 49 is silent and 50 alerts. Movement on
     * byte 3 alerts on 1, stays silent on a repeated 1, and alerts again only after the byte drops
     * to 0.
     */
    @Test
    public void humanDetectionAndMovementRules() {
        on(PirFunction.NAME);
        assertNull(push(0, 29));
        assertEquals(string(R.string.human_detection_activated), push(0, 30));
        assertNull(push(0, 60));
        Host.idleFor(5000);
        app.getSharedPreferences(MAC, 0).edit().putString("pir_sensitivity", "-1").putString("pir_custom_sensitivity", "50").commit();
        assertNull(push(0, 49));
        assertNotNull(push(0, 50));

        on(MovementFunction.NAME);
        assertEquals(string(R.string.movement_detected), push(3, 1));
        assertNull(push(3, 1));
        push(3, 0);
        assertNotNull(push(3, 1));
    }

    /**
     * With threshold 5 on byte 6, 4 is silent, 5 alerts and 6 is silent. Setting
     * uv_re_notify_value to 1 gives one more alert, then silence until 5 s pass. Pushing 0 at the
     * end leaves UV below threshold before the thermometer part. For the 10 to 30 °C range, 24 °C
     * is silent and 36 °C alerts. Raw 0 right after is silent, and 30 s later 6 °C, below the low
     * end, alerts.
     */
    @Test
    public void uvAndTemperatureRules() {
        app.getSharedPreferences(MAC, 0).edit().putInt("uv_threshold", 5).putString("temp_range", "10:30:c").commit();
        on(UvFunction.NAME);
        assertNull(push(6, 4));
        assertEquals(string(R.string.uv_threshold_reached), push(6, 5));
        assertNull(push(6, 6));
        app.getSharedPreferences(MAC, 0).edit().putInt("uv_re_notify_value", 1).commit();
        assertNotNull(push(6, 6));
        assertNull(push(6, 6));
        Host.idleFor(5000);
        assertNotNull(push(6, 6));
        push(6, 0);

        on(ThermometerFunction.NAME);
        // Raw 20 reads 24 °C, 30 reads 36 °C, 5 reads 6 °C.
        assertNull(push(7, 20));
        assertEquals(string(R.string.temperature_range_alert), push(7, 30));
        assertNull(push(7, 0));
        Host.idleFor(30000);
        assertNotNull(push(7, 5));
    }

    /**
     * With the setting at -85, a first reading of -90 is silent. After 10 s, -84 is silent and -85
     * alerts. Kid in car stays silent at -80 for 14 s and alerts once 15 s have passed. After a
     * reading of -70, nothing follows even 15 s later.
     */
    @Test
    public void outOfRangeAndKidInCarRules() {
        app.getSharedPreferences(MAC, 0).edit().putString("out_of_range_sensitivity", "-85").commit();
        on(OutOfRangeFunction.NAME);
        assertNull(signal(-90));
        Host.idleFor(10000);
        assertNull(signal(-84));
        assertEquals(string(R.string.out_of_range_alert), signal(-85));

        // Out of range is switched off first so its alerts cannot be mistaken for kid-in-car ones.
        PreferencesUtil.setFunctionActive(app, MAC, OutOfRangeFunction.NAME, false).commit();
        on(KidInCarFunction.NAME);
        assertNull(signal(-80));
        Host.idleFor(14000);
        assertNull(signal(-80));
        Host.idleFor(1000);
        assertEquals(string(R.string.kid_in_car_alert), push(0, 0));
        assertNull(signal(-70));
        Host.idleFor(15000);
        assertNull(push(0, 0));
    }

    /**
     * Making DeviceAdmin the active admin lets the app set a password. When the tag goes out of
     * range, the lock password 123456 is set after 10 s, with a success toast, a kid-in-car alert
     * and a disconnect notification keyed by MAC.hashCode(). Searching and reconnecting resets the
     * password to an empty string.
     */
    @Test
    public void tagGoingAwayLocksThePhoneAndReconnectingUnlocksIt() {
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policy).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        app.getSharedPreferences(MAC, 0).edit().putString("lock_password", "123456").putString("device_name", "Bag").commit();
        on(LockFunction.NAME);
        on(KidInCarFunction.NAME);

        tag.setInRange(false);
        Host.settle();
        // The app tries to reconnect for 10 s, then gives the tag up.
        Host.idleFor(10000);
        assertEquals("123456", shadowOf(policy).getLastSetPassword());
        assertEquals(string(R.string.lock_active_success), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.kid_in_car_alert), alert());
        Notification gone = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MAC.hashCode());
        assertEquals(string(R.string.device_disconnected), gone.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bag", gone.extras.getString(Notification.EXTRA_TEXT));

        tag.setInRange(true);
        main.findViewById(R.id.searchBluetoothDevices).performClick();
        Host.settle();
        connect();
        assertEquals("", shadowOf(policy).getLastSetPassword());
    }
}
