/*
 * Drives FunctionConfigurationActivity under Robolectric against an AllBe1Tag that is connected
 * through Screens.connect. The tests check each function's switch, preferences, live reading and
 * rules for leaving the screen. open() builds the activity with the same Function parcel and
 * device_mac extras that a row click sends. Before that, it tears down any earlier controller so
 * only one screen is live. The helpers reach into the fragment tagged
 * functionConfigurationFragment for its preferences and its first child view. Each test changes
 * the tag's data or config and then settles the host. It then reads back what the screen shows,
 * what PreferencesUtil stores and which config bytes the tag received.
 */
package il.co.dortaro.allbe1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import model.Function;
import stand_in.AllBe1Tag;
import stand_in.Host;
import util.PreferencesUtil;

/**
 * Each function's screen, opened with the extras FunctionsActivity gives it, for a connected tag
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionConfigurationActivityTest {
    /**
     * The tag, the service lookup in open() and the device_mac extra all use this one address, and
     * PreferencesUtil keys each function's active flag by it.
     */
    private static final String MAC = "C4:BE:84:00:00:01";

    private AllBe1Tag tag;
    /**
     * Kept across open() calls so that the next open() can pause, stop and destroy the earlier
     * screen before it builds a new one.
     */
    private ActivityController<FunctionConfigurationActivity> controller;
    private FunctionConfigurationActivity screen;

    @Before
    public void setUp() {
        Host.start();
        tag = new AllBe1Tag(MAC);
        // The tag is connected once per test, so every open() in the test finds its functions in
        // the service under the same address.
        Screens.connect(tag);
    }

    /** Opens the screen of the service's function of this key, as a row click does. */
    private Function open(String key) {
        // Destroying the previous screen first keeps a single FunctionConfigurationActivity alive,
        // so screen, fragment() and their helpers never read a stale one.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Matches on Function.toString(), so key is a function key such as Pir or UV, not the
        // shown name. A key that matches nothing falls through to the AssertionError below.
        for (Function function : Host.service().getFunctions(MAC)) {
            if (function.toString().equals(key)) {
                Intent intent = new Intent(Host.application(), FunctionConfigurationActivity.class)
                        .putExtra("function", function).putExtra("device_mac", MAC);
                // setup() takes the activity through create, start and resume, so the fragment and
                // its views exist before the host is settled.
                controller = Robolectric.buildActivity(FunctionConfigurationActivity.class, intent).setup();
                screen = controller.get();
                Host.settle();
                return function;
            }
        }
        throw new AssertionError("no function " + key);
    }

    private PreferenceFragment fragment() {
        // The fragment is found by its tag. If the activity added none under that tag, this
        // returns null and every helper built on it fails.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentByTag("functionConfigurationFragment");
    }

    /** The live value the fragment puts above its preferences. */
    private TextView value() {
        // Relies on the fragment's root layout holding the value TextView at index 0. Moving it
        // would make every value check read a different view.
        return (TextView) ((ViewGroup) fragment().getView()).getChildAt(0);
    }

    private String shown() {
        return value().getText().toString();
    }

    private SwitchCompat enable() {
        return screen.findViewById(R.id.functionSwitch);
    }

    private void switchTo(boolean on) {
        // setChecked runs the switch's change handling just as a tap would. The tests then expect
        // the stored flag and the tag's config to follow it, or a refusal dialog to appear.
        enable().setChecked(on);
        Host.settle();
    }

    private boolean active(String key) {
        return PreferencesUtil.isFunctionActive(screen, MAC, key);
    }

    private static boolean dialogShows(int stringId) {
        // Only the most recent dialog is checked, so this must be called right after the step that
        // should raise it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() && Screens.shows(dialog.getWindow().getDecorView(), Host.application().getString(stringId));
    }

    /** The first notification has the RSSI read; the second carries it. */
    private void notifyTwice() {
        for (int i = 0; i < 2; i++) {
            tag.notifyData();
            Host.settle();
        }
    }

    private static String raw(int id) {
        // The \A delimiter makes Scanner return the whole stream as one token, so the help page is
        // compared in full.
        return new Scanner(Host.application().getResources().openRawResource(id)).useDelimiter("\\A").next();
    }

    @Test
    public void humanDetectionScreenSwitchesTheTagShowsHelpAndReadings() {
        open("Pir");
        assertEquals(screen.getString(R.string.function_human_detection),
                ((CollapsingToolbarLayout) screen.findViewById(R.id.collapsingToolBarLayout)).getTitle().toString());
        assertEquals(screen.getString(R.string.function_description_human_detection),
                ((TextView) screen.findViewById(R.id.description)).getText().toString());
        assertEquals(R.mipmap.human, shadowOf(((ImageView) screen.findViewById(R.id.functionIcon)).getDrawable()).getCreatedFromResId());
        // A freshly opened screen starts switched off, with the reading at 0 before any data
        // arrives.
        assertFalse(enable().isChecked());
        assertEquals("0", shown());

        switchTo(true);
        assertTrue(active("Pir"));
        // Switching human detection on writes the default sensitivity, 30, into config byte 0.
        // Switching it off at the end writes 0 back.
        assertEquals(30, tag.getConfig()[0]);
        // Readings of 0 keep "initializing" until the first reading; after that 0 shows.
        assertEquals(screen.getString(R.string.initializing), shown());
        tag.setData(0, 0);
        Host.settle();
        assertEquals(screen.getString(R.string.initializing), shown());
        tag.setData(0, 40);
        Host.settle();
        assertEquals("40", shown());
        tag.setData(0, 0);
        Host.settle();
        assertEquals("0", shown());

        // The help item opens a dialog whose WebView loads the raw pir_help page. Comparing it
        // with the raw resource catches the wrong page being loaded.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.help));
        WebView help = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        assertEquals(raw(R.raw.pir_help), shadowOf(help).getLastLoadData().data);
        ShadowDialog.getLatestDialog().dismiss();

        switchTo(false);
        assertFalse(active("Pir"));
        assertEquals(0, tag.getConfig()[0]);
        screen.onBackPressed();
        // With nothing holding the screen, back finishes it at once.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void customPirSensitivityIsUsedOnlyWhenChosen() {
        open("Pir");
        switchTo(true);
        ListPreference sensitivity = (ListPreference) fragment().findPreference("pir_sensitivity");
        EditTextPreference custom = (EditTextPreference) fragment().findPreference("pir_custom_sensitivity");
        // The custom field stays disabled until the list value -1 is chosen. A number typed in any
        // other mode therefore cannot be entered.
        assertFalse(custom.isEnabled());
        sensitivity.setValue("-1");
        Host.settle();
        assertTrue(custom.isEnabled());
        assertEquals(screen.getString(R.string.custom), sensitivity.getSummary().toString());
        // Once custom mode is selected, the typed 50 reaches the tag's config byte 0 as 50.
        custom.setText("50");
        Host.settle();
        assertEquals(50, tag.getConfig()[0]);

        // Choosing the high preset disables the custom field again, and the tag gets 10 rather
        // than the 50 typed earlier. The summary follows the preset's label.
        sensitivity.setValue(screen.getString(R.string.pir_high_sensitivity_value));
        Host.settle();
        assertFalse(custom.isEnabled());
        assertEquals(screen.getString(R.string.high_sensitivity), sensitivity.getSummary().toString());
        assertEquals(10, tag.getConfig()[0]);
    }

    @Test
    public void eachScreenShowsItsLiveValueAndLetsTheUserLeave() {
        open("movement");
        View activated = value();
        // On the movement screen the value view is a marker rather than a number. It is visible
        // while data byte 3 is 1 and gone while it is 0.
        assertEquals(View.GONE, activated.getVisibility());
        tag.setData(3, 1);
        Host.settle();
        assertEquals(View.VISIBLE, activated.getVisibility());
        tag.setData(3, 0);
        Host.settle();
        assertEquals(View.GONE, activated.getVisibility());
        // The sensitivity summary keeps following after the screen was left and came back.
        ListPreference sensitivity = (ListPreference) fragment().findPreference(FunctionMovementFragment.MOVEMENT_SENSITIVITY);
        sensitivity.setValue("1");
        controller.pause().stop().start().resume();
        sensitivity.setValue("3");
        assertEquals(screen.getString(R.string.high_sensitivity), sensitivity.getSummary().toString());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        open("UV");
        // The UV screen shows data byte 6 as it is, so 7 reads as 7.
        tag.setData(6, 7);
        Host.settle();
        assertEquals("7", shown());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // The signal (0-127) comes from the tag's RSSI, read while the function is on.
        open("OutOfRange");
        switchTo(true);
        notifyTwice();
        // With the tag's default RSSI the screen shows 64. At -110 it shows 0, the bottom of the
        // range.
        assertEquals("64", shown());
        tag.setRssi(-110);
        notifyTwice();
        assertEquals("0", shown());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        for (String key : new String[]{"KidInCar", "tracker"}) {
            open(key);
            // These two functions have no preference screen, so getPreferenceScreen() is null, yet
            // the screen still opens and closes normally.
            assertNull(fragment().getPreferenceScreen());
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }

        // Last known location: a read-only switch over the map, with no place stored yet.
        open("last_known_location");
        assertFalse(enable().isEnabled());
        // The unavailable view sits inside the fragment's own view, so it is looked up there
        // rather than on the activity.
        assertEquals(View.VISIBLE, fragment().getView().findViewById(R.id.unavailable).getVisibility());

        // The tag going away closes its screen.
        open("UV");
        tag.dropLink();
        Host.settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void temperatureScaleRenamesTheFunctionAndShowsWithTheReading() {
        // Keeps the service's own Function object, whose name the test expects to change to ℉
        // after the scale is set.
        Function thermometer = open("thermometer");
        tag.setData(7, 20);
        Host.settle();
        // Data byte 7 at 20 is shown as 24c, with the suffix taken from the chosen scale.
        assertEquals("24c", shown());

        ((ListPreference) fragment().findPreference("temperature_scale")).setValue("f");
        Host.settle();
        assertEquals("℉", thermometer.getFunctionName());
        // After the scale changes to f, the same byte value of 20 shows as 75f.
        tag.setData(7, 20);
        Host.settle();
        assertEquals("75f", shown());
    }

    @Test
    public void resetStepsZeroesTheTagsCount() {
        open("fitness");
        // The step count comes from data bytes 10 and 11. Values of 1 and 44 show as 300, which
        // matches 1 × 256 + 44.
        tag.setData(10, 1);
        tag.setData(11, 44);
        Host.settle();
        assertEquals("300", shown());

        ViewGroup layout = (ViewGroup) fragment().getView();
        // The reset control is the last child of the fragment's layout. Its text is checked before
        // the click, so a reordered layout fails here instead of clicking something else.
        TextView reset = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(screen.getString(R.string.reset_steps), reset.getText().toString());
        reset.performClick();
        Host.settle();
        // Reset writes zeros into both step bytes on the tag. The shown count only drops to 0
        // after the tag's next notification.
        assertEquals(0, tag.getData()[10]);
        assertEquals(0, tag.getData()[11]);
        tag.notifyData();
        Host.settle();
        assertEquals("0", shown());
    }

    @Test
    public void fitnessCannotBeOnWithHumanDetectionOrMovement() {
        open("fitness");
        switchTo(true);
        assertTrue(active("fitness"));
        // With fitness on, config byte 6 is 1. From then on, switching Pir or movement on is
        // refused with a dialog and the switch flips back off.
        assertEquals(1, tag.getConfig()[6]);

        open("Pir");
        switchTo(true);
        assertTrue(dialogShows(R.string.pir_fitness_error));
        assertFalse(enable().isChecked());
        assertFalse(active("Pir"));

        open("movement");
        switchTo(true);
        assertTrue(dialogShows(R.string.movement_fitness_error));
        assertFalse(enable().isChecked());
        assertFalse(active("movement"));
        // Config bytes 0 and 1, which Pir and movement write, stay 0 because neither switch-on was
        // ever accepted.
        assertEquals(0, tag.getConfig()[0]);
        assertEquals(0, tag.getConfig()[1]);
    }

    @Test
    public void lockNeedsDeviceAdminAndASixDigitPasswordToLeave() {
        // The admin component the screen is expected to request. The same object is later marked
        // active on the policy manager's shadow.
        ComponentName admin = new ComponentName(Host.application(), DeviceAdmin.class);
        DevicePolicyManager policy = (DevicePolicyManager) Host.application().getSystemService(Context.DEVICE_POLICY_SERVICE);
        open("lock");
        // Opening the lock screen shows a notice dialog first. It is dismissed so that later
        // dialog checks see their own dialog.
        assertTrue(dialogShows(R.string.notice));
        ShadowDialog.getLatestDialog().dismiss();

        // Refused: the switch goes back off.
        switchTo(true);
        // Turning lock on starts the system add-device-admin request for a result. Lock is not
        // stored active until that result comes back.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse(active("lock"));
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Host.settle();
        // A cancelled request turns the switch back off and leaves lock inactive.
        assertFalse(enable().isChecked());
        assertFalse(active("lock"));

        // Granted, with a 5-digit password: leaving is refused and lock turned off.
        ((EditTextPreference) fragment().findPreference("lock_password")).setText("12345");
        switchTo(true);
        request = shadowOf(screen).getNextStartedActivityForResult();
        // The admin is marked active on the shadow before RESULT_OK is delivered, as the system
        // would after the user agrees.
        shadowOf(policy).setActiveAdmin(admin);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.settle();
        assertTrue(active("lock"));
        // Accepted lock sets config byte 19 to 1.
        assertEquals(1, tag.getConfig()[19]);
        screen.onBackPressed();
        Host.settle();
        assertFalse(screen.isFinishing());
        assertTrue(dialogShows(R.string.password_6_char));
        assertFalse(enable().isChecked());
        assertFalse(active("lock"));
        // Besides the six-digit dialog and the switch going off, the device admin is removed and
        // config byte 19 goes back to 0.
        assertFalse(policy.isAdminActive(admin));
        assertEquals(0, tag.getConfig()[19]);

        // With 6 digits it may be left on.
        ((EditTextPreference) fragment().findPreference("lock_password")).setText("123456");
        switchTo(true);
        // Here RESULT_OK alone is enough for lock to be stored active, even though the admin was
        // removed on the previous attempt to leave.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Host.settle();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(active("lock"));
    }
}
