// Stand-in de Google Maps.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    String titulo;
    String snippet;
    LatLng posicion;

    public MarkerOptions title(String titulo) {
        this.titulo = titulo;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng posicion) {
        this.posicion = posicion;
        return this;
    }
}
