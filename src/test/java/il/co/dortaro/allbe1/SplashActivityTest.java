/*
 * Checks SplashActivity's first-start flow under Robolectric. A new user sees the EULA dialog, and
 * agreeing stores true under "EULA" in the default preferences, finishes the splash and starts
 * MainActivity, which stays open. A stored flag skips the dialog. Disagreeing finishes the splash
 * without starting anything. Each test begins from Host.start() in setUp.
 */
package il.co.dortaro.allbe1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stand_in.Host;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    /**
     * Returns the most recently shown dialog cast to the support AlertDialog, so its buttons can
     * be fetched; it is null when no dialog was shown.
     */
    private static AlertDialog eula() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newUserAgreesThenReachesMainScreen() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertTrue(eula().isShowing());
        eula().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        // The default here is false, so this passes only if agreeing wrote true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("EULA", false));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the exact intent the splash started, so whatever that intent
        // carries reaches it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        // No toast and not finishing together mean the main screen did not close itself on start.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchBluetoothDevices).getVisibility());
        TextView instruction = main.findViewById(R.id.instructionText);
        assertEquals(View.VISIBLE, instruction.getVisibility());
        assertFalse(instruction.getText().toString().isEmpty());
    }

    @Test
    public void secondStartGoesStraightToMain() {
        // commit() writes synchronously before the activity is created, so SplashActivity finds
        // the flag already set.
        PreferenceManager.getDefaultSharedPreferences(Host.application()).edit().putBoolean("EULA", true).commit();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // A null latest dialog means the EULA was never shown.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void disagreeingClosesTheApp() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        eula().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        // The default here is true, so this passes only if disagreeing stored false rather than
        // leaving the key unset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("EULA", true));
    }
}
