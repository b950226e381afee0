/*
 * Checks app rules that sit outside the screen flows. It covers the reminder broadcast turning
 * into a notification, how server replies map to error text, one connection per request and the
 * five-day session lifetime. It also covers how strict the JSON decoders are, service durations in
 * 15-minute blocks, English service names with a Spanish fallback, and the toolbar colour for
 * unknown names.
 */
package com.quaravik.zittapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaravik.zittapp.adapters.AdaptadorListaServicios;
import com.quaravik.zittapp.models.ModeloServicio;
import com.quaravik.zittapp.utils.CambiarColores;
import com.quaravik.zittapp.utils.DefaultHttpUtils;
import com.quaravik.zittapp.utils.JSONUtils;
import com.quaravik.zittapp.utils.NetworkUtils;
import com.quaravik.zittapp.utils.Receiver;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

public class ReglasTest extends PruebaApp {

    @Test
    public void elRecordatorioPublicaUnaNotificacion() {
        Context app = RuntimeEnvironment.getApplication();
        // The receiver is targeted explicitly; its titulo and mensaje extras must reappear
        // unchanged as the notification's title and text.
        app.sendBroadcast(new Intent(app, Receiver.class).putExtra("titulo", "Cita en Peluquería Lola")
                .putExtra("mensaje", "Tu cita en Peluquería Lola es a las 10:00h"));
        esperar();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification(0) reads the notification posted with id 0, so the receiver is expected
        // to use that id.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Cita en Peluquería Lola", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tu cita en Peluquería Lola es a las 10:00h", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void erroresDeLasRespuestas() throws Exception {
        Activity a = Robolectric.buildActivity(PTCLogin.class).get();
        // The two connection-failure markers map to their own user messages. A JSON reply with
        // estado failed yields its mensaje. An ok reply, or a body that is not JSON such as an
        // HTML error page, yields an empty string.
        assertEquals(texto(R.string.no_internet), DefaultHttpUtils.getHttpErrorsIfExists(texto(R.string.err_internet), a));
        assertEquals(texto(R.string.imposible_conectar), DefaultHttpUtils.getHttpErrorsIfExists(texto(R.string.err_server), a));
        assertEquals("no", DefaultHttpUtils.getHttpErrorsIfExists("{\"estado\":\"failed\",\"mensaje\":\"no\"}", a));
        assertEquals("", DefaultHttpUtils.getHttpErrorsIfExists("{\"estado\":\"ok\",\"mensaje\":\"no\"}", a));
        assertEquals("", DefaultHttpUtils.getHttpErrorsIfExists("<html>Error 502</html>", a));
    }

    @Test
    public void cadaPeticionTieneSuConexion() throws Exception {
        DefaultHttpUtils primera = new DefaultHttpUtils("https://booking.example/api/cliente/login");
        // Building a second instance must not replace the first one's connection, so primera must
        // still point at the login address.
        new DefaultHttpUtils("https://booking-api.example/api/v1/app/cita");
        assertEquals("https://booking.example/api/cliente/login", primera.getConnectionObject().getURL().toString());
    }

    @Test
    public void laSesionCaducaALosCincoDias() {
        // Five days in milliseconds: 5 × 24 × 60 × 60 × 1000 = 432,000,000.
        long cincoDias = 5L * 24 * 60 * 60 * 1000;
        NetworkUtils nu = new NetworkUtils();
        // isTokenExpired takes a login time in milliseconds as text. One minute inside the five
        // days is still valid and one minute past is expired, which pins the boundary to within a
        // minute on either side.
        assertFalse(nu.isTokenExpired(String.valueOf(System.currentTimeMillis() - cincoDias + 60000)));
        assertTrue(nu.isTokenExpired(String.valueOf(System.currentTimeMillis() - cincoDias - 60000)));
    }

