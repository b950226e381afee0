/*
 * Tests company search. The search widget in the favourites toolbar rejects a short query with a
 * toast, and the manifest routes searches to PTCBusqueda. PTCBusqueda lists matches, marks each
 * with a heart icon, opens a company with its extras and shows a no-results view. buscar skips the
 * widget and sends the ACTION_SEARCH intent directly, as the system would after a submit.
 */
package com.quaravik.zittapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BusquedaTest extends PruebaApp {

    /** Lo que haría el sistema con la búsqueda: el intent ACTION_SEARCH a la actividad buscable. */
    private PTCBusqueda buscar(String texto) {
        return abrir(PTCBusqueda.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, texto));
    }

    @Test
    public void buscarListaLasEmpresasYAbreUna() throws Exception {
        sesion("ana@example.com", "secreto1");
        PTCFavoritos f = abrir(PTCFavoritos.class, new Intent());
        SearchView buscador = (SearchView) ((Toolbar) f.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.lupa).getActionView();
        // Passing true submits the query. The two-letter "yo" must end in the errorbuscar toast
        // instead of a search.
        buscador.setQuery("yo", true);
        assertEquals(texto(R.string.errorbuscar), ShadowToast.getTextOfLatestToast());

        // El manifest lleva las búsquedas de PTCFavoritos a PTCBusqueda
        ActivityInfo info = f.getPackageManager().getActivityInfo(f.getComponentName(), PackageManager.GET_META_DATA);
        assertEquals(".PTCBusqueda", info.metaData.getString("android.app.default_searchable"));
        // The query is limited to the app package, and its first ACTION_SEARCH handler must be
        // PTCBusqueda.
        assertEquals(PTCBusqueda.class.getName(), f.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEARCH).setPackage(f.getPackageName()), 0).get(0).activityInfo.name);

        // The upper-case city name still finds the company located there, so matching ignores case
        // at least for the city.
        PTCBusqueda b = buscar("SEVILLA");
        RecyclerView lista = (RecyclerView) b.findViewById(R.id.listaBusqueda);
        assertEquals("Centro de Yoga Shanti\nSevilla\nCentro de yoga\n", textos(lista));
        ImageView corazon = (ImageView) lista.getChildAt(0).findViewById(R.id.corazon);
        // This result is not among the logged-in client's favourites. The "peluq" result below is
        // one of them and gets the same ic_corazon_r icon as on the favourites screen.
        assertEquals(R.drawable.ic_corazon_b_lleno, shadowOf(corazon.getDrawable()).getCreatedFromResId());
        corazon = (ImageView) ((RecyclerView) buscar("peluq").findViewById(R.id.listaBusqueda)).getChildAt(0)
                .findViewById(R.id.corazon);
        assertEquals(R.drawable.ic_corazon_r, shadowOf(corazon.getDrawable()).getCreatedFromResId());

        // lista still belongs to the "SEVILLA" search, whose only row is company 3. The intent
        // must carry that company's id, colour, texture and day limit as strings.
        pulsar(lista.getChildAt(0));
        Intent empresa = siguiente(b);
        assertEquals(PTCEmpresa.class.getName(), empresa.getComponent().getClassName());
        assertEquals("3", empresa.getStringExtra("idEmpresa"));
        assertEquals("verde", empresa.getStringExtra("color"));
        assertEquals("textura5", empresa.getStringExtra("textura"));
        assertEquals("15", empresa.getStringExtra("limite_dia"));

        // A query with no matches makes noResultados visible.
        b = buscar("ninguna cosa");
        assertEquals(View.VISIBLE, b.findViewById(R.id.noResultados).getVisibility());
    }
}
