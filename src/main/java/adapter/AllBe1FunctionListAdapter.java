/*
 * Lists the functions of one device in a RecyclerView, reading the function list and visible count
 * from the bound service by the device's MAC address. Each row shows the function's image and
 * name, shaded by availability. A tap reports the function and the screen position of the initial
 * touch to the registered listener. A long press toggles the function's active flag in the
 * device's preferences file and redraws the row, and each holder also redraws its row when that
 * file changes while its function is active. Holders read the device when they are created, which
 * is safe only because getItemCount stays zero until setAllBe1Device has run.
 */
package adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import il.co.dortaro.allbe1.R;

import model.AllBe1Device;
import model.AllBe1ServiceConnection;
import model.Function;

import util.PreferencesUtil;

public class AllBe1FunctionListAdapter extends RecyclerView.Adapter<AllBe1FunctionListAdapter.ViewHolder> {

    private Context context;
    private AllBe1ServiceConnection serviceConnection;
    private OnFunctionRowClickListener onFunctionRowClickListener;
    private AllBe1Device device;
    /**
     * Gates both taps and long presses; false by default, so rows ignore input until
     * setEnabled(true).
     */
    private boolean enabled;

    public AllBe1FunctionListAdapter(Context context, AllBe1ServiceConnection serviceConnection) {
        this.context = context;
        this.serviceConnection = serviceConnection;
    }

    public void setAllBe1Device(AllBe1Device device) {
        this.device = device;
        // A full refresh is needed because the item count itself depends on the device.
        notifyDataSetChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOnFunctionRowClickListener(OnFunctionRowClickListener onFunctionRowClickListener) {
        this.onFunctionRowClickListener = onFunctionRowClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.function_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position indexes the service's function list for this device; getItemCount keeps it at
        // zero until the service is bound and the device set.
        Function function = serviceConnection.getService().getFunctions(device.getDeviceMacAddress()).get(position);
        // Scales the image to a square whose side is the list image dimension, converted to pixels
        // by getDimension and truncated to int.
        Picasso.get().load(function.getDrawableResId()).resize((int) context.getResources().getDimension(R.dimen.image_size_in_list), (int) context.getResources().getDimension(R.dimen.image_size_in_list)).into(holder.settingImage);
        holder.function = function;
        holder.settingName.setText(function.getFunctionName());
        // Available functions get an opaque grey card; unavailable ones get a semi-transparent
        // white card.
        if (function.getAvailability(context, device.getDeviceMacAddress()))
            ((CardView) holder.itemView).setCardBackgroundColor(Color.parseColor("#e0e0e0"));
        else
            ((CardView) holder.itemView).setCardBackgroundColor(Color.parseColor("#7FFFFFFF"));
    }

    @Override
    public int getItemCount() {
        if (serviceConnection.isBound() && device != null) {
            return serviceConnection.getService().getListVisibleFunctionsCount(device.getDeviceMacAddress());
        }
        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnLongClickListener {
        public Function function;
        ImageView settingImage;
        TextView settingName;
        /**
         * Screen coordinates of the last ACTION_DOWN on this row, handed to the listener on click.
         */
        private int x, y;

        ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            settingImage = view.findViewById(R.id.settingImage);
            settingName = view.findViewById(R.id.settingName);
            // Registered on the device's own preferences file, so the device must already be set
            // when the RecyclerView creates holders.
            context.getSharedPreferences(device.getDeviceMacAddress(), Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View touchedView, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        // Event coordinates are relative to the row, so the row's on-screen origin
                        // is added: a touch at (10, 5) in a row at (0, 300) stores (10, 305).
                        x = (int) event.getX() + location[0];
                        y = (int) event.getY() + location[1];
                    }
                    // Not consuming the event lets the click and long-click listeners still fire.
                    return false;
                }
            });
        }

        @Override
        public void onClick(View view) {
            if (AllBe1FunctionListAdapter.this.enabled) {
                if (AllBe1FunctionListAdapter.this.onFunctionRowClickListener != null) {
                    AllBe1FunctionListAdapter.this.onFunctionRowClickListener.onFunctionRowClick(function, x, y);
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Runs for a change to any key in the file, but redraws the row only while its own
            // function is active.
            if (PreferencesUtil.isFunctionActive(context, device.getDeviceMacAddress(), this.function.toString())) {
                notifyItemChanged(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Long press never toggles the last known location or events functions, and does
            // nothing while the adapter is disabled.
            if (!function.getFunctionName().equals(context.getString(R.string.function_last_known_location)) && !function.getFunctionName().equals(context.getString(R.string.function_events)) && AllBe1FunctionListAdapter.this.enabled) {
                boolean state = PreferencesUtil.isFunctionActive(context, device.getDeviceMacAddress(), function.toString());
                // The lock function can only be switched off here: when it is inactive the long
                // press does nothing.
                if (!function.getFunctionName().equals(context.getString(R.string.function_lock)) || state) {
                    // commit writes synchronously and notifies every holder listening on this
                    // preferences file.
                    PreferencesUtil.setFunctionActive(context, device.getDeviceMacAddress(), function.toString(), !state).commit();
                    notifyItemChanged(getAdapterPosition());
                }
            }
            // Returning true consumes the long press so onClick does not also run.
            return true;
        }
    }

    /**
     * Clients of this interface listens for clicks on the rows.
     */
    public interface OnFunctionRowClickListener {
        /**
         * This method is called when a rows is clicked.
         * @param function     The clicked function.
         * @param x    The event x coordinate.
         * @param y    The event y coordinate.
         */
        void onFunctionRowClick(Function function, int x, int y);
    }
}
