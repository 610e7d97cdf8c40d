/*
 * Shows one tag's last stored location as a map marker, or an "unavailable" view when there is
 * none. The MAC address comes from the fragment arguments, or else from
 * FunctionConfigurationActivity.getDeviceMacAddress(), and it also names the private preferences
 * file used by this preference screen. onCreateView requests the map asynchronously, and
 * onMapReady then reads the device row from the database and places a marker titled with the
 * device name.
 */
package il.co.dortaro.allbe1;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import model.AllBe1Device;
import model.AllBe1Location;

public class LastKnownLocationFragment extends PreferenceFragment implements OnMapReadyCallback, BroadcastListenerFragment, OnBackPressListener {

    public static final String DEVICE_MAC_ADDRESS = "device_mac_address";
    private TextView unavailable;
    private String deviceMacAddress;

    public LastKnownLocationFragment() {
        // Required empty public constructor
    }

    /**
     * Carries no arguments, so onCreate falls back to the address held by
     * FunctionConfigurationActivity.
     */
    public static PreferenceFragment newInstance() {
        return new LastKnownLocationFragment();
    }

    public static PreferenceFragment newInstance(String deviceMacAddress) {
        Bundle args = new Bundle();
        args.putString(DEVICE_MAC_ADDRESS, deviceMacAddress);
        LastKnownLocationFragment fragment = new LastKnownLocationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            deviceMacAddress = getArguments().getString(DEVICE_MAC_ADDRESS);
        }

        // Reached when there are no arguments or they hold no address.
        if (deviceMacAddress == null) {
            deviceMacAddress = FunctionConfigurationActivity.getDeviceMacAddress();
        }

        getPreferenceManager().setSharedPreferencesName(deviceMacAddress);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_last_location, container, false);
        unavailable = root.findViewById(R.id.unavailable);
        MapFragment mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The marker is placed later, in onMapReady, once the map has loaded.
        mapFragment.getMapAsync(this);
        return root;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        AllBe1Device allBe1Device = ((AllBe1Application) getActivity().getApplication()).getAllBe1DeviceDatabase()
                .allBe1DeviceDao().getDeviceByMac(deviceMacAddress);
        // A tag that never connected has no row, so no location either.
        if (allBe1Device == null) {
            unavailable.setVisibility(View.VISIBLE);
            return;
        }

        AllBe1Location location = allBe1Device.getLastKnownLocation();
        //noinspection ConstantConditions
        if (location.getLongitude() == 0.0 && location.getLatitude() == 0.0) {
            unavailable.setVisibility(View.VISIBLE);
            return;
        } else {
            unavailable.setVisibility(View.GONE);
        }

        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                .title(allBe1Device.getDeviceName()));
    }

    /**
     * Broadcast data is ignored by this screen.
     */
    @Override
    public void onReceive(int data) {

    }

    @Override
    public boolean onBackPressed() {
        // Returns true without any other back handling.
        return true;
    }

    @Override
    public void onBackPressNotPossible() {

    }
}
