/*
 * Shows the devices held by the bound service as connectable rows, optionally followed by history
 * rows for stored devices whose MAC addresses the service does not hold. Positions below the
 * service's connection count use the found-device layout and map straight to service indexes;
 * later positions use the history layout and index a database query result. Row taps, the connect
 * button and the tracker card start or stop connections through the service or report to a
 * registered listener. getItemCount refreshes foundDeviceCount, which getItemViewType reads, so
 * the count has to be computed before view types are requested.
 */
package adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import il.co.dortaro.allbe1.AllBe1Application;
import il.co.dortaro.allbe1.OnConnectionStateChanged;
import il.co.dortaro.allbe1.R;

import java.util.HashSet;
import java.util.List;

import model.AllBe1Device;
import model.AllBe1ServiceConnection;

public class BluetoothDeviceListAdapter extends RecyclerView.Adapter<BluetoothDeviceListAdapter.ViewHolder> {
    private static final int FOUND_DEVICE_TYPE = 1;
    private static final int HISTORY_DEVICE_TYPE = 2;

    private Context context;
    private AllBe1ServiceConnection serviceConnection;
    private BluetoothDeviceListAdapter.OnBluetoothDeviceRowClickListener onBluetoothDeviceRowClickListener;
    private boolean showDeviceHistory;
    /**
     * Number of service connections, refreshed by each getItemCount call; positions below it are
     * found rows.
     */
    private int foundDeviceCount;

    public BluetoothDeviceListAdapter(Context context, AllBe1ServiceConnection serviceConnection) {
        this.context = context;
        this.serviceConnection = serviceConnection;
    }

    /**
     * Linear scan of the service's connections comparing MAC addresses; returns the first matching
     * index, or -1 when none matches.
     */
    private int getItemIndex(BluetoothDevice newItem) {
        for (int i = 0; i < serviceConnection.getService().getConnectionCount(); i++) {
            String newItemMacAddress = newItem.getAddress();
            String itemMacAddress = serviceConnection.getService().getAllBe1DeviceAt(i).getDeviceMacAddress();
            if (itemMacAddress.equals(newItemMacAddress))
                return i;
        }
        return -1;
    }

    private boolean contains(BluetoothDevice newItem) {
        return (getItemIndex(newItem) != -1);
    }

    /**
     * Registers a discovered device with the service unless a connection with the same MAC address
     * exists, so repeated discoveries of one device add it only once. Its name and auto-connect
     * setting come from the device's own preferences file, defaulting to AllBe1 and false.
     */
    public void add(BluetoothDevice d) {
        if (!contains(d)) {
            SharedPreferences sharedPreferences =  context.getSharedPreferences(d.getAddress(), Context.MODE_PRIVATE);
            serviceConnection.getService().addConnection(d.getAddress(), new AllBe1Device(
                    d.getAddress(),
                    sharedPreferences.getString("device_name", "AllBe1"),
                    false,
                    false,
                    sharedPreferences.getBoolean("device_auto_connect", false)));
            notifyDataSetChanged();
        }
    }

    ///////////////////// public methods /////////////////////

    public void setOnBluetoothDeviceRowClickListener(BluetoothDeviceListAdapter.OnBluetoothDeviceRowClickListener onBluetoothDeviceRowClickListener) {
        this.onBluetoothDeviceRowClickListener = onBluetoothDeviceRowClickListener;
    }


    ///////////////////// RecyclerView methods /////////////////////


