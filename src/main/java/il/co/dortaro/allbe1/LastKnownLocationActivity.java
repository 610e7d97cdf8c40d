/*
 * Hosts LastKnownLocationFragment in contentLayout for the MAC address passed under the fragment's
 * extra key. When the intent or the address is missing, it shows an error toast and closes
 * instead.
 */
package il.co.dortaro.allbe1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class LastKnownLocationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_last_known_location);

        Intent intent = getIntent();

        if (intent != null) {
            String deviceMacAddress = intent.getStringExtra(LastKnownLocationFragment.DEVICE_MAC_ADDRESS);
            if (deviceMacAddress != null) {
                getFragmentManager().beginTransaction().add(R.id.contentLayout, LastKnownLocationFragment.newInstance(deviceMacAddress)).commit();
            } else {
                Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
