/*
 * Walks the app's screens with a simulated tag, as a user would. It connects from MainActivity's
 * list and opens FunctionsActivity and DevicePreferencesActivity from the intents each screen
 * starts. It taps preferences, the tracker card, the about dialog and the language menu, then
 * checks the tag, the service's device record and SharedPreferences. Each lifecycle is stepped by
 * hand through ActivityController. The main and functions fields carry controllers between
 * helpers, so settings(), locate() and row() need main set by launch() or connected() first.
 */
package il.co.dortaro.allbe1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stand_in.AllBe1Tag;
import stand_in.Host;

/**
 * Device settings, locating a tag (tracker, last known location) and the main menu, through the
 * app's screens with the tag stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndLocateTest {
    /**
     * Also names the SharedPreferences file the device settings are written to.
     */
    private static final String MAC = "C4:BE:84:00:00:01";

    /**
     * From Host.start(); one test replaces it with a service started while the location permission
     * is denied.
     */
    private BluetoothLeService service;
    /**
     * Set by launch() or connected(). After a recreation it holds the new activity, which the
     * language test relies on.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set only by settings(); tearDown destroys it if it is still alive.
     */
    private ActivityController<FunctionsActivity> functions;

    @Before
    public void setUp() {
        service = Host.start();
    }

    @After
    public void tearDown() {
        // FunctionsActivity.isForeground() is static: a screen left open would keep the next
        // test's MainActivity from opening it.
        if (functions != null && !functions.get().isDestroyed()) {
            functions.destroy();
        }
    }

    private MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        return main.get();
    }

    private View row(int position) {
        RecyclerView list = main.get().findViewById(android.R.id.list);
        // An exact size and a layout make the RecyclerView create its row views; without them
        // getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // Indexes the child views laid out on the list.
        return list.getChildAt(position);
    }

    private void clickConnect() {
        // Settles afterwards so connecting, disconnecting or asking for a password has run before
        // the next check.
        row(0).findViewById(R.id.connectButton).performClick();
        Host.settle();
    }

    private AllBe1Tag connected(AllBe1Tag tag) {
        main = Screens.connect(tag);
        return tag;
    }

    /** The functions screen MainActivity opened, then its settings; each leaves the one below. */
    private ActivityController<DevicePreferencesActivity> settings() {
        // Main is paused and stopped as if covered. Its next started activity must be
        // FunctionsActivity, which connecting opened.
        main.pause().stop();
        functions = Robolectric.buildActivity(FunctionsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        Host.settle();
        // The settings menu item starts DevicePreferencesActivity, built below from the started
        // intent.
        shadowOf(functions.get()).clickMenuItem(R.id.action_settings);
        functions.pause().stop();
        ActivityController<DevicePreferencesActivity> settings =
                Robolectric.buildActivity(DevicePreferencesActivity.class, shadowOf(functions.get()).getNextStartedActivity()).setup();
        Host.settle();
        return settings;
    }

    /** Back from the settings through the functions screen to the main screen. */
    private void backToMain(ActivityController<DevicePreferencesActivity> settings) {
        // Screens close from the top down; the functions screen is shown again briefly before it
        // is destroyed, as Back would do.
        settings.pause().stop().destroy();
        functions.restart().resume().pause().stop().destroy();
        main.restart().resume();
        Host.settle();
    }

    /** Taps the preference as a user does, and types the text into its dialog, if given. */
    private static void tap(ActivityController<DevicePreferencesActivity> settings, String key, String text) {
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.preferencesContent);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Clicks the list index whose item is the preference itself, so the click runs through the
        // preference screen as a tap on the list does (opening a dialog or toggling a checkbox).
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == fragment.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        if (text != null) {
            // The latest dialog is the one the tap opened; its first EditText takes the text, and
            // OK stores it.
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            Screens.find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Host.settle();
    }

    private static SharedPreferences prefs() {
        return Host.application().getSharedPreferences(MAC, 0);
    }

    private static String string(int id, Object... args) {
        // Formats the string resource with args, as the screens do.
        return Host.application().getString(id, args);
    }

    @Test
    public void settingsWriteThePasswordToTheTagWhichAsksForItAtTheNextConnect() {
        AllBe1Tag tag = new AllBe1Tag(MAC);
        // Shown as the firmware_revision summary once the settings screen reads it from the tag.
        tag.setFirmwareRevision("2.7");
        connected(tag);
        ActivityController<DevicePreferencesActivity> settings = settings();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.preferencesContent);
        assertEquals("2.7", fragment.findPreference("firmware_revision").getSummary().toString());

        // The password is stored before it is enabled. Each digit of "654321" becomes its numeric
        // value in the tag's bytes: {6, 5, 4, 3, 2, 1}.
        tap(settings, "device_password", "654321");
        tap(settings, "enable_password", null);
        assertArrayEquals(new byte[]{6, 5, 4, 3, 2, 1}, tag.getPassword());
        tap(settings, "device_auto_connect", null);
        // The setting reaches both the preferences file and the service's device record.
        assertTrue(prefs().getBoolean("device_auto_connect", false));
        assertTrue(service.getAllBe1Device(MAC).isShouldAutoConnect());

        backToMain(settings);
        // Connect is clicked twice; after the second click the dialog asks for the password,
        // formatted with the device name.
        clickConnect();
        clickConnect();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.shows(asked.getWindow().getDecorView(), string(R.string.enter_password, "AllBe1")));
    }

    @Test
    public void newNameShowsOnTheRowAndInAlerts() {
        connected(new AllBe1Tag(MAC));
        ActivityController<DevicePreferencesActivity> settings = settings();
        tap(settings, "device_name", "Keys");
        // Alerts take the name from the connection's device.
        assertEquals("Keys", service.getAllBe1Device(MAC).getDeviceName());
        settings.pause().stop().destroy();
        // The toolbar title is checked after resume, so the resumed screen is the one shown the
        // new name.
        functions.restart().resume();
        assertEquals("Keys", ((android.support.design.widget.CollapsingToolbarLayout)
                functions.get().findViewById(R.id.collapsingToolBarLayout)).getTitle().toString());
        functions.pause().stop().destroy();
        main.restart().resume();
        Host.settle();
        assertEquals("Keys", ((TextView) row(0).findViewById(R.id.bluetoothDeviceName)).getText().toString());
    }

    @Test
    public void passwordIsSixDigitsAndOnOnlyWithOneStored() {
        AllBe1Tag tag = connected(new AllBe1Tag(MAC));
        ActivityController<DevicePreferencesActivity> settings = settings();
        tap(settings, "enable_password", null);
        // Enabling the password with none stored is refused with a toast and leaves the switch
        // off.
        assertEquals(string(R.string.device_prefs_password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("enable_password", false));
        // Five digits are not accepted: the stored password stays empty and the tag's bytes stay
        // unchanged.
        tap(settings, "device_password", "12345");
        assertEquals("", prefs().getString("device_password", ""));
        assertArrayEquals(new byte[6], tag.getPassword());
    }

    @Test
    public void passwordReadFromTheTagTurnsOffAndOnAgain() {
        // This tag has a password, so connecting opens a dialog asking for it.
        AllBe1Tag tag = connected(new AllBe1Tag(MAC, "AllBe1", "123456"));
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.find(asked.getWindow().getDecorView(), EditText.class, null).setText("123456");
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        ActivityController<DevicePreferencesActivity> settings = settings();
        // After the correct entry the password is kept in the preferences.
        assertEquals("123456", prefs().getString("device_password", ""));
        tap(settings, "enable_password", null);
        // Turning the switch off resets the tag's bytes; turning it on again writes the stored
        // digits {1, 2, 3, 4, 5, 6}.
        assertArrayEquals(new byte[6], tag.getPassword());
        tap(settings, "enable_password", null);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, tag.getPassword());
    }

    /** Taps the row's tracker card and picks the option of the location dialog. */
    private Intent locate(int position, int option) {
        // Drains earlier started activities, so the intent returned below is the one this tap
        // started.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
        }
        row(position).findViewById(R.id.tracker_card_view).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Option 0 opens the tracker and option 1 the last known location.
        options.performItemClick(null, option, 0);
        Host.settle();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    @Test
    public void trackerDisconnectsTheTagAndShowsItsLiveSignal() {
        AllBe1Tag tag = connected(new AllBe1Tag(MAC));
        Intent intent = locate(0, 0);
        // Opening the tracker disconnects the tag.
        assertFalse(tag.isConnected());
        TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class, intent).setup().get();
        TextView rssi = tracker.findViewById(R.id.rssiValue);
        // The signal is shown as the value followed by " dBm"; after setRssi(-81) and an idle it
        // reads "-81 dBm".
        assertEquals("-50 dBm", rssi.getText().toString());
        tag.setRssi(-81);
        Host.idle();
        assertEquals("-81 dBm", rssi.getText().toString());
    }

    /** The map of the last known location screen, with the markers it shows. */
    private static GoogleMap map(Activity lastKnownLocation) {
        // A one-element array lets the lambda hand the map out. getMapAsync delivers it only when
        // idling, and map[0] stays null if it never arrives.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) lastKnownLocation.getFragmentManager().findFragmentById(R.id.contentLayout)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        Host.idle();
        return map[0];
    }

    @Test
    public void lastKnownLocationIsWhereTheTagWasLastSeen() {
        prefs().edit().putString("device_name", "Bag").commit();
        AllBe1Tag tag = connected(new AllBe1Tag(MAC));
        Host.setPhoneLocation(32.0853, 34.7818);
        Host.idle();
        // The tag goes away (closed at the 10 s reconnect timeout); the phone's next location
        // comes a minute later, the service's update interval.
        tag.setInRange(false);
        Host.settle();
        Host.idleFor(61000);
        // This second location comes after the tag went out of range, so it must not become a
        // marker.
        Host.setPhoneLocation(31.7683, 35.2137);
        Host.idle();

        ((CheckBox) main.get().findViewById(R.id.showHistory)).setChecked(true);
        Activity screen = Robolectric.buildActivity(LastKnownLocationActivity.class, locate(0, 1)).setup().get();
        List<MarkerOptions> markers = map(screen).getMarkers();
        // Exactly one marker, titled from the device_name preference and placed at the first
        // location; the unavailable notice is hidden.
        assertEquals(1, markers.size());
        assertEquals("Bag", markers.get(0).getTitle());
        assertEquals(32.0853, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(34.7818, markers.get(0).getPosition().longitude, 1e-9);
        assertEquals(View.GONE, screen.findViewById(R.id.unavailable).getVisibility());
    }

    @Test
    public void tagThatNeverConnectedHasNoLocation() {
        new AllBe1Tag(MAC).advertise();
        launch();
        // The phone's location is kept only in connected tags.
        Host.setPhoneLocation(32.0853, 34.7818);
        Host.idle();
        Activity screen = Robolectric.buildActivity(LastKnownLocationActivity.class, locate(0, 1)).setup().get();
        assertTrue(map(screen).getMarkers().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.unavailable).getVisibility());
    }

    @Test
    public void locationUpdatesStartOnceThePermissionIsGranted() {
        // A first run: the service starts before the user grants the location permission.
        shadowOf(Host.application()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Started while the location permission is denied; the grant comes afterwards.
        service = Host.startService();
        shadowOf(Host.application()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        connected(new AllBe1Tag(MAC));
        Host.setPhoneLocation(32.0853, 34.7818);
        Host.idle();
        // Updates began after the grant, so the connected tag holds the phone's location.
        assertEquals(32.0853, service.getAllBe1Device(MAC).getLastKnownLocation().getLatitude(), 1e-9);
    }

    @Test
    public void aboutShowsVersionEulaAndHelp() throws Exception {
        launch().findViewById(R.id.action_about).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        // The version text is formatted from application_version with "1.0" as its argument.
        assertEquals(string(R.string.application_version, "1.0"), ((TextView) about.findViewById(R.id.version)).getText().toString());

        about.findViewById(R.id.eula).performClick();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(read(R.raw.eula), ((TextView) eula.findViewById(android.R.id.message)).getText().toString());
        // The EULA dialog shows the raw text and hides its positive button.
        assertEquals(View.GONE, eula.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        about.findViewById(R.id.help).performClick();
        WebView help = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        // The help WebView loads the raw general_help text as data.
        assertEquals(read(R.raw.general_help), shadowOf(help).getLastLoadData().data);
    }

    private static String read(int raw) {
        // The delimiter "\\A" matches only at the start of input, so next() returns the whole
        // resource; an empty resource makes next() throw NoSuchElementException.
        return new Scanner(Host.application().getResources().openRawResource(raw)).useDelimiter("\\A").next();
    }

    /** Opens the language menu and returns its list (English, Hebrew). */
    private static ListView languages(Activity activity) {
        activity.findViewById(R.id.action_language).performClick();
        Host.idle();
        // The language menu opens in its own window; the last window added is taken as the menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return Screens.find(windows.get(windows.size() - 1), ListView.class, null);
    }

    private static boolean checked(ListView list, int position) {
        // The menu's adapter items are MenuItems; the checked item is the current language.
        return ((MenuItem) list.getAdapter().getItem(position)).isChecked();
    }

    @Test
    public void languageMenuSwitchesTheAppToHebrew() {
        MainActivity english = launch();
        ListView list = languages(english);
        assertTrue(checked(list, 0));
        assertFalse(checked(list, 1));
        // Position 1 picks Hebrew, which recreates the activity.
        list.performItemClick(null, 1, 0);
        Host.settle();

        // Recreated: the controller holds the new activity.
        assertTrue(english.isDestroyed());
        // The about item now shows the Hebrew string, and the new menu has position 1 checked.
        assertEquals("אודות", ((TextView) main.get().findViewById(R.id.action_about)).getText().toString());
        list = languages(main.get());
        assertFalse(checked(list, 0));
        assertTrue(checked(list, 1));
    }
}
