/*
 * Lists the client's appointments. onCreate reads the client id and token from the "PTC_QuaraVik"
 * preferences and starts CitasCliente, whose background step does one GET for that client.
 * onPostExecute either shows an error in a Snackbar or decodes the body and hands the list to
 * mostrarCitas. mostrarCitas builds two-line rows with a SimpleAdapter.
 */
package com.quaravik.zittapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.quaravik.zittapp.models.ModeloCitas;
import com.quaravik.zittapp.utils.DefaultHttpUtils;
import com.quaravik.zittapp.utils.JSONUtils;
import com.quaravik.zittapp.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Citas del cliente: empresa y servicio, día, hora, trabajador y estado.
 */
public class PTCMisCitas extends AppCompatActivity {

    private View mView;
    private Activity mActivity = this;
    /**
     * Read once when the activity object is created, so a language change while it is open is not
     * picked up.
     */
    private String codeLanguage = Locale.getDefault().getLanguage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_citas_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.tituloMisCitas));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mView = findViewById(android.R.id.content);

        SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", MODE_PRIVATE);
        // A missing preference falls back to the literal "error", which then ends up in the
        // request path or token header.
        new CitasCliente(mPreferences.getString("id", "error"), mPreferences.getString("token", "error")).execute();
    }

    /**
     * Called on the main thread from onPostExecute. An empty list shows the noCitas view instead
     * of the list and returns before any adapter is set.
     */
    private void mostrarCitas(ArrayList<ModeloCitas> citas) {
        ListView lista = (ListView) findViewById(R.id.listaCitas);
        if (citas.size() == 0) {
            findViewById(R.id.noCitas).setVisibility(View.VISIBLE);
            lista.setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.noCitas).setVisibility(View.GONE);
        lista.setVisibility(View.VISIBLE);
        ArrayList<Map<String, String>> filas = new ArrayList<>();
        for (ModeloCitas c : citas) {
            String servicio = c.getServicio();
            // The alternate service name replaces the main one only when the device language is
            // not Spanish and that name is non-empty.
            if (!codeLanguage.equals("es") && !c.getServicioE().isEmpty()) {
                servicio = c.getServicioE();
            }
            Map<String, String> fila = new HashMap<>();
            // The keys "cita" and "detalle" map to the two text views of simple_list_item_2, in
            // the order given below.
            fila.put("cita", c.getEmpresa() + " · " + servicio);
            // The time slot gets an "h" suffix; for example dia "D", franja "F", trabajador "T"
            // and estado "E" give "D Fh · T · E".
            fila.put("detalle", c.getDia() + " " + c.getFranja() + "h · " + c.getTrabajador() + " · " + c.getEstado());
            filas.add(fila);
        }
        lista.setAdapter(new SimpleAdapter(mActivity, filas, android.R.layout.simple_list_item_2,
                new String[]{"cita", "detalle"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes one GET per instance: progress dialog before, request in the background, and all view
     * work back on the main thread.
     */
    private class CitasCliente extends AsyncTask<Void, Void, String> {
        private String mUrl;
        private String mToken;
        private NetworkUtils netUtils = new NetworkUtils();
        private DefaultHttpUtils dfUtils = null;
        private ProgressDialog dialog;

        public CitasCliente(String id, String t) {
            mToken = t;
            mUrl = "https://booking-api.example/api/v1/app/cliente/citas/" + id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogCitas));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The err_server text is the default, returned unchanged when offline and again on an
            // IOException, so onPostExecute gets a string to check even when no request was made.
            String resultado = getString(R.string.err_server);
            if (netUtils.isOnline(mActivity)) {
                try {
                    dfUtils = new DefaultHttpUtils(mUrl);
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("GET");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    dfUtils.setHeaderHttp("x-access-token", mToken);
                    dfUtils.initConnection();
                    resultado = dfUtils.getReadSimpleData();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The finally block still runs before this return completes.
                    return getString(R.string.err_server);
                } finally {
                    // Skips finishing when the helper was never built.
                    if (dfUtils != null)
                        dfUtils.finishConnection();
                }
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.v("resultado", result);
            if (dialog.isShowing())
                dialog.dismiss();
            // Connectivity is checked a second time, so losing the network during the request
            // shows no_internet instead of the result.
            if (netUtils.isOnline(mActivity)) {
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                // Only an empty answer from getHttpErrorsIfExists lets the body be decoded.
                if (!error.equals("")) {
                    Snackbar.make(mView, error, Snackbar.LENGTH_LONG).show();
                } else {
                    try {
                        mostrarCitas(new JSONUtils().decodeJSON(result).toArrayListCitas());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A decode failure shows error_total and leaves the list and noCitas views
                        // as the layout set them.
                        Snackbar.make(mView, mActivity.getString(R.string.error_total), Snackbar.LENGTH_LONG).show();
                    }
                }
            } else {
                Snackbar.make(mView, mActivity.getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