    @Test
    public void decodificadoresJSON() throws Exception {
        JSONUtils ju = new JSONUtils();
        // An ok reply whose mensaje is an empty array decodes to empty lists instead of failing.
        assertTrue(ju.decodeJSON("{\"estado\":\"ok\",\"mensaje\":[]}").toArrayListCitas().isEmpty());
        assertTrue(ju.decodeJSON("{\"estado\":\"ok\",\"mensaje\":[]}").toArrayListEmpresaConFavorito().isEmpty());
        try {
            // A service with only id and nombre lacks keys the decoder requires, so it must throw
            // JSONException rather than return a partial list.
            ju.decodeJSON("{\"mensaje\":[{\"id\":\"1\",\"nombre\":\"Corte\"}]}").toArrayListServicio();
            fail("Sin todas las claves no hay lista");
        } catch (JSONException e) {
            // esperado
        }
        try {
            // An empty user array must throw even when token and expires are present, so a session
            // cannot be built without a user.
            ju.decodeJSON("{\"mensaje\":{\"user\":[],\"token\":\"t\",\"expires\":\"1\"}}").toArrayListUsuario();
            fail("Sin usuario no hay sesión");
        } catch (JSONException e) {
            // esperado
        }
    }

    @Test
    public void duracionEnBloquesDeQuinceMinutos() {
        // The argument counts 15-minute blocks. 0 gives an empty string, 1 gives 15min, 4 gives 60
        // minutes as "1h " with a trailing space, and 6 gives 90 minutes as 1h 30min.
        assertEquals("", AdaptadorListaServicios.ListaServiciosViewHolder.obtenerHora("0"));
        assertEquals("15min", AdaptadorListaServicios.ListaServiciosViewHolder.obtenerHora("1"));
        assertEquals("1h ", AdaptadorListaServicios.ListaServiciosViewHolder.obtenerHora("4"));
        assertEquals("1h 30min", AdaptadorListaServicios.ListaServiciosViewHolder.obtenerHora("6"));
    }

    @Test
    @Config(qualifiers = "en")
    public void fueraDelEspanolUsaElTextoTraducidoSiLoHay() {
        // The activity only provides a context and resources loaded under the en qualifier.
        Activity a = Robolectric.setupActivity(PTCLogin.class);
        // The first service carries English name and description in its last two arguments; the
        // second has them empty, so under en it must keep its Spanish name.
        AdaptadorListaServicios adaptador = new AdaptadorListaServicios(new ArrayList<>(Arrays.asList(
                new ModeloServicio("1", "Corte de pelo", "Lavado y corte", "2", "15", "Haircut", "Wash and cut"),
                new ModeloServicio("3", "Peinado", "Recogidos", "4", "25", "", ""))), "rosa", a);
        FrameLayout padre = new FrameLayout(a);
        for (int i = 0; i < 2; i++) {
            // Each position gets its own holder before binding, so the two rows cannot leak text
            // into each other.
            AdaptadorListaServicios.ListaServiciosViewHolder fila = adaptador.onCreateViewHolder(padre, 0);
            adaptador.onBindViewHolder(fila, i);
            String esperado = i == 0 ? "Haircut" : "Peinado";
            assertEquals(esperado, ((TextView) fila.itemView.findViewById(R.id.nombreServicio)).getText().toString());
        }
    }

    @Test
    public void colorDesconocidoUsaElPrincipal() {
        Activity a = Robolectric.setupActivity(PTCLogin.class);
        Toolbar barra = new Toolbar(a);
        // naranja is not a known colour name, so the toolbar falls back to colorPrimary; reusing
        // the same toolbar with violeta then shows that a known name replaces it with
        // violetaPrimary.
        new CambiarColores(a).cambiarColores("naranja", barra);
        assertEquals(ContextCompat.getColor(a, R.color.colorPrimary), ((ColorDrawable) barra.getBackground()).getColor());
        new CambiarColores(a).cambiarColores("violeta", barra);
        assertEquals(ContextCompat.getColor(a, R.color.violetaPrimary), ((ColorDrawable) barra.getBackground()).getColor());
    }
}
