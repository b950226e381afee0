/*
 * Shows the workers who can perform a chosen service, one tab each, so the user can pick a
 * worker's schedule. onCreate reads the launching Intent's extras, fills the toolbar, colours and
 * header labels, then starts a TrabajadoresServicio task. The task GETs the worker list using the
 * token stored in the "PTC_QuaraVik" preferences, which PTCLogin writes. On the main thread it
 * parses the list and calls setupViewPager, which builds one HorarioTrabajador fragment per
 * worker, each carrying a copy of the booking data. onResume sends the user back to PTCLogin
 * whenever the stored expiry is reported as expired.
 */
package com.quaravik.zittapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quaravik.zittapp.adapters.AdaptadorViewPager;
import com.quaravik.zittapp.fragments.HorarioTrabajador;
import com.quaravik.zittapp.models.ModeloTrabajador;
import com.quaravik.zittapp.utils.CambiarColores;
import com.quaravik.zittapp.utils.DefaultHttpUtils;
import com.quaravik.zittapp.utils.JSONUtils;
import com.quaravik.zittapp.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class PTCHorario extends AppCompatActivity {
    /**
     * Kept as a field so the inner task can use the activity as its Context for dialogs, strings
     * and the connectivity check.
     */
    private Activity mActivity = PTCHorario.this;
    /**
     * Captured once, when the activity is constructed; it is only compared with "es" to choose
     * which service name to show.
     */
    private String codeLanguage = Locale.getDefault().getLanguage();
    /**
     * The content root; the task uses it as the Snackbar anchor and to look up the tab, pager and
     * empty-list views, so it must be assigned before the task finishes.
     */
    private View mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.horario);
        // Every key read here and in setupViewPager comes from this Bundle, so callers must supply
        // the extras this screen and its fragments rely on.
        Bundle datos = getIntent().getExtras();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(datos.getString("empresa"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CambiarColores cc = new CambiarColores(this);
        // The colour extra is applied to both the toolbar and the tab strip.
        cc.cambiarColores(datos.getString("color"), toolbar, ((TabLayout) findViewById(R.id.tabLayout)));
        mView = findViewById(android.R.id.content);
        // The alternate service name is used only when the device language is not Spanish and that
        // name is non-empty. For example, language "en" with servicio_e "Yoga" shows "Yoga", while
        // language "es" always shows servicio.
        if (!codeLanguage.equals("es") && !datos.getString("servicio_e").isEmpty()) {
            ((TextView) findViewById(R.id.actSeleccionada))
                    .setText(datos.getString("servicio_e"));
        } else {
            ((TextView) findViewById(R.id.actSeleccionada))
                    .setText(datos.getString("servicio"));
        }
        ((TextView) findViewById(R.id.actDia))
                .setText(datos.getString("fecha"));
        ((TextView) findViewById(R.id.duracionAct))
                .setText(datos.getString("duracion"));
        // The pager and tabs are handed to the task because they can only be filled once the
        // worker list arrives.
        buscarTrabajadoresServicio(((ViewPager) findViewById(R.id.viewPager)), (TabLayout) findViewById(R.id.tabLayout), datos);
    }

    /**
     * Each call creates and runs a new task, so each call issues a new request.
     */
    private void buscarTrabajadoresServicio(ViewPager vp, TabLayout tb, Bundle d) {
        TrabajadoresServicio ts = new TrabajadoresServicio(vp, tb, d);
        ts.execute();
    }

    /**
     * Builds one page per worker, in the order the list gives them, titled with the worker's name.
     * Each page gets its own Bundle holding that worker's id and name plus the booking fields
     * copied from the activity's extras.
     */
    private void setupViewPager(ViewPager viewPager, ArrayList<ModeloTrabajador> array, Bundle datos) {
        AdaptadorViewPager adapter = new AdaptadorViewPager(getSupportFragmentManager());
        for (ModeloTrabajador m : array) {
            Bundle b = new Bundle();
            b.putString("idTrabajador", m.getId());
            b.putString("nombreTrabajador", m.getNombre());
            b.putString("idServicio", datos.getString("idServicio"));
            b.putString("idEmpresa", datos.getString("idEmpresa"));
            b.putString("dia", datos.getString("dia"));
            // The fragment's "duracion" comes from the "dur" extra, not from the "duracion" extra
            // shown in the header.
            b.putString("duracion", datos.getString("dur"));
            b.putString("fecha", datos.getString("fecha"));
            b.putString("empresa", datos.getString("empresa"));
            b.putString("servicio", datos.getString("servicio"));
            b.putString("servicio_e", datos.getString("servicio_e"));
            b.putString("direccion", datos.getString("direccion"));
            b.putString("cp", datos.getString("cp"));
            b.putString("localidad", datos.getString("localidad"));
            b.putString("limite_hora", datos.getString("limite_hora"));
            b.putString("logo", datos.getString("logo"));
            b.putString("color", datos.getString("color"));
            adapter.addFrag(new HorarioTrabajador(), m.getNombre(), b);
        }
        // Assigning the adapter here must come before setupWithViewPager in the task, which builds
        // the tabs from the adapter's page titles.
        viewPager.setAdapter(adapter);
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
        // The toolbar's up arrow behaves like the back button; any other item is left to the
        // superclass.
        switch (item.getItemId()) {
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
        // This is the same preferences file that PTCLogin fills. A missing "expire" key yields
        // "error", which is passed to the expiry check as is.
        SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", MODE_PRIVATE);
        NetworkUtils nu = new NetworkUtils();
        if (nu.isTokenExpired(mPreferences.getString("expire", "error"))) {
            Intent i = new Intent(mActivity, PTCLogin.class);
            // CLEAR_TOP brings an existing login screen to the front and removes the activities
            // above it. This activity is not finished here, and super.onResume still runs.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        super.onResume();
    }

    /**
     * Loads the workers for the service in the background and then switches the screen between the
     * tabbed list and the empty message.
     */
    private class TrabajadoresServicio extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;
        private String mUrl;
        private String mToken;
        private Bundle mDatos;
        private ViewPager mPager;
        private TabLayout mTab;
        /**
         * Stays null until the request is built, so the finally block only closes a connection
         * that was actually created.
         */
        private DefaultHttpUtils dfUtils = null;
        private NetworkUtils netUtils = new NetworkUtils();

        public TrabajadoresServicio(ViewPager vp, TabLayout tb, Bundle d) {
            // The token is read once, when the task is constructed in onCreate, so a token
            // refreshed later is not seen by this request.
            SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", MODE_PRIVATE);
            this.mTab = tb;
            this.mPager = vp;
            this.mDatos = d;
            this.mToken = mPreferences.getString("token", "error");
            // The endpoint is the worker list path with the service id from the extras appended.
            this.mUrl = "https://reservas.example/api/v1/app/servicio/trabajadores/" + d.getString("idServicio");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogTrabajador));
            // The user can dismiss the dialog, but dismissing it does not cancel the task.
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String resultado = getString(R.string.err_server); // Valor por defecto.
            // When offline, no request is made and the server-error text is returned.
            // onPostExecute then takes its own offline branch instead of parsing that text.
            if (netUtils.isOnline(mActivity)) {
                try {
                    dfUtils = new DefaultHttpUtils(this.mUrl);
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("GET");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    // The stored token is sent as the x-access-token header; if none is stored,
                    // the literal "error" is sent.
                    dfUtils.setHeaderHttp("x-access-token", this.mToken);
                    dfUtils.initConnection();
                    resultado = dfUtils.getReadSimpleData();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any I/O failure is reduced to the same server-error text that is used as the
                    // default.
                    resultado = getString(R.string.err_server);
                } finally {
                    // The connection is closed on both success and failure; the null guard covers
                    // a constructor that throws.
                    if (dfUtils != null) {
                        dfUtils.finishConnection();
                    }
                }
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.v("resultado", result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Connectivity is checked again on the main thread, so the result is read as data only
            // while the device is online.
            if (netUtils.isOnline(mActivity)) {
                // An empty string from the helper means the response carries no error; any other
                // value is shown to the user as is.
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                if (!error.equals("")) {
                    Snackbar.make(mView, error, Snackbar.LENGTH_LONG).show();
                } else {
                    ArrayList<ModeloTrabajador> mArray = null;
                    JSONUtils ju = new JSONUtils();
                    try {
                        mArray = ju.decodeJSON(result).toArrayListTrabajador();
                        // A list with zero workers hides the tabs and pager and shows the "no
                        // workers" view instead.
                        if (mArray.size() == 0) {
                            mView.findViewById(R.id.tabLayout)
                                    .setVisibility(View.GONE);
                            mView.findViewById(R.id.viewPager)
                                    .setVisibility(View.GONE);
                            mView.findViewById(R.id.noTrabajadores)
                                    .setVisibility(View.VISIBLE);
                        } else {
                            mView.findViewById(R.id.tabLayout)
                                    .setVisibility(View.VISIBLE);
                            mView.findViewById(R.id.viewPager)
                                    .setVisibility(View.VISIBLE);
                            mView.findViewById(R.id.noTrabajadores)
                                    .setVisibility(View.GONE);
                            setupViewPager(this.mPager, mArray, this.mDatos);
                            // Scrollable mode lets many worker names fit in a row of tabs wider
                            // than the screen.
                            this.mTab.setTabMode(TabLayout.MODE_SCROLLABLE);
                            this.mTab.setupWithViewPager(this.mPager);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response that cannot be parsed as a worker list only produces a
                        // generic error message, and the views keep their layout defaults.
                        Snackbar.make(mView, mActivity.getString(R.string.error_total), Snackbar.LENGTH_LONG).show();
                    }
                }
            } else {
                Snackbar.make(mView, mActivity.getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
                // When offline, the "no workers" view is also revealed alongside the message.
                mView.findViewById(R.id.noTrabajadores)
                        .setVisibility(View.VISIBLE);
            }
        }
    }
}
