/*
 * Reads and writes per-feature on/off flags, each kept in a private preferences file named by
 * functionality under the prefix plus key; missing flags read as false.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {
    public static final String ENABLE_NOTIFICATION_PREFS = "enable_notification_";

    public static boolean isFunctionActive(Context context, String functionality, String key) {
        return context.getSharedPreferences(functionality, Context.MODE_PRIVATE).getBoolean(ENABLE_NOTIFICATION_PREFS + key, false);
    }

    /**
     * The editor is returned without being saved, so the caller must apply or commit it for the
     * value to persist.
     */
    public static SharedPreferences.Editor setFunctionActive(Context context, String functionality, String key, boolean active) {
        SharedPreferences.Editor editor = context.getSharedPreferences(functionality, Context.MODE_PRIVATE).edit();
        editor.putBoolean(ENABLE_NOTIFICATION_PREFS + key, active);
        return editor;
    }
}
