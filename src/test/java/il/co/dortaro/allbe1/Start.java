/*
 * Runs SplashActivity and then MainActivity by hand in one test, passing the intent the splash
 * started to the MainActivity controller. It stops with an exception if the main screen is
 * finishing or has shown a toast. The view tree is walked by print before and after
 * Host.idleFor(5000). The decor view is then drawn with native graphics into a bitmap sized for
 * the configured 360x640 dp xhdpi screen.
 */
package il.co.dortaro.allbe1;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stand_in.AllBe1Tag;
import stand_in.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app from its launcher with one AllBe1 tag in range, accepts the EULA as a
 * new user would, lets the scan run, prints what the main screen shows and saves a screenshot to
 * target/main-screen.png. Run alone: mvn -q test -Dtest=Start (mvn test skips it by its name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        Host.start();
        new AllBe1Tag("C4:BE:84:00:00:01").advertise();

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        Host.settle();
        // A toast at this point is treated as the reason the screen closed, so its text goes into
        // the message.
        if (main.isFinishing() || ShadowToast.getLatestToast() != null) {
            throw new IllegalStateException("The main screen closed itself: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("MainActivity is open.");

        View screen = main.getWindow().getDecorView();
        System.out.println("Main screen shows:");
        print(screen);
        // Printing before and after the same view tree shows what the scan changed on screen.
        Host.idleFor(5000);
        System.out.println("After the 5 s scan:");
        print(screen);

        // At xhdpi (2 px per dp), a decor view filling 360x640 dp gives a 720x1280 pixel ARGB_8888
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist; try-with-resources
        // closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    /**
     * Walks the tree depth first and prints each visible TextView with text, indented two spaces;
     * Buttons are TextViews, so their labels print too. A view that is INVISIBLE or GONE is
     * skipped along with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
