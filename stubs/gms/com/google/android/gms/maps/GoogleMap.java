// Stand-in de Google Maps: guarda la cámara y los marcadores y los muestra como texto plano en la
// vista del SupportMapFragment, en lugar de dibujar el mapa.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
    private final TextView mVista;
    private CameraUpdate mCamara;
    private final ArrayList<Marker> mMarcadores = new ArrayList<>();

    GoogleMap(TextView vista) {
        mVista = vista;
    }

    public void moveCamera(CameraUpdate update) {
        mCamara = update;
        mostrar();
    }

    /**
     * Accepts options with no position, which Google Maps rejects.
     */
    public Marker addMarker(MarkerOptions opciones) {
        Marker marcador = new Marker(opciones, this);
        mMarcadores.add(marcador);
        mostrar();
        return marcador;
    }

    /** Escribe en la vista la cámara y cada marcador. */
    public void mostrar() {
        StringBuilder texto = new StringBuilder();
        if (mCamara != null) {
            texto.append("Cámara: ").append(mCamara.destino).append(" zoom ").append(mCamara.zoom);
        }
        for (Marker m : mMarcadores) {
            texto.append("\nMarcador: ").append(m);
        }
        mVista.setText(texto.toString());
    }
}
