/*
 * Tracker function screen that loads no preferences and adds no view; onReceive ignores every
 * reading, and back presses return true like the other function fragments.
 */
package il.co.dortaro.allbe1;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

public class FunctionTrackerFragment extends PreferenceFragment implements BroadcastListenerFragment, OnBackPressListener {

    public FunctionTrackerFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    public static PreferenceFragment newInstance() {
        return new FunctionTrackerFragment();
    }

    @Override
    public void onBackPressNotPossible() {

    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onReceive(int data) {

    }
}
