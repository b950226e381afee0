/*
 * Shows a company's details, read from the nested Bundle "datos" in the fragment arguments, and
 * offers two actions: dialling its phone and opening its location on a map. The arguments must
 * carry that bundle, because each use reads it without a null check. Text fields are filled once
 * when the view is created, while the two click handlers read the bundle again when tapped.
 */
package com.quaravik.zittapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravik.zittapp.PTCMapa;
import com.quaravik.zittapp.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

public class InfoEmpresa extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.info_empresa_layout, container, false);

        // getArguments() returns null when no arguments were set, and this line would then fail.
        Bundle datos = getArguments().getBundle("datos");
        setTextElements(rootView, datos);

        View imgTelefono = rootView.findViewById(R.id.telefonoImg);
        imgTelefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle datos = getArguments().getBundle("datos");

                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call. "+34" is always put before the stored number.
                startActivityForResult(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+34"+datos.getString("telefono"))),2);
            }
        });


        View imgMapa = rootView.findViewById(R.id.mapaImg);
        imgMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen opens only when Google Play services report SUCCESS; any other
                // result shows the errorMapa text in a long toast.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                    Bundle datos = getArguments().getBundle("datos");

                    Intent i = new Intent(getActivity(), PTCMapa.class);
                    // The coordinates are passed on as strings, exactly as stored in the bundle.
                    i.putExtra("latitud", datos.getString("latitud"));
                    i.putExtra("longitud", datos.getString("longitud"));
                    i.putExtra("nombre", datos.getString("nombre"));
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.errorMapa), Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    private void setTextElements(View v, Bundle datos) {
        String codeLanguage = Locale.getDefault().getLanguage();
        // Spanish devices read "descripcion" and "categoria"; every other language reads the "_e"
        // keys, with no fallback when those are empty. The address line shows "cp, localidad".
        if(codeLanguage.equals("es")) {
            ((TextView) v.findViewById(R.id.desEmp)).setText(datos.getString("descripcion"));
            ((TextView) v.findViewById(R.id.catEmp)).setText(datos.getString("categoria"));
        } else {
            ((TextView) v.findViewById(R.id.desEmp)).setText(datos.getString("descripcion_e"));
            ((TextView) v.findViewById(R.id.catEmp)).setText(datos.getString("categoria_e"));
        }
        ((TextView) v.findViewById(R.id.calleEmp)).setText(datos.getString("direccion"));
        ((TextView) v.findViewById(R.id.ciudadEmp)).setText(datos.getString("cp") + ", " + datos.getString("localidad"));
        ((TextView) v.findViewById(R.id.telefonoEmp)).setText(datos.getString("telefono"));
        ((TextView) v.findViewById(R.id.emailEmp)).setText(datos.getString("email"));
    }
}
