/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps, which needs Google
 * Play services and cannot show a map here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
