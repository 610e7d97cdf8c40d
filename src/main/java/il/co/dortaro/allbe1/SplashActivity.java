/*
 * Reads the EULA flag from the default preferences: if it is set, MainActivity opens at once; if
 * not, Dialogs.EULADialog is shown instead.
 */
package il.co.dortaro.allbe1;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import util.Dialogs;

/**
 * Launcher. Shows the EULA until it is accepted, then opens MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Dialogs.EULA_KEY, false)) {
            goToMain();
        } else {
            Dialogs.EULADialog(this, false);
        }
    }

    public void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the splash screen off the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }
}
