// Stand-in de Google Maps: un marcador del mapa; mostrar su ventana de información se ve en el
// texto del mapa.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final MarkerOptions mOpciones;
    private final GoogleMap mMapa;
    private boolean mInfoVisible;

    public Marker(MarkerOptions opciones, GoogleMap mapa) {
        mOpciones = opciones;
        mMapa = mapa;
    }

    public void showInfoWindow() {
        mInfoVisible = true;
        mMapa.mostrar();
    }

    @Override
    public String toString() {
        return mOpciones.titulo + " (" + mOpciones.posicion + ")" + (mInfoVisible ? " [info]" : "");
    }
}
