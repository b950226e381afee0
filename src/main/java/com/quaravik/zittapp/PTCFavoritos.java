/*
 * Shows the signed-in client's favourite businesses in a list loaded from a remote API, and hosts
 * menu actions to change the password, recommend a business, open appointments, search and log
 * out. Session values such as id, nombre, token, expire and pass are read from the "PTC_QuaraVik"
 * shared preferences, and logout clears them here. Each network call is an AsyncTask: onPreExecute
 * shows a progress dialog, doInBackground sends the request through DefaultHttpUtils and returns
 * the body or an error text, and onPostExecute checks connectivity and HTTP errors before updating
 * snackbars or views on the UI thread. The favourites load runs from onCreate, onResume,
 * swipe-to-refresh and the Snackbar retry action, and onResume first sends the user to login when
 * the token has expired.
 */
package com.quaravik.zittapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravik.zittapp.adapters.AdaptadorListaFavoritos;
import android.support.v7.widget.DividerItemDecoration;
import com.quaravik.zittapp.models.ModeloEmpresa;
import com.quaravik.zittapp.utils.DefaultHttpUtils;
import com.quaravik.zittapp.utils.JSONUtils;
import com.quaravik.zittapp.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PTCFavoritos extends AppCompatActivity {

    /**
     * Root content view of the activity, used as the anchor for every Snackbar and to look up the
     * list and empty-state views from inside the async tasks.
     */
    private View mView;

    /**
     * Holds the activity so anonymous listeners and the inner AsyncTask classes can pass a Context
     * without writing PTCFavoritos.this.
     */
    private Activity mActivity = this;

    /**
     * Session store opened in onCreate; read for id, token, nombre and expire, written after a
     * successful password change and cleared on logout.
     */
    private SharedPreferences mPreferences;

    /**
     * Kept as a field so FavoritosCliente can stop the refresh spinner when a load finishes,
     * whichever path started it.
     */
    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favoritos_layout);
        // The layout must be set first, otherwise findViewById for the toolbar and the other views
        // would find nothing.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.favoritoName));
        setSupportActionBar(toolbar);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // The listener reads mPreferences, which is only assigned further down; this works because
        // onRefresh runs on a later user swipe, after onCreate has returned.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                comprobarSiFavoritos(mPreferences.getString("id","error"),
                        (RecyclerView) findViewById(R.id.listaFavoritos),
                        mPreferences.getString("token", "error"));
            }
        });

        mView = findViewById(android.R.id.content);
        mPreferences = getSharedPreferences("PTC_QuaraVik", MODE_PRIVATE);
        TextView nombreUser = (TextView) findViewById(R.id.nombreUser);
        nombreUser.setText(mPreferences.getString("nombre", "error"));

        // First load of favourites; if the "id" or "token" preference is missing, the literal
        // "error" is sent in the URL and header as is.
        comprobarSiFavoritos(mPreferences.getString("id", "error"),
                (RecyclerView) findViewById(R.id.listaFavoritos),
                mPreferences.getString("token", "error"));
    }

    private void comprobarSiFavoritos(String id, RecyclerView rv, String token) {
        // A new task object is built on each call because an AsyncTask instance can be executed
        // only once.
        new FavoritosCliente(id, rv, token).execute();
    }

    private void cambiarPassword() {
        // Inflated with a null parent because the view becomes the dialog's content through
        // setView.
        final View view = getLayoutInflater().inflate(R.layout.cambiar_pass_layout, null);
        final EditText pass1 = (EditText) view.findViewById(R.id.pass1);
        final EditText pass2 = (EditText) view.findViewById(R.id.pass2);
        final TextView txt_error = (TextView) view.findViewById(R.id.error);
        AlertDialog.Builder mAlBuilder = new AlertDialog.Builder(mActivity);
        mAlBuilder.setTitle(mActivity.getString(R.string.tituloPass));
        mAlBuilder.setView(view);
        mAlBuilder.setIcon(R.mipmap.ic_launcher);
        mAlBuilder.setCancelable(false);
        // Empty listener only so the button exists; its real handler is attached after show below,
        // which keeps the dialog open when validation fails instead of the builder's default
        // dismiss on click.
        mAlBuilder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The negative button still closes the dialog through the default behaviour, and nothing
        // else happens.
        mAlBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = mAlBuilder.create();
        // show must come before getButton, since the dialog's buttons are not created until it is
        // shown and getButton would return null.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty and equal; for example "abc" and "abd" shows
                // pass_no and leaves the dialog open, while "abc" twice starts CambiarPassword and
                // dismisses it.
                if(pass1.getText().toString().length() != 0 &&
                        pass2.getText().toString().length() !=0){
                    if(!pass1.getText().toString().equals(pass2.getText().toString()))
                    {
                        txt_error.setText(mActivity.getString(R.string.pass_no));
                    }
                    else{
                        // This local shadows the field but opens the same preferences file, so it
                        // reads the same id and token.
                        SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", MODE_PRIVATE);
                        new CambiarPassword(pass1.getText().toString(),
                                mPreferences.getString("id", "error"),
                                mPreferences.getString("token", "error")).execute();
                        dialog.dismiss();
                    }
                }
                else{
                    txt_error.setText(mActivity.getString(R.string.campos_vacios));
                }
            }
        });
    }

    /**
     * Sends the new password for the current user with a PUT request and, once the server
     * confirms, saves it in preferences under "pass".
     */
    private class CambiarPassword extends AsyncTask<Void, Void, String> {
        private String mToken;
        private String mPass;
        private String mUser;
        private String mUrl;
        private NetworkUtils netUtils = new NetworkUtils();
        private DefaultHttpUtils dfUtils = null;
        private ProgressDialog dialog;

        public CambiarPassword(String pass, String id, String token){
            mToken = token;
            mUser = id;
            mPass = pass;
            // The user id is appended as the last path segment of the endpoint.
            mUrl = "https://booking-api.example/api/v1/app/cliente/pass/"+mUser;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogPass));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Starts as the server-error text so that, when the device is offline, this string is
            // returned unchanged and onPostExecute decides what to show by checking connectivity
            // again.
            String resultado = getString(R.string.err_server);
            JSONObject datos = new JSONObject();
            try {
                datos.put("pass",mPass);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(netUtils.isOnline(mActivity)){
                try {
                    dfUtils = new DefaultHttpUtils(mUrl);
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("PUT");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    // The session token goes in the x-access-token header; this request and the
                    // favourites request send it, while the recommendation request does not.
                    dfUtils.setHeaderHttp("x-access-token", mToken);
                    dfUtils.setDataParameters(datos);
                    dfUtils.initConnection();
                    resultado = dfUtils.getReadSimpleData();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // On an I/O failure the finally block still runs and closes the connection
                    // before the error text is returned.
                    return getString(R.string.err_server);
                }
                finally {
                    if (dfUtils != null)
                        dfUtils.finishConnection();
                }
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.v("resultado",result);
            // Guarded because the progress dialog is cancelable and the user may already have
            // dismissed it.
            if(dialog.isShowing())
                dialog.dismiss();
            // Connectivity is checked again on the UI thread; when offline, the no_internet
            // message is shown instead of whatever doInBackground returned.
            if(netUtils.isOnline(mActivity)) {
                // An empty string from getHttpErrorsIfExists is taken as no error, and any other
                // text is shown as is.
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                if (!error.equals("")){
                    Snackbar.make(mView, error, Snackbar.LENGTH_LONG).show();
                }
                else{
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Only a "mensaje" value of exactly "si" counts as success; any other
                        // value, a missing key or unparseable text ends in the errorFavorito
                        // message.
                        if(jsonObject.getString("mensaje").equals("si")) {
                            Snackbar.make(mView, mActivity.getString(R.string.passSuccess), Snackbar.LENGTH_LONG).show();
                            SharedPreferences.Editor editor = mPreferences.edit();
                            // Stored only after the server confirms; mPass is the value typed
                            // identically in both dialog fields.
                            editor.putString("pass",mPass);
                            editor.apply();
                        }
                        else{
                            Snackbar.make(mView,mActivity.getString(R.string.errorFavorito),Snackbar.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Snackbar.make(mView,mActivity.getString(R.string.errorFavorito),Snackbar.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Snackbar.make(mView, mActivity.getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void recomendarEmpresa(){
        // Builds the recommendation form dialog with business, city and phone fields and an inline
        // error TextView.
        final View view = getLayoutInflater().inflate(R.layout.recomendar, null);
        final EditText negocio = (EditText) view.findViewById(R.id.empresa);
        final EditText ciudad = (EditText) view.findViewById(R.id.ciudad);
        final EditText telefono = (EditText) view.findViewById(R.id.telefono);
        final TextView txt_error = (TextView) view.findViewById(R.id.error);
        AlertDialog.Builder mAlBuilder = new AlertDialog.Builder(mActivity);
        mAlBuilder.setView(view);
        mAlBuilder.setCancelable(true);
        // As in cambiarPassword, the real handler is attached after show so the dialog is not
        // dismissed when the button is pressed.
        mAlBuilder.setPositiveButton(getString(R.string.recordar_enviar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        mAlBuilder.setNegativeButton(getString(R.string.recordar_cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = mAlBuilder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be filled before the phone is checked; a valid form starts
                // Recomendar but keeps the dialog open, so the result text later appears in
                // txt_error.
                if(negocio.getText().toString().length() != 0 &&
                        ciudad.getText().toString().length() !=0 &&
                        telefono.getText().toString().length() !=0){
                    if(!isValidTelNumber(telefono.getText().toString()))
                    {
                        txt_error.setText(mActivity.getString(R.string.telefono_no));
                    }
                    else{
                        new Recomendar(negocio.getText().toString(),
                                ciudad.getText().toString(),
                                telefono.getText().toString(),
                                txt_error
                        ).execute();
                    }
                }
                else{
                    txt_error.setText(mActivity.getString(R.string.campos_vacios));
                }
            }
        });
    }

    /**
     * Posts a business recommendation with no token and reports the outcome in the dialog's
     * TextView rather than in a Snackbar; only connection and HTTP errors use a Snackbar.
     */
    private class Recomendar extends AsyncTask<Void, Void, String>{
        private String mUrl;
        private String mNegocio;
        private String mCiudad;
        private String mTel;
        private TextView mError;
        private NetworkUtils netUtils = new NetworkUtils();
        private DefaultHttpUtils dfUtils = null;
        private ProgressDialog dialog;
        public Recomendar(String negocio, String ciudad, String telefono, TextView error){
            mNegocio = negocio;
            mCiudad = ciudad;
            mTel = telefono;
            // This TextView belongs to the recommendation dialog, which stays open while the
            // request runs.
            mError = error;
            mUrl = "https://booking-api.example/api/cliente/recomendar";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.enviando));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String resultado = getString(R.string.err_server);
            JSONObject datos = new JSONObject();
            try {
                datos.put("negocio",mNegocio);
                datos.put("ciudad",mCiudad);
                datos.put("telefono",mTel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(netUtils.isOnline(mActivity)){
                try {
                    dfUtils = new DefaultHttpUtils(mUrl);
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("POST");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    dfUtils.setDataParameters(datos);
                    dfUtils.initConnection();
                    resultado = dfUtils.getReadSimpleData();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return getString(R.string.err_server);
                }
                finally {
                    if (dfUtils != null)
                        dfUtils.finishConnection();
                }
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.v("resultado",result);
            if(dialog.isShowing())
                dialog.dismiss();
            if(netUtils.isOnline(mActivity)) {
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                if (!error.equals("")){
                    Snackbar.make(mView, error, Snackbar.LENGTH_LONG).show();
                }
                else{
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Success here is "mensaje" equal to "ok", unlike the "si" that the
                        // password request checks for.
                        if(jsonObject.getString("mensaje").equals("ok")){
                            mError.setText(mActivity.getString(R.string.RECOMENDACION_OK));
                        }
                        else{
                            mError.setText(mActivity.getString(R.string.RECOMENDACION_NOK));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mError.setText(mActivity.getString(R.string.RECOMENDACION_NOK));
                    }
                }
            }
            else {
                Snackbar.make(mView, mActivity.getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
            }
        }

    }

    private boolean isValidTelNumber(String telefono) {
        // Exactly nine digits with a first digit of 9, 8, 7 or 6: "612345678" passes, "512345678"
        // fails on the first digit and "61234567" fails for having only eight digits.
        String TEL_PATTERN = "^[9876]\\d{8}$";

        Pattern pattern = Pattern.compile(TEL_PATTERN);
        Matcher matcher = pattern.matcher(telefono);
        // matches requires the whole input to fit the pattern, so any surrounding spaces make it
        // fail.
        return matcher.matches();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_favoritos,menu);
        // The search view can only be wired once the menu is inflated, because its action view
        // comes from the lupa item.
        setupSearchView(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item sets ok to true, and unknown ids are passed to the superclass.
        boolean ok = false;
        switch (item.getItemId()){
            case R.id.menu_miscitas:
                startActivity(new Intent(mActivity, PTCMisCitas.class));
                ok = true;
                break;
            case R.id.menu_recomendar:
                recomendarEmpresa();
                ok = true;
                break;
            case R.id.menu_pass:
                cambiarPassword();
                ok = true;
                break;
            case R.id.menu_cerrar:
                // Logout removes the six session keys, then opens the login screen with
                // FLAG_ACTIVITY_CLEAR_TOP and finishes this activity so Back does not return here.
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.remove("id");
                editor.remove("nombre");
                editor.remove("email");
                editor.remove("pass");
                editor.remove("token");
                editor.remove("expire");
                editor.apply();
                Intent i = new Intent(mActivity, PTCLogin.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }
        return ok;
    }
    
    /**
     * Loads the user's favourite businesses with an authenticated GET and fills the RecyclerView,
     * or shows the empty state or an error with a retry action.
     */
    private class FavoritosCliente extends AsyncTask<Void, Void, String> {
        private String mID;
        private String mUrl;
        private String mToken;
        private RecyclerView mRV;
        private NetworkUtils netUtils = new NetworkUtils();
        private DefaultHttpUtils dfUtils = null;
        private ProgressDialog dialog;

        public FavoritosCliente(String id, RecyclerView rv, String t){
            mID = id;
            mRV = rv;
            mToken = t;
            // The URL is built from the constructor argument, the same value kept in mID for
            // retries.
            mUrl = "https://booking-api.example/api/v1/app/cliente/favorito/"+id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogFavorito));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Same default as the other tasks: the server-error text is returned when offline, and
            // the online check in onPostExecute sorts it out.
            String resultado = getString(R.string.err_server);
            if(netUtils.isOnline(mActivity)){
                try {
                    dfUtils = new DefaultHttpUtils(mUrl);
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("GET");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    dfUtils.setHeaderHttp("x-access-token", mToken);
                    dfUtils.initConnection();
                    resultado = dfUtils.getReadSimpleData();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return getString(R.string.err_server);
                }
                finally {
                    if (dfUtils != null)
                        dfUtils.finishConnection();
                }
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.v("resultado",result);
            if(dialog.isShowing())
                dialog.dismiss();
            // Stops the swipe spinner whether this load came from a swipe, onCreate, onResume or
            // the retry action.
            if(swipeContainer.isRefreshing()){
                swipeContainer.setRefreshing(false);
            }
            if(netUtils.isOnline(mActivity)) {
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                if (!error.equals("")){
                    // On an HTTP error the list is hidden and an indefinite Snackbar stays until
                    // the user taps retry, which runs a new task with the same id, list and token.
                    mView.findViewById(R.id.listaFavoritos).setVisibility(View.GONE);
                    Snackbar.make(mView, error, Snackbar.LENGTH_INDEFINITE).setAction(mActivity.getString(R.string.reintentar),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new FavoritosCliente(mID, mRV, mToken).execute();

                                }
                            }).setActionTextColor(ContextCompat.getColor(mActivity, R.color.blanco)).show();
                }
                else{
                    try {
                        // The body is decoded into business models; a parse failure ends in the
                        // JSONException branch with the error_total message.
                        final ArrayList<ModeloEmpresa> mArray = new JSONUtils().decodeJSON(result).toArrayListEmpresa();
                        // An empty result swaps the list for the noFavorito view; in this branch
                        // the two views are always set as opposites.
                        if(mArray.size() == 0){
                            mView.findViewById(R.id.noFavorito).setVisibility(View.VISIBLE);
                            mView.findViewById(R.id.listaFavoritos).setVisibility(View.GONE);
                        }
                        else {
                            mView.findViewById(R.id.noFavorito).setVisibility(View.GONE);
                            mView.findViewById(R.id.listaFavoritos).setVisibility(View.VISIBLE);
                            AdaptadorListaFavoritos mAdapter = new AdaptadorListaFavoritos(mActivity, mArray);
                            mAdapter.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tapped row's adapter position indexes mArray directly,
                                    // because the adapter was built from this same list.
                                    int pos = mRV.getChildAdapterPosition(v);
                                    // Every field of the chosen business goes to PTCEmpresa as an
                                    // extra, and some keys differ from the getter names, such as
                                    // limite_res from getLimiteHora, so the receiving screen must
                                    // read these keys.
                                    Intent i = new Intent(mActivity, PTCEmpresa.class);
                                    i.putExtra("idEmpresa", mArray.get(pos).getId());
                                    i.putExtra("nombre", mArray.get(pos).getNombre());
                                    i.putExtra("direccion", mArray.get(pos).getDireccion());
                                    i.putExtra("cp", mArray.get(pos).getCp());
                                    i.putExtra("localidad", mArray.get(pos).getLocalidad());
                                    i.putExtra("email", mArray.get(pos).getEmail());
                                    i.putExtra("telefono", mArray.get(pos).getTelefono());
                                    i.putExtra("descripcion", mArray.get(pos).getDescripcion());
                                    i.putExtra("logo", mArray.get(pos).getLogo());
                                    i.putExtra("latitud", mArray.get(pos).getLatitud());
                                    i.putExtra("longitud", mArray.get(pos).getLongitud());
                                    i.putExtra("categoria", mArray.get(pos).getCategoria());
                                    i.putExtra("limite_res", mArray.get(pos).getLimiteHora());
                                    i.putExtra("limite_dia", mArray.get(pos).getLimiteDia());
                                    i.putExtra("descripcion_e", mArray.get(pos).getDescripcionE());
                                    i.putExtra("categoria_e", mArray.get(pos).getCategoriaE());
                                    i.putExtra("color", mArray.get(pos).getColor());
                                    i.putExtra("textura", mArray.get(pos).getTextura());
                                    startActivity(i);
                                }
                            });
                            // Checked before setAdapter replaces the old adapter; the divider is
                            // added only on the first load, since refreshes reuse the same
                            // RecyclerView and adding it again would stack decorations.
                            boolean primerAdaptador = mRV.getAdapter() == null;
                            mRV.setAdapter(mAdapter);
                            mRV.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
                            if (primerAdaptador)
                                mRV.addItemDecoration(new DividerItemDecoration(mActivity, LinearLayoutManager.VERTICAL));
                            mRV.setItemAnimator(new DefaultItemAnimator());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Snackbar.make(mView, mActivity.getString(R.string.error_total), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // When offline, the no_internet message is shown and the list is replaced by the
                // empty-state view.
                Snackbar.make(mView, mActivity.getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
                mView.findViewById(R.id.noFavorito).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.listaFavoritos).setVisibility(View.GONE);
            }
        }
    }

    private void setupSearchView(Menu menu) {
        // Links the toolbar SearchView to this activity's searchable configuration from the system
        // SearchManager.
        final SearchManager searchManager =
                (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.lupa).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(mActivity.getComponentName()));
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than three characters get a toast, and returning true consumes
                // the submit; for example "ab" is blocked, while "abc" returns false so the
                // SearchView runs its default search.
                if (query.length() < 3) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.errorbuscar), Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the default handling, so nothing filters
                // as the user types.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        NetworkUtils netUtils = new NetworkUtils();
        // The stored "expire" value, or "error" if it is absent, goes to isTokenExpired; if the
        // token has expired the login screen opens with CLEAR_TOP, otherwise favourites are
        // reloaded, so they refresh each time the activity returns to the foreground.
        if(netUtils.isTokenExpired(mPreferences.getString("expire","error"))){
            Intent i = new Intent(mActivity, PTCLogin.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        else {
            comprobarSiFavoritos(mPreferences.getString("id", "error"),
                    (RecyclerView) findViewById(R.id.listaFavoritos),
                    mPreferences.getString("token", "error"));
        }
        super.onResume();
    }
}
