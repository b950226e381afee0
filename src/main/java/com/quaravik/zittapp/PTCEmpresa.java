/*
 * Shows one company from the extras it was started with. onCreate titles the collapsing toolbar
 * with the name and applies the company color to the toolbar, tabs and collapsing layout. It also
 * sets the texture and starts the logo load. Finally it builds a two-tab pager whose fragments
 * both receive the same extras bundle. The logo arrives through a callback and may replace the
 * image after the screen is already shown.
 */
package com.quaravik.zittapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.quaravik.zittapp.adapters.AdaptadorViewPager;
import com.quaravik.zittapp.fragments.InfoEmpresa;
import com.quaravik.zittapp.fragments.ServicioEmpresa;
import com.quaravik.zittapp.utils.CambiarColores;
import com.quaravik.zittapp.utils.ImageUtils;

/**
 * Pantalla de una empresa: su color y textura, su logo y dos pestañas, información y servicios.
 */
public class PTCEmpresa extends AppCompatActivity {
    /**
     * Held as a field so the anonymous image callback can use the activity as its Context.
     */
    private Activity mActivity = PTCEmpresa.this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empresa_layout);
        Bundle datos = getIntent().getExtras();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        CollapsingToolbarLayout collapse = (CollapsingToolbarLayout) findViewById(R.id.collapse);
        collapse.setTitle(datos.getString("nombre"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Colores y textura de la empresa
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        CambiarColores cc = new CambiarColores(this);
        cc.cambiarColores(datos.getString("color"), toolbar, tabLayout, collapse);
        cc.cambiarTextura(datos.getString("textura"), (ImageView) findViewById(R.id.textura));
        asignarLogo((ImageView) findViewById(R.id.fotoEmp), datos.getString("logo"));

        // Pestañas: información y servicios, con los datos de la empresa
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        AdaptadorViewPager adapter = new AdaptadorViewPager(getSupportFragmentManager());
        // Tab order follows the addFrag order: information at index 0, services at index 1. Both
        // fragments get the same bundle, wrapped under "datos".
        adapter.addFrag(new InfoEmpresa(), getString(R.string.info), datos);
        adapter.addFrag(new ServicioEmpresa(), getString(R.string.servicios), datos);
        viewPager.setAdapter(adapter);
        // setupWithViewPager creates the tabs from the adapter's page titles, so it comes after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Asigna el logo de la empresa (foto jpg) o la imagen por defecto
     */
    private void asignarLogo(final ImageView imageView, String logo) {
        // Only a name containing ".jpg" is fetched; any other value leaves the ImageView with
        // whatever the layout gave it. A null logo would throw here.
        if (logo.contains(".jpg")) {
            String url = "https://booking-api.example/clientes/logos/" + logo;
            // When the callback runs, a null bitmap puts the ic_foto_ptc drawable in place of the
            // logo.
            new ImageUtils().setImageFromURL(mActivity, url, new ImageUtils.ImageResponse() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_foto_ptc));
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
