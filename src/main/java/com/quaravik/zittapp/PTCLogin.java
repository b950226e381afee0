/*
 * Signs a client in and offers registration and a password reminder. The login form is checked
 * locally first, then LoginUser POSTs the email and password as JSON. On success it stores the
 * client's id, name, email, password, token and expiry in the "PTC_QuaraVik" preferences, opens
 * PTCFavoritos and closes itself. Other screens read that token and expiry for requests and for
 * their onResume expiry checks. RememberPassword follows the same flow: a progress dialog, a
 * background request that defaults to the server-error text, a connectivity check again on the
 * main thread, then error detection. It reports its outcome inside the reminder dialog.
 */
package com.quaravik.zittapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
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

public class PTCLogin extends AppCompatActivity {
    /**
     * Kept as a field so the anonymous listeners and the inner tasks can use the activity as their
     * Context.
     */
    private Activity mActivity = PTCLogin.this;
    private EditText user;
    private EditText pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so that the layout is created full
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login_layout);
        user = (EditText) findViewById(R.id.campoEmail);
        pass = (EditText) findViewById(R.id.campoPassword);
        findViewById(R.id.formEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // comprobarCampos returns 1 for an empty field and 2 for a badly formed email. Any
                // other value (0) starts the login request.
                int estado = comprobarCampos(user.getText().toString(), pass.getText().toString());
                if (estado == 1) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.campos_vacios), Toast.LENGTH_LONG).show();
                } else if (estado == 2) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.email_no), Toast.LENGTH_LONG).show();
                } else {
                    // The field values are read again at tap time, and each valid tap starts a new
                    // request.
                    new LoginUser(user.getText().toString(), pass.getText().toString()).execute();
                }
            }
        });
        findViewById(R.id.registrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, PTCRegistro.class));
            }
        });
        findViewById(R.id.recordar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reminder dialog is built afresh on every tap.
                mostrarRecordarPassword();
            }
        });
    }

    /**
     * Builds a dialog with one email field and one message line. The positive button gets an empty
     * listener at build time and its real listener only after show(), because getButton returns
     * the button only once the dialog is shown. Replacing the button's click handler stops the
     * dialog from closing on tap, so validation errors and the server's answer remain visible in
     * txt_error.
     */
    private void mostrarRecordarPassword() {
        View mAlView = getLayoutInflater().inflate(R.layout.recordar_pass_layout, null);
        final EditText email = (EditText) mAlView.findViewById(R.id.email);
        final TextView txt_error = (TextView) mAlView.findViewById(R.id.error);
        AlertDialog.Builder mAlBuilder = new AlertDialog.Builder(mActivity);
        mAlBuilder.setView(mAlView);
        mAlBuilder.setCancelable(true);
        mAlBuilder.setPositiveButton(getString(R.string.recordar_enviar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = mAlBuilder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check comes first, so an empty email shows "fields empty" rather than
                // "invalid email"; only a well-formed email reaches the server.
                if (email.getText().toString().length() == 0) {
                    txt_error.setText(mActivity.getString(R.string.campos_vacios));
                } else if (!isValidEmail(email.getText().toString())) {
                    txt_error.setText(mActivity.getString(R.string.email_no_valid));
                } else {
                    new RememberPassword(email.getText().toString(), txt_error)
                            .execute();
                }
            }
        });
    }

    private int comprobarCampos(String valorEmail, String valorPassword) {
        int estado = 0;
        if (valorEmail.length() == 0 || valorPassword.length() == 0) {
            estado = 1;
        } else if (!isValidEmail(valorEmail)) {
            estado = 2;
        }
        return estado;
    }

    private boolean isValidEmail(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // There are no items of its own to handle, so every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Performs the login request and, on success, saves the session and leaves the login screen.
     */
    private class LoginUser extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;
        private String mUrl;
        private String mUser;
        private String mPass;
        private DefaultHttpUtils dfUtils = null;
        private NetworkUtils netUtils = new NetworkUtils();

        /**
         * Credentials are captured at construction, so later edits to the fields do not affect
         * this request.
         */
        public LoginUser(String u, String p) {
            this.mUser = u;
            this.mPass = p;
            this.mUrl = "https://reservas.example/api/cliente/login";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogLogin));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String resultado = getString(R.string.err_server); // Valor por defecto.
            // The body {"email", "password"} is built before the connectivity check, so it is
            // built even when no request is sent.
            JSONObject datos = new JSONObject();
            try {
                datos.put("email", this.mUser);
                datos.put("password", this.mPass);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When offline, the request is skipped and the server-error text is returned
            // unchanged.
            if (netUtils.isOnline(mActivity)) {
                try {
                    dfUtils = new DefaultHttpUtils(this.mUrl);
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("POST");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    dfUtils.setDataParameters(datos);
                    dfUtils.initConnection();
                    resultado = dfUtils.getReadSimpleData();
                } catch (IOException e) {
                    e.printStackTrace();
                    // I/O failures collapse into the same server-error text as the default value.
                    resultado = getString(R.string.err_server);
                } finally {
                    // Closes the connection whether the request succeeded or threw, once one was
                    // created.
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
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Connectivity is checked again here; when offline only a toast is shown and nothing
            // is parsed.
            if (netUtils.isOnline(mActivity)) {
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                if (!error.equals("")) {
                    // The helper's "no" result is shown as the login-failed message, and any other
                    // non-empty result is shown verbatim.
                    if (error.equals("no")) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.errorLogin), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    ArrayList<ModeloCliente> mArray = null;
                    JSONUtils ju = new JSONUtils();
                    SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", MODE_PRIVATE);
                    try {
                        // Only the first client in the parsed list is stored. apply() writes in
                        // the background, while the in-memory preferences that later screens read
                        // are updated at once.
                        mArray = ju.decodeJSON(result).toArrayListUsuario();
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString("id", mArray.get(0).getId());
                        editor.putString("nombre", mArray.get(0).getNombre());
                        editor.putString("email", mArray.get(0).getEmail());
                        editor.putString("pass", mArray.get(0).getPass());
                        editor.putString("token", mArray.get(0).getToken());
                        editor.putString("expire", mArray.get(0).getExpire());
                        editor.apply();
                        startActivity(new Intent(mActivity, PTCFavoritos.class));
                        // Finishing the activity after starting the favourites screen keeps the
                        // back button from returning to the login form.
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response that cannot be parsed leaves the user on the login screen
                        // with a generic error.
                        Toast.makeText(mActivity, mActivity.getString(R.string.error_total), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a password reminder for one email address and writes the outcome into the dialog's
     * message line.
     */
    private class RememberPassword extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;
        private String mUrl;
        private String mUser;
        private DefaultHttpUtils dfUtils = null;
        private NetworkUtils netUtils = new NetworkUtils();
        /**
         * This is the reminder dialog's message TextView; it receives both error and success
         * texts.
         */
        private TextView error;
        private String mPass;

        public RememberPassword(String email, TextView error) {
            this.mUser = email;
            this.error = error;
            this.mUrl = "https://reservas.example/api/cliente/recordar";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogRecordar));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String resultado = getString(R.string.err_server); // Valor por defecto.
            JSONObject datos = new JSONObject();
            try {
                // The request body is {"email": address}, built before the connectivity check.
                datos.put("email", this.mUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When offline, no request is sent and the server-error text is returned.
            if (netUtils.isOnline(mActivity)) {
                try {
                    dfUtils = new DefaultHttpUtils(this.mUrl);
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("POST");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    dfUtils.setDataParameters(datos);
                    dfUtils.initConnection();
                    resultado = dfUtils.getReadSimpleData();
                } catch (IOException e) {
                    e.printStackTrace();
                    resultado = getString(R.string.err_server);
                } finally {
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
            if (netUtils.isOnline(mActivity)) {
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                if (!error.equals("")) {
                    // A "no" result from the helper is shown inside the dialog as the
                    // email-related message. Other errors appear as a toast, which stays visible
                    // after the dialog closes.
                    if (error.equals("no")) {
                        this.error.setText(mActivity.getString(R.string.email_existe));
                    } else {
                        Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        // A success body is parsed as JSON, and only "mensaje" equal to "ok"
                        // counts as sent. Any other value, or a missing key (which throws), shows
                        // the reminder-failed text.
                        JSONObject json_data = new JSONObject(result);
                        if (json_data.getString("mensaje").equals("ok")) {
                            this.error.setText(mActivity.getString(R.string.passSent));
                        } else {
                            this.error.setText(mActivity.getString(R.string.errorRecordar));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        this.error.setText(mActivity.getString(R.string.errorRecordar));
                    }
                }
            } else {
                // Offline results are reported by a toast rather than in the dialog's message
                // line.
                Toast.makeText(mActivity, mActivity.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }
}
