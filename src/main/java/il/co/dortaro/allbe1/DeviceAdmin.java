package il.co.dortaro.allbe1;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator used by the lock function to lock the phone and set its password.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
