/*
 * Builds and shows three alert dialogs from raw resources and layouts: the licence text with
 * accept or decline, an HTML help page in a WebView, and a notice the user can suppress for good.
 * Agreement and the suppress choice are stored as booleans in the default shared preferences under
 * EULA_KEY and DEVICE_ADMIN_KEY. The agreement buttons also move a SplashActivity host on to its
 * main screen or close it. Raw resources are read whole into strings by a shared Scanner helper.
 */
package util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import il.co.dortaro.allbe1.R;
import il.co.dortaro.allbe1.SplashActivity;

import java.io.InputStream;
import java.util.Scanner;

public class Dialogs {

    public static String EULA_KEY = "EULA";
    public static String DEVICE_ADMIN_KEY = "DEVICE_ADMIN";

    /**
     * With okOnly the text is only shown, behind one dismissing button; otherwise the user must
     * agree or decline, and the choice is saved before the host is told.
     */
    public static void EULADialog(final Context context, boolean okOnly) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.eula));
        builder.setMessage(convertStreamToString(context.getResources().openRawResource(R.raw.eula))).setCancelable(true);
        if (okOnly) {
            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            // One editor is created up front and shared by both buttons, each of which puts and
            // applies its own value.
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            builder.setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editor.putBoolean(EULA_KEY, true);
                    editor.apply();
                    // Only a SplashActivity host reacts to the choice; from any other context the
                    // value is saved and nothing else happens.
                    if (context instanceof SplashActivity) {
                        ((SplashActivity) context).goToMain();
                    }
                }
            }).setNegativeButton(R.string.i_dont_agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editor.putBoolean(EULA_KEY, false);
                    editor.apply();
                    if (context instanceof SplashActivity) {
                        ((SplashActivity) context).finish();
                    }
                }
            });
        }
        builder.create().show();
    }

    public static void GeneralHelpDialog(Context context, int resourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.help));
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_help_content, null);
        WebView container = v.findViewById(R.id.container);
        // The whole raw resource is loaded as one HTML string; resourceId must name a raw
        // resource, since openRawResource throws for an unknown id.
        container.loadData(convertStreamToString(context.getResources().openRawResource(resourceId)), "text/html", "utf-8");
        builder.setView(v).setCancelable(true);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so the single token is the entire
        // stream, and an empty stream yields an empty string; closing the Scanner also closes the
        // stream.
        try (Scanner s = new Scanner(is).useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    public static void DeviceAdminDialog(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        // The flag defaults to true, so the notice keeps appearing until the checkbox has stored
        // false.
        boolean showDialog = preferences.getBoolean(DEVICE_ADMIN_KEY, true);
        if (showDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.notice));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.dialog_device_admin, null);
            CheckBox dontShowAgain = v.findViewById(R.id.checkBox);
            // Not cancelable, so the OK button is the only way to close the notice.
            builder.setView(v).setCancelable(false);
            dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked stores false and unchecked stores true, written on every toggle
                    // rather than when OK is pressed.
                    editor.putBoolean(DEVICE_ADMIN_KEY, !isChecked).apply();
                }
            });
            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
}
