/*
 * Shows one named place on a Google map. onCreate reads the latitude, longitude and name extras as
 * strings and titles the toolbar with the name. When the map fragment is ready, the coordinates
 * are parsed, the camera is centred at zoom 17, and a marker with the name is placed with its info
 * window already open. onResume sends the user to PTCLogin when the stored expiry is reported as
 * expired.
 */
package com.quaravik.zittapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.quaravik.zittapp.utils.NetworkUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class PTCMapa extends AppCompatActivity {
    private String latitud;
    private String longitud;
    private String nombre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapa_layout);
        Bundle datos = getIntent().getExtras();
        // The coordinates are kept as strings in fields because the map callback reads them later.
        this.latitud = datos.getString("latitud");
        this.longitud = datos.getString("longitud");
        this.nombre = datos.getString("nombre");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(this.nombre);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Parsing happens only once the map is ready, so a non-numeric coordinate throws a
                // NumberFormatException inside the callback, not in onCreate.
                LatLng instalaciones = new LatLng(Double.valueOf(latitud), Double.valueOf(longitud));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(instalaciones, 17));
                Marker marcador = googleMap.addMarker(new MarkerOptions().title(nombre).snippet("")
                        .position(instalaciones));
                // The info window is opened immediately, so the place name shows without a tap on
                // the marker.
                marcador.showInfoWindow();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resp = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button; other items fall through to the
            // superclass.
            case android.R.id.home:
                onBackPressed();
                resp = true;
                break;
            default:
                resp = super.onOptionsItemSelected(item);
                break;
        }
        return resp;
    }

    @Override
    protected void onResume() {
        SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", MODE_PRIVATE);
        NetworkUtils nu = new NetworkUtils();
        // This applies the same expiry check as the other screens, and a missing "expire" key
        // yields "error". The map screen is not finished, so it stays below PTCLogin unless
        // CLEAR_TOP removes it.
        if (nu.isTokenExpired(mPreferences.getString("expire", "error"))) {
            Intent i = new Intent(this, PTCLogin.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        super.onResume();
    }
}
