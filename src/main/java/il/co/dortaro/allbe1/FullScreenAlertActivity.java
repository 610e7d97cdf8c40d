/*
 * Raises the alarm screen for one device. On creation it reads that device's own preference file,
 * named by the MAC address in the intent, for the sound and the device name. It may lift silent
 * mode, sets the alarm stream to full volume and starts playback before it fills in the texts. A
 * static flag is true between onStart and onStop so other code can ask isActive. Each exit path
 * stops the same Ringtone held in the field.
 */
package il.co.dortaro.allbe1;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Full-screen alarm that shows over the lock screen and plays the sound chosen for one device. The
 * sound stops on cancel, on back, when the user leaves or when the screen is destroyed.
 */
public class FullScreenAlertActivity extends AppCompatActivity implements View.OnClickListener {

	public static final String ALERT_TEXT = "alert_text";
	public static final String DEVICE_NAME = "device_name";
	public static final String OVERRIDE_SILENT_MODE = "override_silent_mode";
	public static final String DEVICE_MAC_ADDRESS = "mac_address";
	/**
	 * Static, so it can be read without an instance. Each onStart sets it and each onStop clears
	 * it, so it reflects the latest start or stop, not a count of open screens.
	 */
	private static boolean isActive;
	private Ringtone ringtone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_alert);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String macAddress = getIntent().getStringExtra(DEVICE_MAC_ADDRESS);
		// Each device keeps its settings in a preferences file whose name is its MAC address. The
		// same file is read again for the device name.
		SharedPreferences prefs = getSharedPreferences(macAddress, Context.MODE_PRIVATE);
		// Falls back to the system alarm sound URI when this device has no saved "audio" entry.
		String audioUri = prefs.getString("audio", "content://settings/system/alarm_alert");
		ringtone = RingtoneManager.getRingtone(this, Uri.parse(audioUri));

		AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);

		if (prefs.getBoolean(OVERRIDE_SILENT_MODE, false)) {
			// leave silent mode when allowed to
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The ringer is only changed on M and later, and only when notification-policy access
			// has been granted; otherwise the ringer mode is left as it is.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager.isNotificationPolicyAccessGranted()) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
		}

		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// Sets the alarm stream to its own maximum. Flags of 0 mean no volume UI is shown.
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);

		// On Lollipop and later the attributes route playback to the alarm stream and enforce
		// audibility; older versions only set the stream type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes.Builder builder = new AudioAttributes.Builder()
					.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
					.setLegacyStreamType(AudioManager.STREAM_ALARM);

			AudioAttributes attrs = builder.build();

			ringtone.setAudioAttributes(attrs);
		} else {
			ringtone.setStreamType(AudioManager.STREAM_ALARM);
		}

		ringtone.play();

		// Because of trim(), text made only of whitespace counts as empty and hides the view.
		String alert = getIntent().getStringExtra(ALERT_TEXT).trim();
		TextView alertText = findViewById(R.id.alertText);
		if (!alert.isEmpty()) {
			alertText.setText(alert);
		}
		else {
			alertText.setVisibility(View.GONE);
		}

		// "AllBe1" is shown only when no name is stored; a stored empty name hides the view.
		String deviceName = getSharedPreferences(macAddress, Context.MODE_PRIVATE).getString(DEVICE_NAME, "AllBe1");
		TextView deviceNameTV = findViewById(R.id.deviceName);
		if (!deviceName.isEmpty()) {
			deviceNameTV.setText(deviceName);
		} else {
			deviceNameTV.setVisibility(View.GONE);
		}

		Button cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping here as well covers a screen torn down without cancel, back or a leave hint.
		ringtone.stop();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		ringtone.stop();
	}

	public static boolean isActive() {
		return isActive;
	}

	@Override
	public void onBackPressed() {
		ringtone.stop();
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		ringtone.stop();
		finish();
	}
}
