/*
 * Linear RecyclerView layout manager that turns off predictive item animations and whose
 * constructor passes no XML attributes or style values.
 */
package util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context, null, 0, 0);
    }

    /**
     * Disable predictive animations.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
