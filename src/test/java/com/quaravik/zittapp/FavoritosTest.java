/*
 * Tests PTCFavoritos, the logged-in home screen. It covers the user name and favourites list, row
 * reuse while logos download, the network coming back during loading, and the empty state with
 * pull-to-refresh. It also covers a server error with a retry action, the change-password and
 * recommend dialogs from the menu, logout, and the redirect on an expired session. Most tests log
 * in with sesion, which stores the session the way PTCLogin does, then open the screen with abrir,
 * which runs tasks until nothing is left.
 */
package com.quaravik.zittapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.zittapp.adapters.AdaptadorListaFavoritos;
import com.quaravik.zittapp.models.ModeloEmpresa;
import com.quaravik.zittapp.utils.JSONUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class FavoritosTest extends PruebaApp {

    private PTCFavoritos favoritos() {
        return abrir(PTCFavoritos.class, new Intent());
    }

    @Test
    public void favoritosListaLasEmpresasDelCliente() throws Exception {
        sesion("ana@example.com", "secreto1");
        PTCFavoritos f = favoritos();

        assertEquals("Ana García", ((TextView) f.findViewById(R.id.nombreUser)).getText().toString());
        RecyclerView lista = (RecyclerView) f.findViewById(R.id.listaFavoritos);
        // The seeded client has exactly two favourites, listed in the order the server returns
        // them.
        assertEquals(2, lista.getAdapter().getItemCount());
        String t = textos(lista);
        assertTrue(t, t.startsWith("Peluquería Lola\nMadrid\nPeluquería\nClínica Dental Sonrisa\nValencia\n"));
        ImageView corazon = (ImageView) lista.getChildAt(0).findViewById(R.id.corazon);
        // Every row on this screen is a favourite, so its heart is ic_corazon_r.
        assertEquals(R.drawable.ic_corazon_r, shadowOf(corazon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void filaReutilizadaNoMuestraElLogoDeOtraEmpresa() throws Exception {
        SharedPreferences prefs = sesion("ana@example.com", "secreto1");
        // The favourites are fetched directly with the stored token so that an adapter can be
        // driven outside the activity's own list.
        ArrayList<ModeloEmpresa> empresas = new JSONUtils().decodeJSON(llamar("GET",
                "https://booking-api.example/api/v1/app/cliente/favorito/1", prefs.getString("token", ""), null))
                .toArrayListEmpresa();
        PTCFavoritos f = favoritos();
        AdaptadorListaFavoritos adaptador = new AdaptadorListaFavoritos(f, empresas);
        // A single view holder bound to different positions stands in for RecyclerView reusing a
        // row.
        AdaptadorListaFavoritos.ListaFavoritosViewHolder fila =
                adaptador.onCreateViewHolder((RecyclerView) f.findViewById(R.id.listaFavoritos), 0);
        adaptador.onBindViewHolder(fila, 0); // Peluquería Lola: su logo se descarga
        adaptador.onBindViewHolder(fila, 1); // antes de que llegue, la fila pasa a la clínica, que no tiene logo
        // The first company's logo download finishes only now, after the row has moved to the
        // clinic. The row must keep the ic_foto_ptc placeholder, so the late bitmap must not be
        // applied.
        esperar();
        ImageView logo = (ImageView) fila.itemView.findViewById(R.id.fotoEmp);
        assertEquals(R.drawable.ic_foto_ptc, shadowOf(logo.getDrawable()).getCreatedFromResId());
        adaptador.onBindViewHolder(fila, 0);
        // Rebinding row 0 must show a bitmap at once, with no tasks run in between.
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void laRedVuelveAntesDeLosFavoritos() throws Exception {
        sesion("ana@example.com", "secreto1");
        ActivityController<PTCFavoritos> c = Robolectric.buildActivity(PTCFavoritos.class, new Intent());
        // Solo onCreate: onResume lanza otra vez la misma carga, y de dos Snackbar seguidos la librería
        // guarda el segundo con una referencia débil; si el GC se lo lleva, no queda ninguno que leer.
        redQueVuelve(c::create);
        assertEquals(texto(R.string.imposible_conectar), snackbar(c.get()));
    }

    @Test
    public void sinFavoritosYRefrescar() throws Exception {
        // A newly registered client starts with no favourites, so the empty view shows and the
        // list is GONE.
        SharedPreferences prefs = sesion(nuevoCliente(), "clave123");
        PTCFavoritos f = favoritos();
        assertEquals(View.VISIBLE, f.findViewById(R.id.noFavorito).getVisibility());
        assertEquals(View.GONE, f.findViewById(R.id.listaFavoritos).getVisibility());

        // Company 3 is added on the server behind the screen's back. The screen only learns of it
        // through a refresh.
        llamar("POST", "https://booking.example/api/v1/app/cliente/favorito/3", prefs.getString("token", ""),
                new JSONObject().put("idCliente", prefs.getString("id", "")));
        // mListener is a private field of the support SwipeRefreshLayout. Calling it by reflection
        // triggers the same refresh as a swipe gesture, and it breaks if the library renames the
        // field.
        java.lang.reflect.Field campo = SwipeRefreshLayout.class.getDeclaredField("mListener");
        campo.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) campo.get(f.findViewById(R.id.swipeContainer))).onRefresh();
        esperar();
        assertEquals(View.GONE, f.findViewById(R.id.noFavorito).getVisibility());
        // After the refresh, the empty view is gone and the list holds just the company added
        // above.
        assertEquals("Centro de Yoga Shanti\nSevilla\nCentro de yoga\n", textos(f.findViewById(R.id.listaFavoritos)));
    }

    @Test
    public void errorDelServidorOfreceReintentar() throws Exception {
        // commit is synchronous, so onCreate already reads the invalid token.
        sesion("ana@example.com", "secreto1").edit().putString("token", "otro").commit();
        PTCFavoritos f = Robolectric.buildActivity(PTCFavoritos.class, new Intent()).create().get(); // solo onCreate, como arriba
        esperar();
        // The server's own error message is shown as the snackbar text.
        assertEquals("Token no válido", snackbar(f));
        assertEquals(View.GONE, f.findViewById(R.id.listaFavoritos).getVisibility());
        TextView accion = (TextView) f.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        // Both sides are upper-cased so the check holds whether or not the action text is rendered
        // in capitals.
        assertEquals(texto(R.string.reintentar).toUpperCase(), accion.getText().toString().toUpperCase());
    }

    /**
     * Fills the dialog's EditTexts by position (valores needs at least ids.length entries) and
     * presses the positive button. It returns the error view, where the dialog reports the
     * outcome. The dialog stays open after an error, so it can be filled again.
     */
    private TextView rellenar(AlertDialog dialog, int[] ids, String... valores) {
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(valores[i]);
        }
        pulsar(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return (TextView) dialog.findViewById(R.id.error);
    }

    @Test
    public void cambiarPasswordGuardaLaNueva() throws Exception {
        String email = nuevoCliente();
        SharedPreferences prefs = sesion(email, "clave123");
        PTCFavoritos f = favoritos();
        shadowOf(f).clickMenuItem(R.id.menu_pass);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.pass1, R.id.pass2};
        // An empty field gives campos_vacios, and two different values give pass_no. Only matching
        // values are sent.
        assertEquals(texto(R.string.campos_vacios), rellenar(dialog, ids, "", "nueva456").getText().toString());
        assertEquals(texto(R.string.pass_no), rellenar(dialog, ids, "nueva456", "nueva457").getText().toString());
        rellenar(dialog, ids, "nueva456", "nueva456");

        assertEquals(texto(R.string.passSuccess), snackbar(f));
        assertEquals("nueva456", prefs.getString("pass", null));
        // After the change the old password must fail on the server, while the new one both sits
        // in prefs and logs in.
        assertTrue(llamar("POST", "https://reservas.example/api/cliente/login", "",
                new JSONObject().put("email", email).put("password", "clave123")).contains("failed"));
        assertEquals(email, sesion(email, "nueva456").getString("email", null));
    }

    @Test
    public void recomendarEnviaElNegocio() throws Exception {
        sesion("ana@example.com", "secreto1");
        PTCFavoritos f = favoritos();
        shadowOf(f).clickMenuItem(R.id.menu_recomendar);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.empresa, R.id.ciudad, R.id.telefono};
        // An empty city gives campos_vacios, a three-digit phone gives telefono_no, and valid data
        // ends with RECOMENDACION_OK in the same dialog.
        assertEquals(texto(R.string.campos_vacios), rellenar(dialog, ids, "Bar Pepe", "", "956123456").getText().toString());
        assertEquals(texto(R.string.telefono_no), rellenar(dialog, ids, "Bar Pepe", "Cádiz", "123").getText().toString());
        assertEquals(texto(R.string.RECOMENDACION_OK), rellenar(dialog, ids, "Bar Pepe", "Cádiz", "956123456").getText().toString());
    }

    @Test
    public void cerrarSesionVuelveAlLogin() throws Exception {
        SharedPreferences prefs = sesion("ana@example.com", "secreto1");
        PTCFavoritos f = favoritos();
        shadowOf(f).clickMenuItem(R.id.menu_cerrar);

        // Logout removes at least the id and token from prefs, starts PTCLogin and finishes this
        // screen.
        assertFalse(prefs.contains("id"));
        assertFalse(prefs.contains("token"));
        Intent login = siguiente(f);
        assertEquals(PTCLogin.class.getName(), login.getComponent().getClassName());
        assertTrue(f.isFinishing());
    }

    @Test
    public void sesionCaducadaVuelveAlLogin() throws Exception {
        // 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms. The stored login moment is moved back by this
        // plus one more minute.
        long cincoDias = 5L * 24 * 60 * 60 * 1000;
        SharedPreferences prefs = sesion("ana@example.com", "secreto1");
        // With a fresh session the screen starts no other activity.
        assertNull(siguiente(favoritos()));
        prefs.edit().putString("expire", String.valueOf(System.currentTimeMillis() - cincoDias - 60000)).commit();
        Intent login = siguiente(favoritos());
        assertEquals(PTCLogin.class.getName(), login.getComponent().getClassName());
        // PTCLogin is opened with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
