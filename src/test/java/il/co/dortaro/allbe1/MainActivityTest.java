/*
 * Drives MainActivity from launch through scanning, connecting, the tag password dialog,
 * reconnection, history and permission prompts. Its AllBe1Tag objects either advertise or are
 * connected through Screens.connect. setUp keeps the BluetoothLeService returned by Host.start, so
 * tests can check its connections, password state and foreground notification directly. list()
 * lays the device list out at a fixed size so rows exist, and row(0) with its connect button is
 * the usual handle. Results are read from the list, the instruction text, toasts, dialogs, started
 * intents and the device database.
 */
package il.co.dortaro.allbe1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import model.AllBe1Device;
import model.AllBe1GattServices;
import model.AllBe1DeviceDao;
import stand_in.AllBe1Tag;
import stand_in.Host;

/**
 * Scan, connect, tag password, history and the service, through MainActivity with tag stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MAC = "C4:BE:84:00:00:01";
    /**
     * A second address, used for a tag that must stay out of the list, a saved tag that is away,
     * and a screen opened for a tag that was never connected.
     */
    private static final String OTHER_MAC = "C4:BE:84:00:00:02";

    private BluetoothLeService service;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        service = Host.start();
    }

    private MainActivity launch() {
        // Built with no intent, the way the launcher opens it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        return controller.get();
    }

    private RecyclerView list() {
        RecyclerView list = controller.get().findViewById(android.R.id.list);
        // The list has no size until it is measured and laid out here, and without that it shows
        // no child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private View row(int position) {
        return list().getChildAt(position);
    }

    private Button connectButton() {
        // Reads the first row only, so it assumes the tag under test is listed first.
        return row(0).findViewById(R.id.connectButton);
    }

    private String instruction() {
        return ((TextView) controller.get().findViewById(R.id.instructionText)).getText().toString();
    }

    private AllBe1Tag connectedTag(AllBe1Tag tag) {
        // Screens.connect hands back the MainActivity it connected through, and controller is
        // replaced with it so later helpers read that activity.
        controller = Screens.connect(tag);
        return tag;
    }

    private AllBe1DeviceDao dao() {
        // The database is held by the application object, which is cast to AllBe1Application to
        // reach the DAO.
        return ((AllBe1Application) Host.application()).getAllBe1DeviceDatabase().allBe1DeviceDao();
    }

    private static String string(int id) {
        return Host.application().getString(id);
    }

    @Test
    public void scanListsOnlyAllBe1TagsForFiveSeconds() {
        new AllBe1Tag(MAC).advertise();
        // The second advertiser is named Speaker and must be left out, so the list holds a single
        // row.
        new AllBe1Tag(OTHER_MAC, "Speaker").advertise();
        launch();

        assertEquals(string(R.string.searching_devices), instruction());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("AllBe1", ((TextView) row(0).findViewById(R.id.bluetoothDeviceName)).getText().toString());
        assertEquals(string(R.string.connect), connectButton().getText().toString());

        // After 5000 ms the scan ends and the text goes back to click to start. The search button
        // then starts and stops a scan on alternate clicks.
        Host.idleFor(5000);
        assertEquals(string(R.string.click_to_start), instruction());
        controller.get().findViewById(R.id.searchBluetoothDevices).performClick();
        assertEquals(string(R.string.searching_devices), instruction());
        controller.get().findViewById(R.id.searchBluetoothDevices).performClick();
        assertEquals(string(R.string.click_to_start), instruction());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        Host.setBluetoothEnabled(false);
        MainActivity main = launch();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Refusing to enable Bluetooth shows the error text in the window and leaves the screen
        // waiting for a click.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertTrue(Screens.shows(main.getWindow().getDecorView(), string(R.string.turn_on_bluetooth_error)));
        assertEquals(string(R.string.click_to_start), instruction());
    }

    @Test
    public void connectSetsUpTheTagAndGoesForeground() {
        AllBe1Tag tag = new AllBe1Tag(MAC);
        tag.advertise();
        MainActivity main = launch();
        connectButton().performClick();
        // The spinner is checked before settling, while the connection is still pending.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.connectionProgress).getVisibility());
        Host.settle();

        assertEquals(string(R.string.disconnect), connectButton().getText().toString());
        // While setting the tag up, the service writes connection parameters, starts measuring,
        // enables notifications and reads UUID_MAG_PERI, and the tag records each of these.
        assertArrayEquals(new byte[]{80, 0, 100, 0, 1, 0, 0, 2}, tag.getConnectionParameters());
        assertTrue(tag.isMeasuring());
        assertTrue(tag.isNotificationEnabled());
        assertTrue(tag.getReads().contains(AllBe1GattServices.UUID_MAG_PERI));
        assertNotNull(dao().getDeviceByMac(MAC));
        // The only tag, without a password: its functions open by themselves.
        assertEquals(FunctionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Connecting puts the service in the foreground. The notification's first action is
        // disconnect all, and its saved intent is replayed into onStartCommand to check that the
        // tag is dropped and the foreground stopped.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(string(R.string.disconnect_all), foreground.actions[0].title.toString());
        shadowOf(foreground.actions[0].actionIntent).getSavedIntent();
        Host.service().onStartCommand(shadowOf(foreground.actions[0].actionIntent).getSavedIntent(), 0, 1);
        Host.settle();
        assertFalse(tag.isConnected());
        assertEquals(0, service.getConnectionCount());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private AlertDialog passwordDialog(String digits) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Screens.find looks through the dialog's view tree for its EditText. The digits are typed
        // but not confirmed, so the caller picks the button.
        EditText input = Screens.find(dialog.getWindow().getDecorView(), EditText.class, null);
        input.setText(digits);
        return dialog;
    }

    @Test
    public void rightPasswordOpensTheOnlyTagsFunctions() {
        connectedTag(new AllBe1Tag(MAC, "AllBe1", "123456"));
        // With a tag password, no functions screen starts until the right digits are confirmed.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        passwordDialog("123456").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(service.isConnectedWithPassword(MAC));
        assertEquals(FunctionsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrCancelDisconnects() {
        AllBe1Tag tag = connectedTag(new AllBe1Tag(MAC, "AllBe1", "123456"));
        // One wrong digit gives the wrong-password toast and a disconnect. The row stays and
        // offers connect again.
        passwordDialog("123457").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(string(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertFalse(tag.isConnected());
        assertEquals(string(R.string.connect), connectButton().getText().toString());

        connectButton().performClick();
        Host.settle();
        assertTrue(tag.isConnected());
        // Cancelling with an empty field disconnects too and opens no functions screen.
        passwordDialog("").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertFalse(tag.isConnected());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void servicesFoundForATagNoLongerHeldCloseTheScreen() {
        AllBe1Tag tag = connectedTag(new AllBe1Tag(MAC, "AllBe1", "123456"));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // Disconnect all is replayed first, so the service has let go of the tag before the late
        // callback arrives.
        service.onStartCommand(shadowOf(foreground.actions[0].actionIntent).getSavedIntent(), 0, 1);
        Host.settle();
        // The callback of the tag's last exchange, arriving after it was let go.
        controller.get().onServicesDiscovered(tag.getGatt(), BluetoothGatt.GATT_SUCCESS);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void passwordDigitsFromTheTagAreConverted() {
        // ASCII digit characters such as '1' become their digit values, while bytes already 0 to 9
        // pass unchanged. Both inputs give 1 2 3 0 9 5.
        assertArrayEquals(new byte[]{1, 2, 3, 0, 9, 5}, MainActivity.getFixedPassword("1230".concat("95").getBytes()));
        assertArrayEquals(new byte[]{1, 2, 3, 0, 9, 5}, MainActivity.getFixedPassword(new byte[]{1, 2, 3, 0, 9, 5}));
    }

    @Test
    public void disconnectKeepsTheRowAndALostLinkReconnects() {
        AllBe1Tag tag = connectedTag(new AllBe1Tag(MAC));
        // With OutOfRange off, a dropped link is reconnected, so the tag is connected again and
        // the button still reads disconnect.
        tag.dropLink();
        Host.settle();
        assertTrue(tag.isConnected());
        assertEquals(string(R.string.disconnect), connectButton().getText().toString());

        // A disconnect by the user, unlike a drop, keeps the row and offers connect again.
        connectButton().performClick();
        Host.settle();
        assertFalse(tag.isConnected());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(string(R.string.connect), connectButton().getText().toString());
    }

    @Test
    public void lostLinkWithOutOfRangeOnClosesInsteadOfReconnecting() {
        AllBe1Tag tag = connectedTag(new AllBe1Tag(MAC));
        // With OutOfRange stored active, the same drop is not reconnected and the row is removed.
        util.PreferencesUtil.setFunctionActive(Host.application(), MAC, "OutOfRange", true).commit();
        tag.dropLink();
        Host.settle();
        assertFalse(tag.isConnected());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void noAnswerWithinTenSecondsRemovesTheRow() {
        AllBe1Tag tag = new AllBe1Tag(MAC);
        tag.advertise();
        launch();
        // The tag leaves range before the click, so the connection never answers. The row survives
        // 9000 ms and is removed once 10000 ms have passed.
        tag.setInRange(false);
        connectButton().performClick();
        Host.settle();
        Host.idleFor(9000);
        assertEquals(1, list().getAdapter().getItemCount());
        Host.idleFor(1000);
        assertEquals(0, list().getAdapter().getItemCount());
        assertFalse(tag.isConnected());
    }

    @Test
    public void autoConnectTagConnectsWhenItsRowIsShown() {
        // The auto-connect flag lives in the SharedPreferences file named by the address. With it
        // set, the row connects after a short idle without any click.
        Host.application().getSharedPreferences(MAC, 0).edit().putBoolean("device_auto_connect", true).commit();
        AllBe1Tag tag = new AllBe1Tag(MAC);
        tag.advertise();
        launch();
        Host.idleFor(100);
        Host.settle();
        assertTrue(tag.isConnected());
    }

    @Test
    public void historyListsSavedTagsNotInRange() {
        // A saved tag that is not advertising. Its shown name comes from its own preferences file,
        // not from the AllBe1 stored in the database.
        AllBe1Device away = new AllBe1Device(OTHER_MAC, "AllBe1", false, false, false);
        dao().insertAllBe1Devices(away);
        Host.application().getSharedPreferences(OTHER_MAC, 0).edit().putString("device_name", "Bag tag").commit();
        connectedTag(new AllBe1Tag(MAC));
        assertEquals(1, list().getAdapter().getItemCount());

        ((CheckBox) controller.get().findViewById(R.id.showHistory)).setChecked(true);
        // Showing history adds the saved tag as a second row with no connect button, under its
        // stored name.
        assertEquals(2, list().getAdapter().getItemCount());
        assertNotNull(row(0).findViewById(R.id.connectButton));
        assertNull(row(1).findViewById(R.id.connectButton));
        assertEquals("Bag tag", ((TextView) row(1).findViewById(R.id.bluetoothDeviceName)).getText().toString());
    }

    @Test
    public void locationPermissionRationaleThenScan() {
        // With permission denied and a rationale due, launch shows the rationale dialog instead of
        // scanning.
        shadowOf(Host.application()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(Host.application().getPackageManager()).setShouldShowRequestPermissionRationale(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, true);
        new AllBe1Tag(MAC).advertise();
        MainActivity main = launch();
        assertEquals(string(R.string.click_to_start), instruction());

        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.shows(rationale.getWindow().getDecorView(), string(R.string.location_permission_for_ble_req)));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertArrayEquals(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(Host.application()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission result is delivered by hand with 0, which is
        // PackageManager.PERMISSION_GRANTED. The scan then starts and finds the advertising tag.
        main.onRequestPermissionsResult(MainActivity.ACCESS_COARSE_LOCATION_REQ,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        Host.settle();
        assertEquals(string(R.string.searching_devices), instruction());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void locationSwitchedOnInItsSettingsStartsTheScan() {
        shadowOf(Host.application()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.setLocationEnabled(false);
        new AllBe1Tag(MAC).advertise();
        MainActivity main = launch();
        // The first request recorded at launch is taken off, so the next read sees the request
        // raised after the grant.
        shadowOf(main).getNextStartedActivityForResult();
        shadowOf(Host.application()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(MainActivity.ACCESS_COARSE_LOCATION_REQ,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // The location settings screen answers no result.
        Host.setLocationEnabled(true);
        // A cancelled result is enough to start the scan once location is on.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertEquals(string(R.string.searching_devices), instruction());
    }

    @Test
    public void aPhoneWithoutBluetoothClosesTheApp() {
        // With no Bluetooth support, only create is run. The activity finishes with the
        // not-supported toast, and the controller is destroyed here by hand.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        Host.idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(string(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
