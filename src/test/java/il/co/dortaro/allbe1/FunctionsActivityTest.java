/*
 * Exercises FunctionsActivity, the grid of a connected tag's functions, built from the very intent
 * MainActivity starts after Screens.connect so its extras match what the app sends. grid() forces
 * a fixed measure and layout before each lookup so the RecyclerView has bound its visible rows,
 * and row() then finds a card by its shown name. Tests check battery and charging text, the
 * long-press toggle and the rules it enforces, the reconnect card, the out-of-range alarm, the
 * events dialog and the settings menu. Results are read back from PreferencesUtil, the tag's
 * config and data bytes, dialogs and started intents.
 */
package il.co.dortaro.allbe1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import model.Function;
import model.OutOfRangeFunction;
import stand_in.AllBe1Tag;
import stand_in.Host;
import util.PreferencesUtil;

/**
 * The functions screen of a connected tag stand-in, opened as MainActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionsActivityTest {
    /**
     * The tag's address, used both for the stored function flags and for the settings intent
     * check.
     */
    private static final String MAC = "C4:BE:84:00:00:01";

    private AllBe1Tag tag;
    private ActivityController<FunctionsActivity> controller;
    private FunctionsActivity screen;

    @Before
    public void setUp() {
        Host.start();
        // The tag is only created here. Each test connects it through open(), or, in the service
        // test, directly through Screens.connect.
        tag = new AllBe1Tag(MAC);
    }

    private void open() {
        // Screens.connect returns MainActivity's controller. The FunctionsActivity intent is the
        // one MainActivity itself started after connecting, so the device extras are the app's
        // own.
        ActivityController<MainActivity> main = Screens.connect(tag);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(FunctionsActivity.class, intent).setup();
        screen = controller.get();
        Host.settle();
    }

    /**
     * Every test builds a screen, so controller is set whenever this runs.
     */
    @After
    public void tearDown() {
        // FunctionsActivity.isForeground() is static: a screen left open would keep the next
        // test's MainActivity from opening it.
        controller.pause().stop().destroy();
    }

    private RecyclerView grid() {
        RecyclerView grid = screen.findViewById(R.id.functionList);
        // Without an explicit measure and layout the RecyclerView has no size in the test and lays
        // out no rows, so getChildAt would find nothing.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 2000);
        return grid;
    }

    private View row(int nameId) {
        RecyclerView grid = grid();
        // Only rows laid out within the 2000-pixel height are searched. A row beyond that fails
        // with the AssertionError even though the adapter holds it.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (screen.getString(nameId).equals(((TextView) row.findViewById(R.id.settingName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + screen.getString(nameId));
    }

    private boolean active(String function) {
        return PreferencesUtil.isFunctionActive(screen, MAC, function);
    }

    @Test
    public void gridShowsEveryFunctionWithBatteryAndOpensAFunction() throws Exception {
        open();
        // Data byte 9 feeds the battery ProgressBar and byte 12 the charging text. A value of 1
        // shows charging and 2 shows charging complete.
        tag.setData(9, 80);
        tag.setData(12, 1);
        Host.settle();

        assertEquals("AllBe1", ((android.support.design.widget.CollapsingToolbarLayout) screen.findViewById(R.id.collapsingToolBarLayout)).getTitle());
        // The adapter holds twelve functions, though only some of them are checked by name below.
        assertEquals(12, grid().getAdapter().getItemCount());
        for (int name : new int[]{R.string.function_human_detection, R.string.function_lock, R.string.function_fitness,
                R.string.function_last_known_location, R.string.function_tracker}) {
            assertNotNull(row(name));
        }
        ImageView icon = row(R.string.function_lock).findViewById(R.id.settingImage);
        // The icon may arrive late, so this polls up to 200 times, 10 ms apart, idling the host
        // each time, before requiring a drawable.
        for (int i = 0; i < 200 && icon.getDrawable() == null; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertNotNull(icon.getDrawable());
        assertEquals(80, ((ProgressBar) screen.findViewById(R.id.battery)).getProgress());
        assertEquals(screen.getString(R.string.charging), ((TextView) screen.findViewById(R.id.batteryChargeText)).getText().toString());
        tag.setData(12, 2);
        Host.settle();
        assertEquals(screen.getString(R.string.charging_complete), ((TextView) screen.findViewById(R.id.batteryChargeText)).getText().toString());

        row(R.string.function_uv).performClick();
        // Idling 1000 ms lets any delayed start run before the started intent is read. The
        // lost-link test uses the same wait before asserting that nothing started.
        Host.idleFor(1000);
        Intent function = shadowOf(screen).getNextStartedActivity();
        assertEquals(FunctionConfigurationActivity.class.getName(), function.getComponent().getClassName());
        // The Function travels as a Parcelable extra named function, the same key the
        // configuration tests put in their intents.
        assertEquals(screen.getString(R.string.function_uv), ((Function) function.getParcelableExtra("function")).getFunctionName());
    }

    @Test
    public void longPressSwitchesAFunctionAndTheTagGetsIt() {
        open();
        // A long press toggles the function: it stores the flag, writes 1 to config byte 2 and
        // greys the card to 0xFFE0E0E0. A second long press clears both the flag and the byte.
        row(R.string.function_uv).performLongClick();
        Host.settle();
        assertTrue(active("UV"));
        assertEquals(1, tag.getConfig()[2]);
        assertEquals(0xFFE0E0E0, ((CardView) row(R.string.function_uv)).getCardBackgroundColor().getDefaultColor());
        row(R.string.function_uv).performLongClick();
        Host.settle();
        assertFalse(active("UV"));
        assertEquals(0, tag.getConfig()[2]);

        // Lock only switches off; location and events never switch.
        row(R.string.function_lock).performLongClick();
        row(R.string.function_last_known_location).performLongClick();
        row(R.string.function_events).performLongClick();
        assertFalse(active("lock"));
        assertFalse(active("last_known_location"));
        assertFalse(active("events"));
        // The lock flag is forced on with commit, so the next long press has something to switch
        // off.
        PreferencesUtil.setFunctionActive(screen, MAC, "lock", true).commit();
        row(R.string.function_lock).performLongClick();
        assertFalse(active("lock"));
    }

    @Test
    public void lostLinkShowsReconnectCardAndDisablesRowsUntilFound() {
        open();
        // Out of range, the reconnect card shows and both long press and click on a row do
        // nothing: no flag is stored and no screen is started.
        tag.setInRange(false);
        Host.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reconnectLayout).getVisibility());
        row(R.string.function_uv).performLongClick();
        row(R.string.function_uv).performClick();
        Host.idleFor(1000);
        assertFalse(active("UV"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Back in range, the card hides and a long press toggles again at once.
        tag.setInRange(true);
        Host.settle();
        assertEquals(View.GONE, screen.findViewById(R.id.reconnectLayout).getVisibility());
        row(R.string.function_uv).performLongClick();
        assertTrue(active("UV"));
    }

    @Test
    public void tagLostWithOutOfRangeOnClosesTheScreenAndRaisesTheAlarm() {
        open();
        PreferencesUtil.setFunctionActive(screen, MAC, "OutOfRange", true).commit();
        Host.idleFor(OutOfRangeFunction.TIMEOUT);
        tag.setInRange(false);
        Host.settle();
        // grid() is called only to lay out the screen after the loss. The checks are that the
        // screen is finishing and that an alert was started.
        grid();
        assertTrue(screen.isFinishing());
        // The alarm is started from the application, so its intent is read from the application's
        // shadow rather than the activity's.
        Intent alarm = shadowOf(Host.application()).getNextStartedActivity();
        assertEquals(screen.getString(R.string.out_of_range_alert), alarm.getStringExtra(FullScreenAlertActivity.ALERT_TEXT));
    }

    @Test
    public void eventsRowShowsWhenThingsHappenedAndResetsThem() {
        // 200 minutes ago: a low byte of 128 or more.
        tag.setData(2, 200);
        // Byte 5 is set as well, so the dialog must report both a human detection event and a
        // movement event.
        tag.setData(5, 70);
        open();
        row(R.string.function_events).performClick();
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // Only the text before the first % placeholder is matched, because the formatted time
        // inside the message varies.
        assertTrue(message.getText().toString().contains(screen.getString(R.string.human_detection_event_string).split("%")[0]));
        assertTrue(message.getText().toString().contains(screen.getString(R.string.movement_event_string).split("%")[0]));
        // Showing the events dialog clears both event bytes on the tag, and events is never stored
        // as active.
        assertEquals(0, tag.getData()[2]);
        assertEquals(0, tag.getData()[5]);
        assertFalse(active("events"));
    }

    @Test
    public void pirOrMovementAndFitnessExcludeEachOther() {
        open();
        row(R.string.function_fitness).performLongClick();
        Host.settle();
        row(R.string.function_human_detection).performLongClick();
        Host.settle();
        assertFalse(active("Pir"));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .equals(screen.getString(R.string.pir_fitness_error)));
        // A single refusal dialog is shown, so the failed long press raised nothing else.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Fitness is switched off and movement on, then fitness is tried again. The refusal works
        // in this direction too, and movement stays on.
        row(R.string.function_fitness).performLongClick();
        row(R.string.function_movement_alert).performLongClick();
        Host.settle();
        row(R.string.function_fitness).performLongClick();
        Host.settle();
        assertFalse(active("fitness"));
        assertTrue(active("movement"));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .equals(screen.getString(R.string.movement_fitness_error)));
    }

    @Test
    public void screenOfATagTheServiceDoesNotHoldClosesWhileOtherTagsSendData() {
        // The tag is connected, but the screen is opened for a second address the service does not
        // hold, so it finishes at once. Data from the connected tag that arrives afterwards must
        // pass without any exception from the finished screen.
        Screens.connect(tag);
        Intent intent = new Intent(Host.application(), FunctionsActivity.class)
                .putExtra(FunctionsActivity.EXTRAS_DEVICE_ADDRESS, "C4:BE:84:00:00:02");
        controller = Robolectric.buildActivity(FunctionsActivity.class, intent).setup();
        screen = controller.get();
        Host.idle();
        assertTrue(screen.isFinishing());
        tag.setData(9, 50);
        Host.settle();
    }

    @Test
    public void settingsMenuOpensDeviceSettings() {
        open();
        // The settings item starts DevicePreferencesActivity with the tag's address as device_mac
        // and its name AllBe1 as device_name.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(DevicePreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(MAC, settings.getStringExtra("device_mac"));
        assertEquals("AllBe1", settings.getStringExtra("device_name"));
    }
}
