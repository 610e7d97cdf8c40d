/*
 * Preference fragment for the kid-in-car function that loads no preferences, always allows leaving
 * and ignores incoming data. It implements the two interfaces the host activity casts to.
 */
package il.co.dortaro.allbe1;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

public class FunctionKidInCarFragment extends PreferenceFragment implements BroadcastListenerFragment, OnBackPressListener {

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static PreferenceFragment newInstance() {
		return new FunctionKidInCarFragment();
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void onBackPressNotPossible() {

	}

	@Override
	public void onReceive(int data) {

	}
}
