// Stand-in de Google Maps: un Fragment cuya vista es un texto con la cámara y los marcadores; da su
// GoogleMap en cuanto su vista existe.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMapa;
    private final ArrayList<OnMapReadyCallback> mPendientes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView vista = new TextView(inflater.getContext());
        mMapa = new GoogleMap(vista);
        for (OnMapReadyCallback callback : mPendientes) {
            callback.onMapReady(mMapa);
        }
        mPendientes.clear();
        return vista;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapa != null) {
            callback.onMapReady(mMapa);
        } else {
            mPendientes.add(callback);
        }
    }
}
