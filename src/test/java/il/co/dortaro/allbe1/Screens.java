package il.co.dortaro.allbe1;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stand_in.AllBe1Tag;
import stand_in.Host;

/**
 * What the tests do on the app's screens as a user would.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * The tag in range, the main screen opened and its Connect pressed.
     */
    public static ActivityController<MainActivity> connect(AllBe1Tag tag) {
        tag.advertise();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        RecyclerView devices = main.get().findViewById(android.R.id.list);
        devices.measure(0, 0);
        devices.layout(0, 0, 720, 400);
        devices.getChildAt(0).findViewById(R.id.connectButton).performClick();
        Host.settle();
        return main;
    }

    /** Whether a text view under view shows the text. */
    public static boolean shows(View view, String text) {
        return find(view, TextView.class, text) != null;
    }

    /** The first view of the type under view (itself included), with the text if one is given. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
