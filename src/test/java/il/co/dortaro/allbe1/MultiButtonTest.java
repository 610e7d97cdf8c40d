/*
 * Drives the multi button through Robolectric in two ways. Some tests write the function's
 * per-device preferences and simulate presses on a connected tag, then check the started screen,
 * notification, sent SMS or saved files. Others open FunctionConfigurationActivity and work its
 * preference fragment, contact dialog and permission results. The SharedPreferences file named by
 * the MAC is the shared state: tests write it, the screen edits it and the press handling reads
 * it. press() needs connect() first, and answer() needs a permission request that a preference
 * change has already started.
 */
package il.co.dortaro.allbe1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import model.MultiButtonFunction;
import stand_in.AllBe1Tag;
import stand_in.Host;
import util.PreferencesUtil;

/**
 * The multi button: its screen (action, recipients, text, validation) and what a press on a
 * connected tag stand-in does.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiButtonTest {
    /**
     * Tag address, which is also the name of the SharedPreferences file holding the function's
     * settings, so the tests, the screen and the press handling share one store.
     */
    private static final String MAC = "C4:BE:84:00:00:01";

    /**
     * Set in setUp after Host.start(), so it is the application the service and screens run in.
     */
    private Application app;
    /**
     * Set only by connect(); press() before connect() would throw a NullPointerException.
     */
    private AllBe1Tag tag;

    /** The phone's contacts. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns the same two rows whatever the URI, selection or order. Values go into the
         * requested columns by position, so the caller must ask for exactly two columns (name,
         * then number), or MatrixCursor.addRow throws IllegalArgumentException.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // Row 0, picked by the recipients test; its number is stored without the dash and
            // space, as "0501234567".
            cursor.addRow(new Object[]{"Dana", "050-123 4567"});
            // A number the screen's validation rejects with valid_phone_number_error.
            cursor.addRow(new Object[]{"Operator", "*100#"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write methods change nothing; the tests only read contacts.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Host.start();
        app = Host.application();
        // Registered under the contacts authority, so the app's contact queries reach Contacts
        // above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The phone has a network and a default SMS subscription (Robolectric has neither).
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("42501");
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, the same file the app opens for this device.
        return app.getSharedPreferences(MAC, 0);
    }

    private void activate() {
        // commit() writes synchronously, so the app sees the flag before settle() lets it react.
        PreferencesUtil.setFunctionActive(app, MAC, MultiButtonFunction.NAME, true).commit();
        Host.settle();
    }

    private ActivityController<FunctionConfigurationActivity> open() {
        // The extras name the device and the function shown; the last constructor argument is
        // passed as true.
        Intent intent = new Intent(app, FunctionConfigurationActivity.class)
                .putExtra(FunctionConfigurationActivity.EXTRA_DEVICE_MAC, MAC)
                .putExtra(FunctionConfigurationActivity.EXTRA_FUNCTION, new MultiButtonFunction(R.mipmap.multi,
                        app.getString(R.string.function_name_multi_button), "", R.raw.multi_button_help, true));
        // setup() runs create, start and resume, so the preference fragment exists when the caller
        // looks it up.
        ActivityController<FunctionConfigurationActivity> controller = Robolectric.buildActivity(FunctionConfigurationActivity.class, intent).setup();
        Host.settle();
        return controller;
    }

    private void connect() {
        tag = new AllBe1Tag(MAC);
        Screens.connect(tag);
        // Connecting from the main screen starts screens of its own; clearing them keeps press()
        // from returning one of those instead of what the press started.
        shadowOf(app).clearNextStartedActivities();
        activate();
    }

    /** The tag's button pressed and let go: the screen it started, or null. */
    private Intent press() {
        // Index 8 is set to 1 and then back to 0, with a settle after each change so the app
        // handles the press and the release separately.
        tag.setData(8, 1);
        Host.settle();
        tag.setData(8, 0);
        Host.settle();
        // Null when the press started no activity, as with the second photo press.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pressFindsThePhoneCallsOrTexts() {
        // No ACTION preference has been written yet, so this press shows the find-my-phone alert
        // and notification id 8.
        connect();
        Intent alarm = press();
        assertEquals(app.getString(R.string.find_my_phone_alert), alarm.getStringExtra(FullScreenAlertActivity.ALERT_TEXT));
        Notification pressed = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8);
        assertEquals(app.getString(R.string.panic_button_pressed), pressed.extras.getString(Notification.EXTRA_TEXT));

        // Switching the action only needs a preference write; the next press reads it.
        prefs().edit().putString(FunctionMultiButtonFragment.ACTION, FunctionMultiButtonFragment.ACTION_PHONE_CALL)
                .putStringSet(FunctionMultiButtonFragment.PHONE_NUMBERS, Collections.singleton("0501234567")).commit();
        Intent call = press();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0501234567", call.getDataString());

        prefs().edit().putString(FunctionMultiButtonFragment.ACTION, FunctionMultiButtonFragment.ACTION_SEND_SMS)
                .putString(FunctionMultiButtonFragment.SMS_MESSAGE, "Help").putBoolean(FunctionMultiButtonFragment.SEND_LOCATION, true).commit();
        // Latitude 32.08 and longitude 34.78, formatted with six decimals, give
        // "32.080000,34.780000". Under the German locale a default-locale format would give
        // "32,080000", so the assertion shows the text is built independently of the locale.
        Host.setPhoneLocation(32.08, 34.78);
        // A phone set to a language that writes decimal commas still sends a working link.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            press();
        } finally {
            // Restores the locale even if the press throws, so later tests run in the usual one.
            Locale.setDefault(locale);
        }
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0501234567", sms.getDestinationAddress());
        assertEquals("Help\n\nLast known location:\nhttp://maps.google.com/?q=32.080000,34.780000", sms.getText());

        // Without the location permission the text still goes, without the link.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // SEND_SMS and SEND_LOCATION are still set from the step before; only the permission
        // changed.
        press();
        assertEquals("Help", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void pressTakesPhotosAndRecordsAudio() {
        connect();
        prefs().edit().putString(FunctionMultiButtonFragment.ACTION, FunctionMultiButtonFragment.ACTION_TAKE_PHOTO).commit();
        // The first photo press starts CameraPreviewDialog, which the test builds from the
        // returned intent.
        Intent camera = press();
        ActivityController<CameraPreviewDialog> preview = Robolectric.buildActivity(CameraPreviewDialog.class, camera).setup();
        // Advances the clock one second so the preview can take its photo.
        Host.idleFor(1000);
        // With the preview already open a second press starts no new screen, yet two .jpg files
        // exist afterwards.
        assertNull(press());
        File[] photos = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(2, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        // The preview is closed before the action changes to audio.
        preview.pause().stop().destroy();

        prefs().edit().putString(FunctionMultiButtonFragment.ACTION, FunctionMultiButtonFragment.ACTION_CAPTURE_AUDIO).commit();
        // Presses toggle recording: the first starts it, the second stops it and leaves one .m4a
        // file.
        press();
        assertTrue(AudioCaptureService.isRecording());
        press();
        assertFalse(AudioCaptureService.isRecording());
        File[] recordings = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles();
        assertEquals(1, recordings.length);
        assertTrue(recordings[0].getName().endsWith(".m4a"));
    }

    @Test
    public void recipientsAreChosenFromTheContactsWithTheirNames() {
        FunctionConfigurationActivity screen = open().get();
        // The fragment is found by the tag the activity adds it under.
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentByTag("functionConfigurationFragment");
        ((ListPreference) fragment.findPreference(FunctionMultiButtonFragment.ACTION)).setValue(FunctionMultiButtonFragment.ACTION_SEND_SMS);

        ((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        AlertDialog contacts = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks row 0 ("Dana"); the positive button then stores the number and the name side by
        // side.
        contacts.getListView().performItemClick(null, 0, 0);
        contacts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Collections.singleton("0501234567"), prefs().getStringSet(FunctionMultiButtonFragment.PHONE_NUMBERS, null));
        assertEquals(Collections.singleton("Dana"), prefs().getStringSet(FunctionMultiButtonFragment.CONTACT_NAMES, null));
        // The summary lists each chosen name followed by a newline: one recipient gives "Dana\n".
        assertEquals("Dana\n", fragment.findPreference(FunctionMultiButtonFragment.PHONE_NUMBERS).getSummary().toString());

        ((EditTextPreference) fragment.findPreference(FunctionMultiButtonFragment.SMS_MESSAGE)).setText("Help");
        // With recipients and text set and the function active, Back is allowed to finish the
        // screen.
        activate();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDeniedPermissionPutsTheFindMyPhoneActionBack() {
        // Because CALL_PHONE is denied, choosing a call must go through a permission request.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        ActivityController<FunctionConfigurationActivity> controller = open();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentByTag("functionConfigurationFragment");
        ListPreference action = (ListPreference) fragment.findPreference(FunctionMultiButtonFragment.ACTION);
        action.setValue(FunctionMultiButtonFragment.ACTION_PHONE_CALL);
        // Denied, so the action goes back to find-my-phone, which needs no permission.
        answer(controller, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_DENIED);
        assertEquals(FunctionMultiButtonFragment.ACTION_FIND_MY_PHONE, action.getValue());
    }

    /** The permission screen's answer, as the system hands it back. */
    private void answer(ActivityController<FunctionConfigurationActivity> controller, String permission, int result) {
        // Takes the request the screen started for its result. With no pending request this is
        // null and .intent throws, so each answer() call must match one request, in the order they
        // were made.
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // A grant is mirrored in the app's permission state, because the screen may re-check it. A
        // denial leaves the state the test set earlier.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permission);
        }
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        // The permission screen covered this one.
        controller.pause().resume();
        Host.idle();
    }

    @Test
    public void permissionsAskedOneAfterTheOtherKeepTheChosenAction() {
        // A new phone: contacts and SMS not given yet. Both are asked for, the second after the first.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        ActivityController<FunctionConfigurationActivity> controller = open();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentByTag("functionConfigurationFragment");
        ListPreference action = (ListPreference) fragment.findPreference(FunctionMultiButtonFragment.ACTION);
        // The action stays SEND_SMS while the requests are pending, not reverted early.
        action.setValue(FunctionMultiButtonFragment.ACTION_SEND_SMS);
        Host.idle();
        assertEquals(FunctionMultiButtonFragment.ACTION_SEND_SMS, action.getValue());
        // Contacts are asked for first and SMS second; each answer() takes the next pending
        // request.
        answer(controller, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        answer(controller, Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
        assertEquals(app.getString(R.string.send_sms), action.getSummary().toString());

        // Location for the text refused: only the location is let go.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Recipients are stored first so the test can show that the location refusal leaves them
        // alone.
        prefs().edit().putStringSet(FunctionMultiButtonFragment.PHONE_NUMBERS, Collections.singleton("0501234567")).commit();
        CheckBoxPreference location = (CheckBoxPreference) fragment.findPreference(FunctionMultiButtonFragment.SEND_LOCATION);
        // Checking the box starts the location request that the next line answers.
        location.setChecked(true);
        answer(controller, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertEquals(FunctionMultiButtonFragment.ACTION_SEND_SMS, action.getValue());
        assertEquals(Collections.singleton("0501234567"), prefs().getStringSet(FunctionMultiButtonFragment.PHONE_NUMBERS, null));
        assertFalse(location.isChecked());

        // A call chosen while its permission is still being asked for: the screen is set for a call.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // Starts a CALL_PHONE request that is never answered; the action and summary change at
        // once.
        action.setValue(FunctionMultiButtonFragment.ACTION_PHONE_CALL);
        assertEquals(app.getString(R.string.call_phone), action.getSummary().toString());
        // With a call chosen, the SMS text preference is disabled.
        assertFalse(fragment.findPreference(FunctionMultiButtonFragment.SMS_MESSAGE).isEnabled());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void leavingIsRefusedUntilTheActionHasWhatItNeeds() {
        prefs().edit().putString(FunctionMultiButtonFragment.ACTION, FunctionMultiButtonFragment.ACTION_SEND_SMS).commit();
        // Each row holds the recipients, the message text and the error id the refusal must show:
        // no recipients gives empty_phone_number, "*100#" gives valid_phone_number_error, and a
        // valid number with empty text gives empty_sms_text_error.
        Object[][] cases = {{new HashSet<String>(), "Help", R.string.empty_phone_number},
                {Collections.singleton("*100#"), "Help", R.string.valid_phone_number_error},
                {Collections.singleton("0501234567"), "", R.string.empty_sms_text_error}};
        for (Object[] refused : cases) {
            prefs().edit().putStringSet(FunctionMultiButtonFragment.PHONE_NUMBERS, (Set<String>) refused[0])
                    .putString(FunctionMultiButtonFragment.SMS_MESSAGE, (String) refused[1]).commit();
            activate();
            // A fresh screen per case, so the latest dialog belongs to this case's Back press.
            FunctionConfigurationActivity screen = open().get();
            screen.onBackPressed();
            assertFalse(screen.isFinishing());
            assertFalse(PreferencesUtil.isFunctionActive(app, MAC, MultiButtonFunction.NAME));
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(app.getString((Integer) refused[2]), message.getText().toString());
        }
    }
}
