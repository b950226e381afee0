/*
 * Runs a company search when the activity is opened by a search intent, and lists the results.
 * onCreate reads the query and shows it as the toolbar title. It then starts BuscarEmpresas with
 * the client id and token kept in the "PTC_QuaraVik" preferences. BuscarEmpresas fetches the
 * results off the main thread, then onPostExecute does one of three things: shows an error in a
 * Snackbar, shows the no-results view, or fills the RecyclerView. Tapping a row opens PTCEmpresa
 * with the chosen company's fields as extras.
 */
package com.quaravik.zittapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.quaravik.zittapp.adapters.AdaptadorListaFavoritos;
import com.quaravik.zittapp.models.ModeloEmpresa;
import com.quaravik.zittapp.utils.DefaultHttpUtils;
import com.quaravik.zittapp.utils.JSONUtils;
import com.quaravik.zittapp.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Resultados de la búsqueda de empresas lanzada desde PTCFavoritos; el corazón indica si la
 * empresa ya es favorita del cliente.
 */
public class PTCBusqueda extends AppCompatActivity {

    private View mView;
    /**
     * Kept as a field so the inner task can use the activity as its Context for dialogs, strings,
     * connectivity checks and intents.
     */
    private Activity mActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.busqueda_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.tituloBusqueda));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The root content view is the anchor for every Snackbar the task shows.
        mView = findViewById(android.R.id.content);

        Intent intent = getIntent();
        // Only a search intent triggers the request; opened any other way, the screen stays empty
        // and nothing is fetched.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            toolbar.setTitle(query);
            SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", MODE_PRIVATE);
            // A missing "id" or "token" preference falls back to the literal "error", which is
            // then sent in the path and header as is.
            new BuscarEmpresas(mPreferences.getString("id", "error"), query,
                    (RecyclerView) findViewById(R.id.listaBusqueda),
                    mPreferences.getString("token", "error")).execute();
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

    /**
     * Makes one GET per instance: the progress dialog in onPreExecute, the request in
     * doInBackground, and all view changes back on the main thread in onPostExecute.
     */
    private class BuscarEmpresas extends AsyncTask<Void, Void, String> {
        private String mUrl;
        private String mToken;
        private RecyclerView mRV;
        private NetworkUtils netUtils = new NetworkUtils();
        private DefaultHttpUtils dfUtils = null;
        private ProgressDialog dialog;

        public BuscarEmpresas(String id, String query, RecyclerView rv, String t) {
            mRV = rv;
            mToken = t;
            // Uri.encode escapes the query so it stays a single path segment; for example "a b/c"
            // becomes "a%20b%2Fc" instead of adding a second segment.
            mUrl = "https://booking-api.example/api/v1/app/empresa/buscar/" + id + "/" + Uri.encode(query);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogBusqueda));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Starts as the err_server text, so being offline returns it unchanged and
            // onPostExecute still gets a string to check.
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
                    // The finally block still closes the connection before this return takes
                    // effect.
                    return getString(R.string.err_server);
                } finally {
                    // dfUtils stays null if its constructor threw, so only a helper that was built
                    // is finished.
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
            // Connectivity is checked again here, so if the network drops while the request runs,
            // the no_internet message wins even when a body arrived.
            if (netUtils.isOnline(mActivity)) {
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                // An empty string from getHttpErrorsIfExists means the body is treated as data;
                // anything else is shown as the message.
                if (!error.equals("")) {
                    Snackbar.make(mView, error, Snackbar.LENGTH_LONG).show();
                } else {
                    try {
                        // mArray is final because the click listener below reads it later to map a
                        // row back to its company.
                        final ArrayList<ModeloEmpresa> mArray = new JSONUtils().decodeJSON(result).toArrayListEmpresaConFavorito();
                        // An empty list shows the noResultados view in place of the RecyclerView.
                        if (mArray.size() == 0) {
                            mView.findViewById(R.id.noResultados).setVisibility(View.VISIBLE);
                            mRV.setVisibility(View.GONE);
                        } else {
                            mView.findViewById(R.id.noResultados).setVisibility(View.GONE);
                            mRV.setVisibility(View.VISIBLE);
                            AdaptadorListaFavoritos mAdapter = new AdaptadorListaFavoritos(mActivity, mArray);
                            mAdapter.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Los mismos datos que pasa PTCFavoritos
                                    ModeloEmpresa e = mArray.get(mRV.getChildAdapterPosition(v));
                                    // PTCEmpresa reads nombre, color, textura and logo from these
                                    // extras and hands the whole bundle to its two tabs.
                                    Intent i = new Intent(mActivity, PTCEmpresa.class);
                                    i.putExtra("idEmpresa", e.getId());
                                    i.putExtra("nombre", e.getNombre());
                                    i.putExtra("direccion", e.getDireccion());
                                    i.putExtra("cp", e.getCp());
                                    i.putExtra("localidad", e.getLocalidad());
                                    i.putExtra("email", e.getEmail());
                                    i.putExtra("telefono", e.getTelefono());
                                    i.putExtra("descripcion", e.getDescripcion());
                                    i.putExtra("logo", e.getLogo());
                                    i.putExtra("latitud", e.getLatitud());
                                    i.putExtra("longitud", e.getLongitud());
                                    i.putExtra("categoria", e.getCategoria());
                                    i.putExtra("limite_res", e.getLimiteHora());
                                    i.putExtra("limite_dia", e.getLimiteDia());
                                    i.putExtra("descripcion_e", e.getDescripcionE());
                                    i.putExtra("categoria_e", e.getCategoriaE());
                                    i.putExtra("color", e.getColor());
                                    i.putExtra("textura", e.getTextura());
                                    // startActivity here is the outer activity's method, reached
                                    // from inside the inner classes.
                                    startActivity(i);
                                }
                            });
                            mRV.setAdapter(mAdapter);
                            // The list lays out once both adapter and layout manager are set,
                            // vertically and with a divider between rows.
                            mRV.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
                            mRV.addItemDecoration(new DividerItemDecoration(mActivity, LinearLayoutManager.VERTICAL));
                            mRV.setItemAnimator(new DefaultItemAnimator());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that does not decode into the expected list only produces the
                        // generic error_total message, and the views are left untouched.
                        Snackbar.make(mView, mActivity.getString(R.string.error_total), Snackbar.LENGTH_LONG).show();
                    }
                }
            } else {
                Snackbar.make(mView, mActivity.getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
