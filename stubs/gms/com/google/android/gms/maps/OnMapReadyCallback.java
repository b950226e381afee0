// Stand-in de Google Maps (el renderizador de mapas es del dispositivo).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