    @Override
    public int getItemViewType(int position) {
        // With 2 found devices, positions 0 and 1 are found rows and position 2 onward are history
        // rows.
        return position < foundDeviceCount ? FOUND_DEVICE_TYPE : HISTORY_DEVICE_TYPE;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder null-checks the connect button and progress bar, since a row layout may lack
        // them.
        View view = viewType == FOUND_DEVICE_TYPE ?
                LayoutInflater.from(parent.getContext()).inflate(R.layout.bluetooth_device_row, parent, false) :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.history_bluetooth_device_row, parent, false);
        return new BluetoothDeviceListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Found rows come from the service by index; a null result sends the position to the
        // history branch.
        final AllBe1Device allBe1Device = serviceConnection.getService().getAllBe1DeviceAt(position);
        if (allBe1Device != null) {
            SharedPreferences sharedPreferences =  context.getSharedPreferences(allBe1Device.getDeviceMacAddress(), Context.MODE_PRIVATE);
            holder.device = allBe1Device;
            holder.deviceName.setText(sharedPreferences.getString("device_name", "AllBe1"));
            // A pending connection shows the spinner; otherwise the button label follows the
            // connected state.
            if (allBe1Device.isConnectionProgress()) {
                holder.startConnectionProgress();
            } else {
                holder.connectionStateChanged(allBe1Device.isConnected());
            }
            // The auto-connect attempt waits for the row's first layout. The listener removes
            // itself, so it fires at most once per bind, and it skips devices already connected or
            // connecting, or a row bound to another device meanwhile.
            holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    holder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (holder.device == allBe1Device && allBe1Device.isShouldAutoConnect() && !allBe1Device.isConnected() && !allBe1Device.isConnectionProgress()) {
                        holder.connect();
                    }
                }
            });
        } else if (showDeviceHistory) {
            // The query excludes every MAC address the service holds, so a device appears in only
            // one section.
            List<AllBe1Device> devicesHistory = ((AllBe1Application) ((Activity) context).getApplication()).getAllBe1DeviceDatabase().allBe1DeviceDao().getDevices(serviceConnection.getService().getAllMacAddresses());
            // Turns the adapter position into a history index by removing the rows before the
            // history section: with 3 found and 2 history rows the count is 5, so position 4
            // becomes 4 - (5 - 2) = 1.
            position -= (this.getItemCount() - devicesHistory.size());
            AllBe1Device device = devicesHistory.get(position);
            // History rows are marked clickable so the holder's onClick accepts their taps.
            device.setClickable(true);
            SharedPreferences sharedPreferences =  context.getSharedPreferences(device.getDeviceMacAddress(), Context.MODE_PRIVATE);
            holder.device = device;
            holder.deviceName.setText(sharedPreferences.getString("device_name", "AllBe1"));
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // When unbound, foundDeviceCount drops to zero and an empty exclusion set counts every
        // stored device, so all rows use the history layout.
        if (serviceConnection.isBound()) {
            foundDeviceCount = serviceConnection.getService().getConnectionCount();
            count += serviceConnection.getService().getConnectionCount();
            if (showDeviceHistory) {
                count += ((AllBe1Application) ((Activity) context).getApplication()).getAllBe1DeviceDatabase().allBe1DeviceDao().getDevicesCount(serviceConnection.getService().getAllMacAddresses());
            }
        } else {
            foundDeviceCount = 0;
            if (showDeviceHistory) {
                count += ((AllBe1Application) ((Activity) context).getApplication()).getAllBe1DeviceDatabase().allBe1DeviceDao().getDevicesCount(new HashSet<String>());
            }
        }
        return count;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public void setClickable(String deviceMacAddress, boolean status) {
        // Calls made while the service is unbound are dropped.
        if (serviceConnection.isBound()) {
            serviceConnection.getService().setClickable(deviceMacAddress, status);
        }
    }

    private void actionWillDisconnectDialog(final String deviceMacAddress) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.warning));
        builder.setMessage(context.getString(R.string.action_will_disconnect)).setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        BluetoothDeviceListAdapter.this.onBluetoothDeviceRowClickListener.onTrackDeviceClick(deviceMacAddress);
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public boolean isShowDeviceHistory() {
        return showDeviceHistory;
    }

    public void setShowDeviceHistory(boolean showDeviceHistory) {
        this.showDeviceHistory = showDeviceHistory;
        // Toggling history changes both the item count and the view types, hence the full refresh.
        this.notifyDataSetChanged();
    }

    ///////////////////// inner classes /////////////////////

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, OnConnectionStateChanged {
        public TextView deviceName;
        public AllBe1Device device;
        Button connectButton;
        private ProgressBar connectionProgress;
        CardView deviceCardView;
        /**
         * Looked up and given a click listener without a null check, so every row layout is
         * expected to contain the tracker card.
         */
        CardView tracker;

        ViewHolder(View view) {
            super(view);
            deviceName = view.findViewById(R.id.bluetoothDeviceName);
            connectButton = view.findViewById(R.id.connectButton);
            connectionProgress = view.findViewById(R.id.connectionProgress);
            deviceCardView = view.findViewById(R.id.device_card_view);
            tracker = view.findViewById(R.id.tracker_card_view);
            tracker.setOnClickListener(this);
            // Row and button taps are wired only when the layout has a connect button; rows
            // without one react only to the tracker card.
            if (connectButton != null) {
                view.setOnClickListener(this);
                connectButton.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored entirely while the bound device is not clickable.
            if (device.isClickable()) {
                switch (view.getId()) {
                    case R.id.connectButton:
                        // The button cancels a pending attempt as well as ending a live
                        // connection.
                        if (device.isConnectionProgress() || device.isConnected()) {
                            disconnect(true);
                        } else {
                            connect();
                        }
                        break;
                    case R.id.tracker_card_view:
                        if (onBluetoothDeviceRowClickListener != null) {
                            // Tracking a connected device first clears its auto-connect flag, so a
                            // later bind's layout listener will not reconnect it; in both cases
                            // the listener receives the MAC address.
                            if (device.isConnected()) {
                                device.setShouldAutoConnect(false);
                                onBluetoothDeviceRowClickListener.onTrackDeviceClick(device.getDeviceMacAddress());
                            } else {
                                onBluetoothDeviceRowClickListener.onTrackDeviceClick(device.getDeviceMacAddress());
                            }
                        }
                        break;
                    // A plain row tap cancels a pending attempt, opens a connected device through
                    // the listener, or starts a connection.
                    default:
                        if (device.isConnectionProgress()) {
                            disconnect(true);
                        } else if (device.isConnected()) {
                            if (onBluetoothDeviceRowClickListener != null) {
                                onBluetoothDeviceRowClickListener.onBluetoothDeviceRowClick(this.device.getDeviceMacAddress());
                            }
                        } else {
                            connect();
                        }
                        break;
                }
            }
        }

        private void connect() {
            // A false result only shows a long toast; the row itself is not redrawn here.
            boolean isDeviceFound = serviceConnection.getService().connect(this.device.getDeviceMacAddress());
            if (!isDeviceFound)
                Toast.makeText(context, R.string.connect_device_problem, Toast.LENGTH_LONG).show();
        }

        private void disconnect(boolean shouldDisconnect) {
            // The flag goes to the service unchanged; the row is then redrawn so bind reads the
            // new connection state.
            serviceConnection.getService().disconnect(this.device.getDeviceMacAddress(), shouldDisconnect);
            notifyItemChanged(this.getAdapterPosition());
        }

        @Override
        public void connectionStateChanged(boolean isConnected) {
            // Both connected and disconnected states show the button and hide the spinner; only
            // the button label differs.
            if (connectButton != null && connectionProgress != null) {
                if (isConnected) {
                    connectButton.setText(context.getResources().getString(R.string.disconnect));
                    connectButton.setVisibility(View.VISIBLE);
                    connectionProgress.setVisibility(View.GONE);
                } else {
                    connectButton.setText(context.getResources().getString(R.string.connect));
                    connectButton.setVisibility(View.VISIBLE);
                    connectionProgress.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void startConnectionProgress() {
            // While a connection is pending the spinner takes the button's place.
            if (connectButton != null && connectionProgress != null) {
                connectButton.setVisibility(View.GONE);
                connectionProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface OnBluetoothDeviceRowClickListener {
        void onBluetoothDeviceRowClick(String deviceMacAddress);

        void onTrackDeviceClick(String deviceMacAddress);
    }
}
