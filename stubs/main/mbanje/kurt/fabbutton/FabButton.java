/*
 * Stand-in for mbanje.kurt.fabbutton.FabButton (the FabButton library, which is not served):
 * a round button that can show an indeterminate progress ring around itself. Only what the app
 * calls: the XML constructors and showProgress(boolean).
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FabButton extends FrameLayout {

    private final StateListDrawable idle;
    private final StateListDrawable busy;
    private final TextView label;
    private final ProgressBar progress;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);

        // Placeholder art: a solid circle with a word on it: orange "Search", or blue "Stop" while
        // the progress ring shows. Grey when disabled, darker while pressed.
        idle = button("#E65100", "#BF360C");
        busy = button("#1565C0", "#0D47A1");

        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setGravity(Gravity.CENTER);
        label.setDuplicateParentStateEnabled(true);
        int ring = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        labelParams.setMargins(ring, ring, ring, ring);
        addView(label, labelParams);

        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#E65100"), PorterDuff.Mode.SRC_IN);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showProgress(false);
    }

    private static StateListDrawable button(String color, String pressedColor) {
        StateListDrawable button = new StateListDrawable();
        button.addState(new int[]{-android.R.attr.state_enabled}, circle("#9E9E9E"));
        button.addState(new int[]{android.R.attr.state_pressed}, circle(pressedColor));
        button.addState(new int[]{}, circle(color));
        return button;
    }

    private static GradientDrawable circle(String color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor(color));
        return circle;
    }

    public void showProgress(boolean show) {
        progress.setVisibility(show ? VISIBLE : GONE);
        label.setText(show ? "Stop" : "Search");
        label.setBackground(show ? busy : idle);
    }
}
