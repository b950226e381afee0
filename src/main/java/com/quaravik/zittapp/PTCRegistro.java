/*
 * Registers a new client from the form and then logs them in. The click handler gets a status code
 * from comprobarCamposRegistro, and only status 0 starts RegistroCliente, which posts the form
 * data as JSON. On success, RegistroCliente's onPostExecute starts LoginUser with the same email
 * and password, so login never runs unless registration succeeded first. LoginUser stores the
 * returned session fields in the "PTC_QuaraVik" preferences, opens PTCFavoritos and closes this
 * screen. Each task shows its own progress dialog from onPreExecute until onPostExecute.
 */
package com.quaravik.zittapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.quaravik.zittapp.models.ModeloCliente;
import com.quaravik.zittapp.utils.DefaultHttpUtils;
import com.quaravik.zittapp.utils.JSONUtils;
import com.quaravik.zittapp.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PTCRegistro extends AppCompatActivity
{

    /**
     * Keeps a reference to this activity so the anonymous listeners and the inner AsyncTask
     * classes can use it as their Context.
     */
    private Activity mActivity = this;

    /**
     * Función onCreate()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro_layout);

        // Creamos la barra de navegación
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.tituloRegistro));
        // setSupportActionBar must run before getSupportActionBar so the up arrow is placed on
        // this toolbar; pressing it arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Click sobre las condiciones
        findViewById(R.id.condiciones).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the conditions page to whatever app handles ACTION_VIEW for web addresses;
                // this activity stays underneath.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://booking.example/condiciones.html")));
            }
        });

        // Click sobre el formulario. Se lanza el registro
        findViewById(R.id.formRegistro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the five text fields and the checkbox and gets one status code, 0 to 5,
                // from the first check that fails. The fields are read again in case 0 rather than
                // reusing these values.
                int estado = comprobarCamposRegistro(
                        ((EditText)findViewById(R.id.registroNombre)).getText().toString(),
                        ((EditText)findViewById(R.id.registroEmail)).getText().toString(),
                        ((EditText)findViewById(R.id.registroPassword)).getText().toString(),
                        ((EditText)findViewById(R.id.registroPassword2)).getText().toString(),
                        ((EditText)findViewById(R.id.registroTelefono)).getText().toString(),
                        ((CheckBox)findViewById(R.id.checkBox)).isChecked());

                // Ocultamos el teclado
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard for every outcome, before either the Snackbar or the
                // registration dialog appears.
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Se llama al método que registra al usuario
                switch (estado) {
                    // 0 means every check passed and is the only case that starts any network
                    // work.
                    case 0:
                        registrarUsuario(
                                ((EditText)findViewById(R.id.registroNombre)).getText().toString(),
                                ((EditText)findViewById(R.id.registroEmail)).getText().toString(),
                                ((EditText)findViewById(R.id.registroPassword)).getText().toString(),
                                ((EditText)findViewById(R.id.registroTelefono)).getText().toString()
                        );
                        break;
                    case 1:
                        Snackbar.make(v, getString(R.string.pass_no), Snackbar.LENGTH_LONG).show();
                        break;
                    case 2:
                        Snackbar.make(v, getString(R.string.campos_vacios), Snackbar.LENGTH_LONG).show();
                        break;
                    case 3:
                        Snackbar.make(v, getString(R.string.email_no), Snackbar.LENGTH_LONG).show();
                        break;
                    case 4:
                        Snackbar.make(v, getString(R.string.telefono_no), Snackbar.LENGTH_LONG).show();
                        break;
                    case 5:
                        Snackbar.make(v, getString(R.string.terminos_no), Snackbar.LENGTH_LONG).show();
                        break;
                    default:
                        Snackbar.make(v, getString(R.string.error_total), Snackbar.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    // ----------------------------------- METODOS  ---------------------------------
    /**
     * Método que realiza el registro en el servidor
     */
    private void registrarUsuario(String nombre, String email, String pass, String telefono) {
        new RegistroCliente(nombre, email, pass, telefono).execute();
    }

    /**
     * Método que comprueba que todos los campos son introducidos correctamente
     * @return int resultado
     */
    private int comprobarCamposRegistro(String valorNombre, String valorEmailRegistro, String valorPassword1, String valorPassword2, String valorTelefono, Boolean checkbox) {
        // Stays 0 only if no check below fails. The checks run in a fixed order: empty fields (2),
        // then password mismatch (1), email (3), phone (4), and finally terms (5). For example, an
        // empty phone with the box unchecked returns 2, not 5, and differing passwords with a bad
        // email return 1.
        int resultado = 0;
        // Validaciones
        // Miramos que los campos no estén vacíos
        if (valorNombre.length() != 0 && valorEmailRegistro.length() != 0 && valorPassword1.length() != 0 && valorPassword2.length() != 0 && valorTelefono.length() != 0) {
            // Comparamos que el password ha sido confirmado y comprobamos el formato email
            if(!valorPassword1.equals(valorPassword2)){
                // Las contraseñas no coinciden
                resultado = 1;
            } else if (!isValidEmail(valorEmailRegistro)) {
                // Introducen un Email inválido
                resultado = 3;
            } else if (!isValidTelNumber(valorTelefono)){
                // Introducen un número de teléfono inválido
                resultado = 4;
            } else // Si el usuario no acepta los términos y condiciones
                if (!checkbox){
                    resultado = 5;

                }

        } else {
            // Any single empty field gives 2, and none of the other checks run.
            resultado = 2;
        }

        return resultado;
    }

    /*
     *  Método que comprueba si un email es valido
     */
    private boolean isValidEmail(String email){
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        // The pattern is compiled on each call; matches() requires the whole string to fit, not
        // just a part of it.
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /*
     *  Método que comprueba si un telefono es válido
     */
    private boolean isValidTelNumber(String telefono){
        // Exactly nine digits whose first is 9, 8, 7 or 6. "612345678" passes; "512345678",
        // "+34612345678" and "612 345 678" fail.
        String TEL_PATTERN = "^[9876]\\d{8}$";

        Pattern pattern = Pattern.compile(TEL_PATTERN);
        Matcher matcher = pattern.matcher(telefono);
        return matcher.matches();
    }


    /**
     * La actividad para clientes no dispone de otro menú que no sea el de inicio
     * @param menu El menu a crear
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Seleccionar opcion del menu
     * @param item El item seleccionado
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back button, so it simply closes this screen.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    // ------------ Clases asíncronas de login y registro ------------
    /*
    *  Clase que realiza el registro de un nuevo cliente en el servidor
    */
    private class RegistroCliente extends AsyncTask<Void, Void, String> {

        private ProgressDialog dialog;
        private DefaultHttpUtils dfUtils = null;
        private NetworkUtils netUtils = new NetworkUtils();
        /**
         * The form values are copied in at construction so doInBackground does not touch the views
         * from the worker thread.
         */
        private String mUser, mUrl, mPass, mEmail, mTel;

        public RegistroCliente(String user, String email, String pass, String tel){
            this.mUser = user;
            this.mEmail = email;
            this.mTel = tel;
            this.mPass = pass;
            this.mUrl = "https://booking.example/api/cliente/registro";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Creamos el loading dialog
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogRegistro));
            // A cancelable dialog can be dismissed with back, but that does not cancel the task;
            // the request still finishes and onPostExecute still runs.
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... strings) {
            // Starts as the server-error text and is returned unchanged when offline, so
            // onPostExecute always receives a string.
            String mResultado = getString(R.string.err_server);

            JSONObject datos = new JSONObject();
            try {
                datos.put("nombre", this.mUser);
                datos.put("email", this.mEmail);
                datos.put("password", this.mPass);
                // These three entries are sent with the same fixed values on every registration
                // from this form.
                datos.put("registrado", "1");
                datos.put("foto", "");
                datos.put("idFacebook", "");
                datos.put("telefono", this.mTel);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Miramos si tenemos conexion
            if (netUtils.isOnline(mActivity)) {
                try {
                    dfUtils = new DefaultHttpUtils(mUrl);
                    // Realizamos la conexión al servidor
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("POST");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    dfUtils.setDataParameters(datos);
                    // The method, headers and body are set before initConnection, and the response
                    // is read only after it.
                    dfUtils.initConnection();

                    // Leemos los datos
                    mResultado = dfUtils.getReadSimpleData();
                } catch (IOException e) {
                    e.printStackTrace();
                    mResultado = getString(R.string.err_server);
                } finally {
                    // dfUtils is still null if its constructor threw, so the connection is closed
                    // only if it was created; this runs after both success and IOException.
                    if (dfUtils != null) {
                        // Cerramos la conexion
                        dfUtils.finishConnection();
                    }
                }
            }

            return mResultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.v("resultado", result);

            // The dialog may already be gone if the user cancelled it, so it is dismissed only
            // while it is still showing.
            if (dialog.isShowing())
                dialog.dismiss();

            // Miramos si tenemos conexion
            if (netUtils.isOnline(mActivity)) {
                // Miramos si nos ha devuelto algún error
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                if (!error.equals("")) {
                    if (error.equals("no")) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.userExiste), Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                } else {
                    // On success, the same email and password are used to log in at once, so the
                    // user never sees the login screen.
                    new LoginUser(mEmail, mPass).execute();
                }
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
      *  Clase que realiza el login de un cliente en el servidor
      */
    private class LoginUser extends AsyncTask<Void, Void, String> {

        private ProgressDialog dialog;
        private DefaultHttpUtils dfUtils = null;
        private NetworkUtils netUtils = new NetworkUtils();
        /**
         * mUser holds the email address, which is sent under the "email" key below.
         */
        private String mUser, mUrl, mPass;

        public LoginUser(String u, String p){
            this.mUser = u;
            this.mPass = p;
            this.mUrl = "https://booking.example/api/cliente/login";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Creamos el loading dialog
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogLogin));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... strings) {
            // Same fallback as in registration: the server-error text is returned when there is no
            // connection or an IOException occurs.
            String mResultado = getString(R.string.err_server);

            JSONObject datos = new JSONObject();
            try {
                datos.put("email", this.mUser);
                datos.put("password", this.mPass);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Miramos si tenemos conexion
            if (netUtils.isOnline(mActivity)) {
                try {
                    dfUtils = new DefaultHttpUtils(this.mUrl);
                    // Realizamos la conexión al servidor
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("POST");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    dfUtils.setDataParameters(datos);
                    dfUtils.initConnection();

                    // Leemos los datos
                    mResultado = dfUtils.getReadSimpleData();
                } catch (IOException e) {
                    e.printStackTrace();
                    mResultado = getString(R.string.err_server);
                } finally {
                    if (dfUtils != null) {
                        // Cerramos la conexion
                        dfUtils.finishConnection();
                    }
                }
            }

            return mResultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissed only if still showing, for the same cancel reason as in RegistroCliente.
            if (dialog.isShowing())
                dialog.dismiss();

            // Miramos si tenemos conexion
            if (netUtils.isOnline(mActivity)) {
                // Miramos si nos ha devuelto algún error
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                if (!error.equals("")) {
                    // Here "no" means the credentials were rejected, so it shows errorLogin rather
                    // than userExiste.
                    if (error.equals("no")) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.errorLogin), Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                } else {
                    // Creamos un diccionario (JSONObject) con los resultados obtenidos y se lo pasamos a JSONUtils
                    final SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", Context.MODE_PRIVATE);
                    // The response is decoded into a list of clients, and only the first entry is
                    // used for the session.
                    JSONUtils.DecodeJSON objectJson;
                    try {
                        objectJson = new JSONUtils().decodeJSON(result);

                        // Transformamos el JSON a una lista de clientes
                        ArrayList<ModeloCliente> mArray = objectJson.toArrayListUsuario();

                        // Almacenamos los datos
                        SharedPreferences.Editor editor = mPreferences.edit();
                        // These keys are read back elsewhere: PTCRealizada uses "token" and "id"
                        // for its favourite request and "expire" in onResume to send the user to
                        // PTCLogin when the session has run out.
                        editor.putString("id", mArray.get(0).getId());
                        editor.putString("nombre", mArray.get(0).getNombre());
                        editor.putString("email", mArray.get(0).getEmail());
                        editor.putString("pass", mArray.get(0).getPass());
                        editor.putString("token", mArray.get(0).getToken());
                        editor.putString("expire", mArray.get(0).getExpire());
                        // apply writes to disk in the background, but the new values are already
                        // visible to later reads of the same preferences in this process, so
                        // PTCFavoritos can use them right away.
                        editor.apply();

                        // Lanzamos la página principal
                        startActivity(new Intent(mActivity, PTCFavoritos.class));
                        // Finishing removes the registration screen, so back from PTCFavoritos
                        // does not return to a form that is already used.
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response that cannot be decoded leaves the user on this screen with
                        // the generic error, and nothing is stored.
                        Toast.makeText(mActivity, mActivity.getString(R.string.error_total), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // The device went offline between the request and this callback, so the response
                // is ignored.
                Toast.makeText(mActivity, mActivity.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }
}
