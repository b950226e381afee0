package com.quaravik.zittapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravik.zittapp.utils.DefaultHttpUtils;
import com.quaravik.zittapp.utils.JSONUtils;
import com.quaravik.zittapp.models.ModeloCliente;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import servidor.ServidorReservas;

/** Base de los tests: el servidor stand-in, las AsyncTask bajo control y unas ayudas comunes. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
    /**
     * Static, so the count carries across tests in the same JVM. Together with nanoTime it keeps
     * each registered email unique.
     */
    private static int clientes = 0;
    private PausedExecutorService executor;

    @Before
    public void prepararPrueba() {
        // Runs before every test, so each one finds the server started.
        ServidorReservas.iniciar();
        olvidarSnackbars();
        // A new paused executor for each test. Background work runs only when esperar or
        // redQueVuelve drains it.
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** Deja terminar las tareas en segundo plano y el hilo principal, también las que se encadenan. */
    protected void esperar() {
        // The main looper runs first, so that tasks started from the UI reach the executor. The
        // loop then alternates, because each onPostExecute can start another task; it ends when a
        // pass runs nothing.
        shadowOf(Looper.getMainLooper()).idle();
        while (executor.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hace la acción sin red mientras trabajan las tareas en segundo plano; la red vuelve antes de sus resultados. */
    protected void redQueVuelve(Runnable accion) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be put back afterwards.
        NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        accion.run();
        // The background work runs while still offline. Its onPostExecute stays queued on the main
        // looper until esperar below.
        executor.runAll();
        shadowOf(cm).setActiveNetworkInfo(red);
        esperar();
    }

    /** Hace la acción en una red que no deja pasar HTTP sin cifrar: solo llega lo que va por HTTPS. */
    protected static void soloHttps(Runnable accion) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        try {
            accion.run();
        } finally {
            // Cleared in finally, so a failure does not leave the proxy set for later tests in the
            // JVM.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * El gestor de Snackbar es uno para todo el proceso: un Snackbar de una pantalla anterior, que
     * ya no se dibuja, no llegaría a ocultarse y dejaría en cola los siguientes. Se empieza sin él.
     */
    private static void olvidarSnackbars() {
        try {
            Field gestor = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
            gestor.setAccessible(true);
            // The field name is tied to the support library. If it changes, every test fails here
            // with an AssertionError.
            gestor.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        // Cleared again because one test may open several screens in turn.
        olvidarSnackbars();
        // setup runs through resume, and esperar then finishes the loads started there, so the
        // returned screen already shows server data.
        T actividad = Robolectric.buildActivity(clase, intent).setup().get();
        esperar();
        return actividad;
    }

    protected void pulsar(View v) {
        v.performClick();
        esperar();
    }

    protected static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static Intent siguiente(Activity actividad) {
        // Returns null when nothing was started. Each call takes the intent it returns off the
        // queue.
        return shadowOf(actividad).getNextStartedActivity();
    }

    /** Llama al servidor como lo hace la app y devuelve la respuesta. */
    protected static String llamar(String metodo, String url, String token, JSONObject datos) throws Exception {
        DefaultHttpUtils df = new DefaultHttpUtils(url);
        df.setRequestMethod(metodo);
        df.setHeaderHttp("content-type", "application/json");
        // An empty token is sent as it is for calls that need none, such as login and
        // registration.
        df.setHeaderHttp("x-access-token", token);
        if (datos != null) {
            df.setDataParameters(datos);
        }
        // The connection opens only after the method, headers and body are set.
        df.initConnection();
        String respuesta = df.getReadSimpleData();
        df.finishConnection();
        return respuesta;
    }

    /** Registra en el servidor un cliente nuevo y devuelve su email (contraseña "clave123"). */
    protected static String nuevoCliente() throws Exception {
        // For example cliente3.<nanoTime>@example.com.
        String email = "cliente" + (++clientes) + "." + System.nanoTime() + "@example.com";
        llamar("POST", "https://booking.example/api/cliente/registro", "", new JSONObject()
                .put("nombre", "Cliente " + clientes).put("email", email).put("password", "clave123")
                .put("telefono", "612345678"));
        return email;
    }

    /** Inicia sesión en el servidor y la guarda como lo hace PTCLogin. */
    protected static SharedPreferences sesion(String email, String pass) throws Exception {
        String respuesta = llamar("POST", "https://reservas.example/api/cliente/login", "",
                new JSONObject().put("email", email).put("password", pass));
        ModeloCliente c = new JSONUtils().decodeJSON(respuesta).toArrayListUsuario().get(0);
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("PTC_QuaraVik", Context.MODE_PRIVATE);
        // commit writes at once, so the session is stored before the next step reads it.
        prefs.edit().putString("id", c.getId()).putString("nombre", c.getNombre())
                .putString("email", c.getEmail()).putString("pass", c.getPass())
                .putString("token", c.getToken()).putString("expire", c.getExpire()).commit();
        return prefs;
    }

    /** Texto del Snackbar que se muestra en la actividad, o null. */
    protected static String snackbar(Activity actividad) {
        TextView t = (TextView) actividad.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        // Returns null when no Snackbar view is attached to the window.
        return t == null ? null : t.getText().toString();
    }

    /** Todos los textos visibles bajo una vista, separados por saltos de línea. */
    protected static String textos(View v) {
        // A hidden view adds nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            // Each text ends with a newline, so a row of three texts reads "A\nB\nC\n".
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(textos(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
