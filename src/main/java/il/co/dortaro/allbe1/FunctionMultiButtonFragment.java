/*
 * Lets the user pick one action (find my phone, call, SMS, photo or audio capture) and its
 * details, saved in a private preference file named by
 * FunctionConfigurationActivity.getDeviceMacAddress(), and performs those actions through static
 * methods that take any Context. On resume the fragment registers for preference changes and
 * re-applies the stored action. handleActionPreference sends each action through checkPermissions,
 * whose prompts are answered in onRequestPermissionsResult. Each path either enables only the
 * fields that action uses or falls back to find my phone through setActionToDefault, whose write
 * comes back through onSharedPreferenceChanged. callNumber, sendSms, getLocation and takePhoto
 * read the same keys at run time, and isValidInformation with showInformationNotValid checks the
 * stored values.
 */
package il.co.dortaro.allbe1;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import util.PreferencesUtil;

public class FunctionMultiButtonFragment extends PreferenceFragment
        implements BroadcastListenerFragment, SharedPreferences.OnSharedPreferenceChangeListener, OnBackPressListener {

    /**
     * Request code of the PendingIntent that sendSms attaches to the last part of each message;
     * with FLAG_CANCEL_CURRENT, a new send cancels an earlier pending one made with this code and
     * action.
     */
    public static final int MESSAGE_END_REQ_CODE = 992;
    /**
     * Keys into the per-device preference file; PHONE_NUMBERS holds a string set of separator-free
     * numbers, and CONTACT_NAMES holds the matching names used as its summary.
     */
    public static final String PHONE_NUMBERS = "panic_phone_numbers";
    public static final String CONTACT_NAMES = "contact_names";
    public static final String SMS_MESSAGE = "panic_sms_text";
    public static final String ACTION = "panic_action";
    public static final String SEND_LOCATION = "panic_location";
    /**
     * Broadcast action fired for each recipient once the last part of its text has been sent,
     * through the PendingIntent built in sendSms.
     */
    public static final String SMS_RESULT = "sms_result";
    /**
     * Values stored under ACTION as strings; ACTION_FIND_MY_PHONE is the fallback for a missing
     * value and the value setActionToDefault writes.
     */
    public static final String ACTION_FIND_MY_PHONE = "0";
    public static final String ACTION_PHONE_CALL = "1";
    public static final String ACTION_SEND_SMS = "2";
    public static final String ACTION_TAKE_PHOTO = "3";
    public static final String ACTION_CAPTURE_AUDIO = "4";

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult;
     * checkPermissions also uses them to pick rationale text and field setup, so one code can
     * stand for two permissions.
     */
    public static final int CALL_PHONE_PERMISSION_REQ = 0;
    public static final int SEND_SMS_PERMISSION_REQ = 1;
    public static final int TAKE_PHOTO_PERMISSION_REQ = 2;
    public static final int SEND_LOCATION_PERMISSION_REQ = 3;
    public static final int CAPTURE_AUDIO_PERMISSION_REQ = 4;
    public static final int WRITE_EXTERNAL_PERMISSION_REQ = 5;
    public static final int READ_CONTACTS_PERMISSION_REQ = 6;

    public static PreferenceFragment newInstance() {
        return new FunctionMultiButtonFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Mode and file name must be set before addPreferencesFromResource, so the inflated
        // preferences read and persist their values in this device's private file instead of the
        // default one.
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        String deviceMacAddress = FunctionConfigurationActivity.getDeviceMacAddress();
        getPreferenceManager().setSharedPreferencesName(deviceMacAddress);

        addPreferencesFromResource(R.xml.multi_button_prefs);
        findPreference(PHONE_NUMBERS).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The names are stored before the numbers, whose change shows them as the summary.
                MultiSelectListPreference numbers = (MultiSelectListPreference) preference;
                // Each chosen number is mapped back to its label in the current entry list; a
                // number missing from that list, such as "123" kept from an older list, is stored
                // with "123" as its own name.
                Set<String> names = new HashSet<>();
                for (Object number : (Set<?>) newValue) {
                    int index = numbers.findIndexOfValue((String) number);
                    names.add(index >= 0 ? numbers.getEntries()[index].toString() : (String) number);
                }
                getPreferenceManager().getSharedPreferences().edit().putStringSet(CONTACT_NAMES, names).commit();
                // Returning true lets the new number set be saved, which fires
                // onSharedPreferenceChanged for PHONE_NUMBERS after the names are already written.
                return true;
            }
        });
    }

    /**
     * The numbers are chosen from the phone's contacts: each entry is a contact's name and its value
     * the number. Without the contacts permission the list is empty.
     */
    private void loadContacts() {
        // Both lists are filled in step, so index i of the entries and index i of the values
        // belong to the same contact row; rows arrive sorted by display name.
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI,
                    new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                    // stripSeparators drops formatting such as brackets, spaces and dashes, so
                    // "(03) 555-1234" is stored as "035551234", the form later dialled and checked
                    // by isGlobalPhoneNumber.
                    numbers.add(PhoneNumberUtils.stripSeparators(cursor.getString(1)));
                }
                cursor.close();
            }
        }
        // Entries and values are replaced on every call, so contacts added elsewhere appear the
        // next time the screen resumes.
        MultiSelectListPreference numbersPref = (MultiSelectListPreference) findPreference(PHONE_NUMBERS);
        numbersPref.setEntries(names.toArray(new String[0]));
        numbersPref.setEntryValues(numbers.toArray(new String[0]));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before handleActionPreference, so any fallback it writes to ACTION comes back
        // through onSharedPreferenceChanged, which resets the fields and empties the chosen
        // numbers.
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Re-applying the stored action on each resume asks again for any permission still missing
        // and rebuilds which fields are enabled.
        String action = this.getPreferenceManager().getSharedPreferences().getString(ACTION, ACTION_FIND_MY_PHONE);
        handleActionPreference(action);

        String smsText = this.getPreferenceManager().getSharedPreferences().getString(SMS_MESSAGE, "");
        // The summary mirrors the stored text here; later edits update it in
        // onSharedPreferenceChanged.
        this.getPreferenceManager().findPreference(SMS_MESSAGE).setSummary(smsText);

        // loadContacts runs after handleActionPreference, so if READ_CONTACTS is granted only
        // through a prompt opened there, the list stays empty until the next resume.
        loadContacts();
        this.getPreferenceManager().findPreference(PHONE_NUMBERS).setSummary(getContactsSummary(this.getPreferenceManager().getSharedPreferences().getStringSet(CONTACT_NAMES, new HashSet<String>())));

        // For a ticked SEND_LOCATION, getLocation returns null both when permission is missing and
        // when no provider has a last fix. Either way, SEND_LOCATION is forced off so the checkbox
        // never shows a location that cannot be attached. Because the listener is already
        // registered, this false write does not request any permission.
        if(this.getPreferenceManager().getSharedPreferences().getBoolean(SEND_LOCATION, false) && getLocation(getActivity()) == null){
            this.getPreferenceManager().getSharedPreferences().edit().putBoolean(SEND_LOCATION, false).commit();
            ((CheckBoxPreference) this.getPreferenceManager().findPreference(SEND_LOCATION)).setChecked(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume; after onStop, preference writes no longer reach
        // onSharedPreferenceChanged.
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * If the permission is missing, prompts for it, first showing a rationale dialog when Android
     * calls for one; if it is granted, applies the setup for the action the request code stands
     * for. The rationale text is chosen by request code before permission, so READ_CONTACTS asked
     * under SEND_SMS_PERMISSION_REQ shows the SMS text. handleActionPreference calls this twice
     * per action with one code, so the granted branch can run twice with the same setup.
     */
    private void checkPermissions( final String permission, final int permissionRequest) {
        if(ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            String permissionReq = "";
            switch (permissionRequest)
            {
                case CALL_PHONE_PERMISSION_REQ:
                    permissionReq = getString(R.string.phone_call_permission_req);
                    break;
                case SEND_SMS_PERMISSION_REQ:
                    permissionReq = getString(R.string.send_sms_permission_req);
                    break;
                case TAKE_PHOTO_PERMISSION_REQ:
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionReq = getString(R.string.write_storage_permission_req);
                    } else if (permission.equals(Manifest.permission.CAMERA)) {
                        // A device with no camera stops here before any prompt; showErrorDialog
                        // resets the action and the camera permission is never requested.
                        if ( getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == false) {
                            showErrorDialog( getString(R.string.camera_error), true );
                            return;
                        }
                        permissionReq = getString(R.string.take_photo_permission_req);
                    }
                    break;
                case SEND_LOCATION_PERMISSION_REQ:
                    permissionReq = getString(R.string.location_permission_for_sms_req);
                    break;

                case CAPTURE_AUDIO_PERMISSION_REQ:
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionReq = getString(R.string.write_storage_permission_req);
                    } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                        permissionReq = getString(R.string.capture_audio_permission_req);
                    }
                    break;

                case READ_CONTACTS_PERMISSION_REQ:
                    permissionReq = getString(R.string.read_contacts_permission_req);
                    break;
                default:
                    break;
            }
            // shouldShowRequestPermissionRationale is true after an earlier refusal without "don't
            // ask again"; only then is the explanation shown before the system prompt, and Cancel
            // skips the prompt altogether.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    permission)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.warning));
                builder.setMessage(permissionReq).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{permission}, permissionRequest);
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset action preference to the default value to avoid the user thinking an action was selected when in fact
                        // the selected action was rejected by the permission request.

                        setActionToDefault();
                        dialog.dismiss();
                    }
                });
                builder.create().show();

            } else {

                // No explanation needed, request the permission directly. The fragment asks, so the
                // answer comes back to its onRequestPermissionsResult.
                requestPermissions(new String[]{permission}, permissionRequest);

            }
        } else {
            // Reached only when the permission is already held; each case enables just the fields
            // its action uses and shows the action's name as the summary.
            Preference actionPref = this.getPreferenceManager().findPreference(ACTION);

            switch (permissionRequest)
            {
                case CALL_PHONE_PERMISSION_REQ:
                    // isMobileAvailable is false only for an empty operator name; the call action
                    // is then refused and set back to find my phone.
                    if (!isMobileAvailable()){
                        showErrorDialog(getString(R.string.no_mobile_connectivity), true);
                        setActionToDefault();
                    }
                    else{
                        this.getPreferenceManager().findPreference(PHONE_NUMBERS).setEnabled(true);
                        this.getPreferenceManager().findPreference(SMS_MESSAGE).setEnabled(false);
                        this.getPreferenceManager().findPreference(SEND_LOCATION).setEnabled(false);
                        actionPref.setSummary(getString(R.string.call_phone));
                    }
                    break;
                case SEND_SMS_PERMISSION_REQ:
                    if (!isMobileAvailable()){
                        showErrorDialog(getString(R.string.no_mobile_connectivity), true);
                        setActionToDefault();
                    }
                    else{
                        this.getPreferenceManager().findPreference(PHONE_NUMBERS).setEnabled(true);
                        this.getPreferenceManager().findPreference(SMS_MESSAGE).setEnabled(true);
                        this.getPreferenceManager().findPreference(SEND_LOCATION).setEnabled(true);
                        actionPref.setSummary(getString(R.string.send_sms));
                    }

                    break;

                case TAKE_PHOTO_PERMISSION_REQ:
                    if ( getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == false) {
                        showErrorDialog( getString(R.string.camera_error), true );
                        setActionToDefault();
                    }
                    else {
                        this.getPreferenceManager().findPreference(PHONE_NUMBERS).setEnabled(false);
                        this.getPreferenceManager().findPreference(SMS_MESSAGE).setEnabled(false);
                        this.getPreferenceManager().findPreference(SEND_LOCATION).setEnabled(false);
                        actionPref.setSummary(getString(R.string.take_photo));
                    }
                    break;
                case SEND_LOCATION_PERMISSION_REQ:
                    // Even with permission, attaching a location needs a cached fix; without one
                    // the checkbox is saved and shown unticked, so an SMS is never promised a
                    // location it cannot carry.
                    if (getLocation(getActivity()) == null){
                        showNoLocationServiceToast(getActivity());
                        this.getPreferenceManager().getSharedPreferences().edit().putBoolean(SEND_LOCATION, false).commit();
                        ((CheckBoxPreference) this.getPreferenceManager().findPreference(SEND_LOCATION)).setChecked(false);
                    }
                    break;

                case CAPTURE_AUDIO_PERMISSION_REQ:
                    this.getPreferenceManager().findPreference(PHONE_NUMBERS).setEnabled(false);
                    this.getPreferenceManager().findPreference(SMS_MESSAGE).setEnabled(false);
                    this.getPreferenceManager().findPreference(SEND_LOCATION).setEnabled(false);
                    actionPref.setSummary(getString(R.string.capture_audio));
                    break;
            }
        }
    }

    /**
     * grantResults[0] answers the single permission each request asks for. Because two permissions
     * share one code, a grant handled here may be only the first of a pair; the second is handled
     * by its own callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Preference actionPref = this.getPreferenceManager().findPreference(ACTION);
        if (requestCode == SEND_SMS_PERMISSION_REQ) {
            // An empty grantResults array (a request made while another was answered) is no
            // denial: the permission is asked again when the screen resumes.
            if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                // Enables the preferences used by this action and sets its summary
                this.getPreferenceManager().findPreference(PHONE_NUMBERS).setEnabled(true);
                this.getPreferenceManager().findPreference(SMS_MESSAGE).setEnabled(true);
                this.getPreferenceManager().findPreference(SEND_LOCATION).setEnabled(true);
                actionPref.setSummary(getString(R.string.send_sms));

            } else if (grantResults.length > 0) {

                // Reset action preference to the default value to avoid the user thinking an action was selected when in fact
                // the selected action was rejected by the permission request.
                setActionToDefault();
            }
        }
        else if (requestCode == CALL_PHONE_PERMISSION_REQ) {
            if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                this.getPreferenceManager().findPreference(PHONE_NUMBERS).setEnabled(true);
                this.getPreferenceManager().findPreference(SMS_MESSAGE).setEnabled(false);
                this.getPreferenceManager().findPreference(SEND_LOCATION).setEnabled(false);
                actionPref.setSummary(getString(R.string.call_phone));

            } else if (grantResults.length > 0) {

                // Reset action preference to the default value to avoid the user thinking an action was selected when in fact
                // the selected action was rejected by the permission request.
                setActionToDefault();
            }

        }
        else if(requestCode == SEND_LOCATION_PERMISSION_REQ) {
            // For these request codes, an empty grantResults array is not a denial. The action is
            // kept, and for photo and audio the summary is still set. A refused location only
            // turns the location off.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                this.getPreferenceManager().getSharedPreferences().edit().putBoolean(SEND_LOCATION, false).commit();
                ((CheckBoxPreference) this.getPreferenceManager().findPreference(SEND_LOCATION)).setChecked(false);
            }
        }
        else if(requestCode == TAKE_PHOTO_PERMISSION_REQ) {
            // For photo and audio, refusing either the device permission or storage resets the
            // action, because both are asked under one code; a grant or an empty answer restores
            // the action's summary.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                setActionToDefault();
            } else {
                actionPref.setSummary(getString(R.string.take_photo));
            }
        }
        else if(requestCode == CAPTURE_AUDIO_PERMISSION_REQ) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                setActionToDefault();
            } else {
                actionPref.setSummary(getString(R.string.capture_audio));
            }
        }
        else if(requestCode == WRITE_EXTERNAL_PERMISSION_REQ) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                setActionToDefault();
            }
        }
    }

    /**
     * Returns false only when the operator name is the empty string; a null operator name counts
     * as available.
     */
    public Boolean isMobileAvailable() {
        TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager.getNetworkOperator() != null && telephonyManager.getNetworkOperator().equals("")){
            return false;
        }
        return true;
    }

    /**
     * With forceOkFinish the action is reset before the dialog shows, so its button only has to
     * dismiss it.
     */
    private void showErrorDialog( String msg, boolean forceOkFinish ){
        if (forceOkFinish) {
            setActionToDefault();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(msg).setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.create().show();
    }

    /**
     * Posting to the main looper lets callers on any thread show the toast, since a Toast needs a
     * thread with a Looper.
     */
    private static void showNoLocationServiceToast( final Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(R.string.location_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void showNoLocationPermissionDialog( final Context context){
        // A dialog needs a screen; the service sending a text has none.
        if (!(context instanceof Activity)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.error));
        builder.setMessage( context.getString(R.string.location_permission_error) ).setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.create().show();
    }

    @Override
    public void onReceive(int data) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Calls one stored number, checking CALL_PHONE when the call is made; without it only a short
     * toast appears. The caller names the preference file, while isValidInformation takes it from
     * FunctionConfigurationActivity.
     */
    public static void callNumber(String preferenceName, Context context){
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ) {
            Toast.makeText(context, context.getString(R.string.permission_missing_call_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        Set<String> recipients = preferences.getStringSet(FunctionMultiButtonFragment.PHONE_NUMBERS, new HashSet<String>());
        String number = "";
        // With several numbers stored, the one called is whichever the set's iterator yields
        // first; a Set guarantees no order.
        if(recipients.size() > 0){
            Iterator<String> iterator = recipients.iterator();
            number = iterator.next();
        }
        // An empty set leaves number empty, so nothing is dialled.
        if(!number.isEmpty()){
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

            final PackageManager manager = context.getPackageManager();
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Every resolving activity is checked and the last match sets the package; within one
            // entry, "com.android.phone" is tested before the looser "call" match.
            for(int i=0; i<infos.size(); i++){
                final ResolveInfo info = infos.get(i);
                if(info.toString().toLowerCase().contains("com.android.phone")){
                    intent.setPackage("com.android.phone");
                }
                else if(info.toString().toLowerCase().contains("call")){
                    // Relies on ResolveInfo.toString having the form "ResolveInfo{hash
                    // package/class ...}": for "ResolveInfo{1a2b pkg.dialer/.Call m=0x108000}" the
                    // second space-separated token is "pkg.dialer/.Call", and splitting at the
                    // slash gives "pkg.dialer".
                    intent.setPackage(infos.get(i).toString().split("[ ]")[1].split("[/]")[0]);
                }
            }
            // NEW_TASK lets the call start from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Sends the stored text to every stored number. With SEND_LOCATION on, a cached position is
     * appended when one exists; otherwise a toast is posted and the text goes out without it.
     */
    public static void sendSms(String preferenceName, Context context){

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ) {
            Toast.makeText(context, context.getString(R.string.permission_missing_send_sms), Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        Set<String> recipients = preferences.getStringSet(FunctionMultiButtonFragment.PHONE_NUMBERS, new HashSet<String>());
        String smsText = preferences.getString(FunctionMultiButtonFragment.SMS_MESSAGE, "");
        boolean sendLocation = preferences.getBoolean(SEND_LOCATION, false);

        // A recipient and non-empty text are both required; otherwise the method returns quietly
        // without sending or reporting anything.
        if(!recipients.isEmpty() && !smsText.isEmpty()) {
            if (sendLocation) {

                Location location = getLocation(context);

                if(location != null) {
                    // Locale.US keeps a dot as the decimal mark so the link parses, and %f prints
                    // six decimals, so 32.0853, 34.7818 becomes "q=32.085300,34.781800".
                    String locationLink = String.format(Locale.US, "Last known location:\nhttp://maps.google.com/?q=%f,%f", location.getLatitude(), location.getLongitude());
                    smsText = smsText + "\n\n" + locationLink;
                }else{
                    showNoLocationServiceToast(context);
                }
            }

            // Get the default instance of the SmsManager
            PendingIntent sendingResultPI = PendingIntent.getBroadcast(context,
                    MESSAGE_END_REQ_CODE, new Intent(SMS_RESULT),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // One PendingIntent is created per call and shared by every recipient below.
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits text too long for one SMS into parts; sentIntents has one slot
            // per part, all null except the last, so each recipient yields a single SMS_RESULT
            // broadcast after its final part.
            ArrayList<String> parts = smsManager.divideMessage(smsText);
            ArrayList<PendingIntent> sentIntents = new ArrayList<>(parts.size());
            for(int i = 0; i < parts.size(); i++)
                sentIntents.add(null);
            sentIntents.set(sentIntents.size() - 1, sendingResultPI);
            // A single part goes through sendTextMessage with that same last-slot intent.
            if(parts.size() > 1)
                for(String number : recipients)
                    smsManager.sendMultipartTextMessage( number, null, parts, sentIntents, null);
            else
                for(String number : recipients)
                    smsManager.sendTextMessage(number, null, parts.get(0), sentIntents.get(0), null);
        }
    }

    /**
     * Returns a cached fix without asking for a new one: GPS first, then the passive provider,
     * both under fine location, then the network provider only if coarse location is also granted.
     * Null means a missing permission, which also shows an error dialog for an Activity context,
     * or that no provider has a fix.
     */
    public static Location getLocation( final Context context){

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showNoLocationPermissionDialog(context);
            return null;
        }

        LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(location == null)
            location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        if(location == null){
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showNoLocationPermissionDialog(context);
                return null;
            }

            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * Opens CameraPreviewDialog only when camera and storage permissions are both held; the camera
     * is checked first, and each missing permission stops the launch with its own toast.
     */
    public static void takePhoto(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, context.getString(R.string.permission_missing_camera), Toast.LENGTH_SHORT).show();
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, context.getString(R.string.permission_missing_write_storage), Toast.LENGTH_SHORT).show();
            return;
        }

        final Intent intent = new Intent(context, CameraPreviewDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Maps an ACTION value to its permission checks: contacts before the call or SMS permission,
     * and the device permission before storage for photo and audio. Find my phone needs no
     * permission and disables all three fields directly. Any other value matches no case and
     * changes nothing.
     */
    private void handleActionPreference(String action) {
        switch (action) {
            case ACTION_SEND_SMS:
                checkPermissions(Manifest.permission.READ_CONTACTS, SEND_SMS_PERMISSION_REQ);
                checkPermissions(Manifest.permission.SEND_SMS, SEND_SMS_PERMISSION_REQ);
                break;
            case ACTION_PHONE_CALL:
                checkPermissions(Manifest.permission.READ_CONTACTS, CALL_PHONE_PERMISSION_REQ);
                checkPermissions(Manifest.permission.CALL_PHONE, CALL_PHONE_PERMISSION_REQ);
                break;
            case ACTION_TAKE_PHOTO:
                checkPermissions(Manifest.permission.CAMERA, TAKE_PHOTO_PERMISSION_REQ);
                checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, TAKE_PHOTO_PERMISSION_REQ);
                break;
            case ACTION_CAPTURE_AUDIO:
                checkPermissions(Manifest.permission.RECORD_AUDIO, CAPTURE_AUDIO_PERMISSION_REQ);
                checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, CAPTURE_AUDIO_PERMISSION_REQ);
                break;
            case ACTION_FIND_MY_PHONE:
                this.getPreferenceManager().findPreference(PHONE_NUMBERS).setEnabled(false);
                this.getPreferenceManager().findPreference(SMS_MESSAGE).setEnabled(false);
                this.getPreferenceManager().findPreference(SEND_LOCATION).setEnabled(false);
                Preference actionPref = this.getPreferenceManager().findPreference(ACTION);
                actionPref.setSummary(R.string.find_my_phone);
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case ACTION: {
                // A missing value reads as find my phone, the same default onResume uses.
                String action = sharedPreferences.getString(key, ACTION_FIND_MY_PHONE);
                handleActionPreference(action);
                // Any action change empties the chosen numbers and names; names are cleared first,
                // so the PHONE_NUMBERS write that follows refreshes the summary to an empty
                // string.
                sharedPreferences.edit().putStringSet(CONTACT_NAMES, new HashSet<String>()).commit();
                sharedPreferences.edit().putStringSet(PHONE_NUMBERS, new HashSet<String>()).commit();

                break;
            }
            case PHONE_NUMBERS: {
                // The summary comes from CONTACT_NAMES, which the change listener in onCreate
                // writes before the numbers are saved.
                Set<String> contacts = sharedPreferences.getStringSet(CONTACT_NAMES, new HashSet<String>());
                this.getPreferenceManager().findPreference(PHONE_NUMBERS).setSummary(getContactsSummary(contacts));
                break;
            }
            case SMS_MESSAGE: {
                String smsText = sharedPreferences.getString(key, "");
                // Shows the new text as the summary of the text field.
                this.getPreferenceManager().findPreference(key).setSummary(smsText);
                break;
            }

            case SEND_LOCATION:
                // Runtime permissions exist from API 23, above LOLLIPOP_MR1; older systems grant
                // location at install, so nothing is checked there. Unticking never prompts.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    boolean isLocationChecked = sharedPreferences.getBoolean(key, false);
                    if (isLocationChecked) {
                        checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION, SEND_LOCATION_PERMISSION_REQ);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false if the entered information is not valid
        return isValidInformation(getActivity());
    }

    /**
     * An inactive function is always valid, as are find my phone, photo, audio and any unknown
     * action. A call needs at least one number, and an SMS needs at least one number and non-empty
     * text. Every number must pass isGlobalPhoneNumber.
     */
    public static boolean isValidInformation(Context context) {
        // Returns true when the function is inactive or the information required by the selected action is entered
        boolean valid = false;
        // Reads the same file onCreate binds to, so it checks stored values rather than fields
        // still on screen.
        SharedPreferences preferences = context.getSharedPreferences(FunctionConfigurationActivity.getDeviceMacAddress(), Context.MODE_PRIVATE);
        String action = preferences.getString(ACTION, ACTION_FIND_MY_PHONE);
        // Whether the function is on comes from PreferencesUtil under "MultiButton"; when it is
        // off, any stored action is accepted.
        boolean isFunctionActive = PreferencesUtil.isFunctionActive(context, FunctionConfigurationActivity.getDeviceMacAddress(), "MultiButton");

        if(isFunctionActive) {
            switch (action) {
                case ACTION_FIND_MY_PHONE:
                    valid = true;
                    break;
                case ACTION_PHONE_CALL:
                    Set<String> numbers = preferences.getStringSet(PHONE_NUMBERS, new HashSet<String>());
                    // The size test is needed because isNumbersValid returns true for an empty
                    // set.
                    if (numbers.size() != 0 && isNumbersValid(numbers))
                        valid = true;
                    break;
                case ACTION_SEND_SMS:
                    Set<String> number = preferences.getStringSet(PHONE_NUMBERS, new HashSet<String>());
                    String smsText = preferences.getString(SMS_MESSAGE, "");

                    if (number.size() != 0 && isNumbersValid(number) && !smsText.isEmpty())
                        valid = true;
                    break;
                case ACTION_TAKE_PHOTO:
                    valid = true;
                    break;
                case ACTION_CAPTURE_AUDIO:
                default:
                    valid = true;
                    break;
            }
        }
        else {
            valid = true;
        }
        return valid;
    }

    /**
     * Returns false at the first number isGlobalPhoneNumber rejects; an empty set passes.
     */
    private static boolean isNumbersValid(Set<String> numbers) {
        for (String number : numbers) {
            if (!PhoneNumberUtils.isGlobalPhoneNumber(number))
                return false;
        }
        return true;
    }

    @Override
    public void onBackPressNotPossible() {
        showInformationNotValid(getActivity());
    }

    /**
     * Shows one dialog for the first problem found, tested in this order: no numbers, a rejected
     * number, empty text. For a call action only the first two can explain a failed
     * isValidInformation; the text check matters for SMS.
     */
    public static void showInformationNotValid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FunctionConfigurationActivity.getDeviceMacAddress(), Context.MODE_PRIVATE);
        Set<String> numbers = preferences.getStringSet(PHONE_NUMBERS, new HashSet<String>());
        String smsText = preferences.getString(SMS_MESSAGE, "");
        boolean isNumbersValid = isNumbersValid(numbers);

        // Set dialog content and show dialog according to problem with invalid information
        if (numbers.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.error));
            builder.setMessage(context.getString(R.string.empty_phone_number)).setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            builder.create().show();
        }
        else if (!isNumbersValid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.error));
            builder.setMessage(context.getString(R.string.valid_phone_number_error)).setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            builder.create().show();
        }
        else if (smsText.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.error));
            builder.setMessage(context.getString(R.string.empty_sms_text_error)).setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            builder.create().show();
        }
    }

    /**
     * apply notifies onSharedPreferenceChanged, which resets the fields and empties the chosen
     * numbers; setValueIndex(0) then selects the first entry of the list on screen.
     */
    private void setActionToDefault() {
        getPreferenceManager().getSharedPreferences().edit().putString(ACTION, ACTION_FIND_MY_PHONE).apply();
        ListPreference actionlist = (ListPreference) getPreferenceScreen().findPreference("panic_action");
        actionlist.setValueIndex(0);
    }

    /**
     * One name per line, each followed by a newline, in the set's iteration order; an empty set
     * gives an empty summary.
     */
    private String getContactsSummary(Set<String> contacts) {
        StringBuilder summary = new StringBuilder();
        for (String name : contacts) {
            summary.append(name).append("\n");
        }

        return summary.toString();
    }
}
