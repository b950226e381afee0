/*
 * Tests PTCEmpresa, the company screen, opened with the exact intent the favourites list produces.
 * It checks the header title, colour and texture, the two tabs, and the service rows with duration
 * and price. It also covers dialling, opening the map only when the Google Play services package
 * is present, and the map's camera and marker. The remaining cases are the network coming back
 * mid-load and the screen being destroyed while tasks are pending. deFavoritos logs in the seeded
 * client, clicks a favourites row and returns the started intent, so every test gets the app's own
 * extras.
 */
package com.quaravik.zittapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EmpresaTest extends PruebaApp {

    /** El intent con el que los favoritos de Ana abren la empresa de esa fila. */
    private Intent deFavoritos(int fila) throws Exception {
        // Each call logs in again and opens a new favourites screen.
        sesion("ana@example.com", "secreto1");
        PTCFavoritos f = abrir(PTCFavoritos.class, new Intent());
        // Row 0 is the hair salon and row 1 the dental clinic, in the order the favourites list
        // shows them.
        pulsar(((RecyclerView) f.findViewById(R.id.listaFavoritos)).getChildAt(fila));
        return siguiente(f);
    }

    private PTCEmpresa empresa(int fila) throws Exception {
        return abrir(PTCEmpresa.class, deFavoritos(fila));
    }

    @Test
    public void favoritoAbreLaEmpresaConSusPestanas() throws Exception {
        PTCEmpresa e = empresa(0);

        CollapsingToolbarLayout collapse = (CollapsingToolbarLayout) e.findViewById(R.id.collapse);
        assertEquals("Peluquería Lola", collapse.getTitle());
        // The company's colour extra is turned into the rosaPrimary colour resource for the
        // collapsing header background.
        assertEquals(ContextCompat.getColor(e, R.color.rosaPrimary), ((ColorDrawable) collapse.getBackground()).getColor());
        assertEquals(R.drawable.textura2,
                shadowOf(((ImageView) e.findViewById(R.id.textura)).getDrawable()).getCreatedFromResId());
        TabLayout tabs = (TabLayout) e.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(texto(R.string.info), tabs.getTabAt(0).getText());
        assertEquals(texto(R.string.servicios), tabs.getTabAt(1).getText());
        assertTrue(textos(e.findViewById(R.id.catEmp)).contains("Peluquería"));
        String servicios = textos(e.findViewById(R.id.listaServicio));
        // The first service must show its duration as "30min" and its price with a euro sign. Only
        // the start of the list is checked.
        assertTrue(servicios, servicios.startsWith("Corte de pelo\nLavado, corte y secado.\n30min\n15 €\nTinte completo\n"));
    }

    @Test
    public void laRedVuelveAntesDeLosServicios() throws Exception {
        // The activity is only built here. redQueVuelve runs the whole setup with no active
        // network, lets the queued tasks run, restores the network and drains everything. The
        // screen must then show imposible_conectar.
        ActivityController<PTCEmpresa> c = Robolectric.buildActivity(PTCEmpresa.class, deFavoritos(0));
        redQueVuelve(c::setup);
        assertEquals(texto(R.string.imposible_conectar), snackbar(c.get()));
    }

    @Test
    public void salirMientrasCarganLosServicios() throws Exception {
        ActivityController<PTCEmpresa> c = Robolectric.buildActivity(PTCEmpresa.class, deFavoritos(0)).setup();
        // Cancelling the loading dialogs first mirrors Back, which closes them before the
        // activity.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.cancel(); // Atrás cierra primero los diálogos de carga
        }
        // The activity is destroyed while its tasks are still held in the paused executor. The
        // test passes as long as their late completion in esperar throws nothing.
        c.pause().stop().destroy();
        esperar(); // las tareas acaban con la pantalla ya cerrada, sin fallar
        assertTrue(c.get().isDestroyed());
    }

    @Test
    public void infoLlamaYAbreElMapa() throws Exception {
        PTCEmpresa e = empresa(0);
        pulsar(e.findViewById(R.id.telefonoImg));
        Intent llamada = siguiente(e);
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:+34912345678", llamada.getDataString());

        pulsar(e.findViewById(R.id.mapaImg));
        // Without the com.google.android.gms package, the map button only shows the errorMapa
        // toast. Registering a PackageInfo under that name in the shadow package manager is enough
        // for the next click to start PTCMapa.
        assertEquals(texto(R.string.errorMapa), ShadowToast.getTextOfLatestToast());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(e.getPackageManager()).installPackage(gms);
        pulsar(e.findViewById(R.id.mapaImg));
        Intent mapa = siguiente(e);
        assertEquals(PTCMapa.class.getName(), mapa.getComponent().getClassName());
        // The coordinates travel as strings, not doubles.
        assertEquals("40.4251", mapa.getStringExtra("latitud"));
        assertEquals("-3.7019", mapa.getStringExtra("longitud"));
        assertEquals("Peluquería Lola", mapa.getStringExtra("nombre"));
    }

    @Test
    public void mapaMarcaLaEmpresa() throws Exception {
        sesion("ana@example.com", "secreto1");
        PTCMapa m = abrir(PTCMapa.class, new Intent().putExtra("latitud", "40.4251")
                .putExtra("longitud", "-3.7019").putExtra("nombre", "Peluquería Lola"));
        SupportMapFragment mapa = (SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map);
        // The fragment's view is a TextView whose text records the camera position (the company
        // coordinates at zoom 17.0) and a marker titled with the company name.
        assertEquals("Cámara: 40.4251, -3.7019 zoom 17.0\nMarcador: Peluquería Lola (40.4251, -3.7019) [info]",
                ((TextView) mapa.getView()).getText().toString());
    }

    @Test
    public void serviciosConDuracionPrecioYCalendario() throws Exception {
        PTCEmpresa e = empresa(1);
        RecyclerView lista = (RecyclerView) e.findViewById(R.id.listaServicio);
        View gratis = lista.getChildAt(0);
        // The free service has no price line because textos skips invisible views and cuadroPrecio
        // is INVISIBLE. Its layout space is still kept.
        assertEquals("Revisión dental\nRevisión y diagnóstico, sin compromiso.\n30min\n", textos(gratis));
        assertEquals(View.INVISIBLE, gratis.findViewById(R.id.cuadroPrecio).getVisibility());
        // A paid service shows "1h " with a trailing space, followed by the price.
        assertEquals("Limpieza bucal\nLimpieza con ultrasonidos y pulido.\n1h \n40 €\n", textos(lista.getChildAt(1)));

        pulsar(gratis);
        Intent calendario = siguiente(e);
        assertEquals(PTCCalendario.class.getName(), calendario.getComponent().getClassName());
        assertEquals("4", calendario.getStringExtra("idServicio"));
        // duracion is passed in 15-minute blocks, not minutes. For example, 2 blocks × 15 = the
        // 30min shown in the row. The limits and colour are passed as strings too.
        assertEquals("2", calendario.getStringExtra("duracion"));
        assertEquals("Clínica Dental Sonrisa", calendario.getStringExtra("empresa"));
        assertEquals("60", calendario.getStringExtra("limite_dia"));
        assertEquals("24", calendario.getStringExtra("limite_hora"));
        assertEquals("azul", calendario.getStringExtra("color"));
    }
}
