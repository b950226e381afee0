/*
 * Shows a worker's free hours for one day and books the one tapped. onCreateView inflates the
 * layout and starts HorasLibres with the bundle stored under "datos" in its arguments. That task
 * fetches the hours and calls mostrarHoras, whose click handler starts Reservar for the chosen
 * hour. Reservar posts the booking, then either opens PTCRealizada, shows an error, or starts
 * HorasLibres again when the hour was taken. Both tasks read the token from the "PTC_QuaraVik"
 * preferences and report through Snackbars anchored on mView.
 */
package com.quaravik.zittapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quaravik.zittapp.PTCRealizada;
import com.quaravik.zittapp.R;
import com.quaravik.zittapp.models.ModeloHorario;
import com.quaravik.zittapp.utils.DefaultHttpUtils;
import com.quaravik.zittapp.utils.JSONUtils;
import com.quaravik.zittapp.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Horas libres de un trabajador en el día elegido; al pulsar una hora se reserva. Los datos llegan
 * en el bundle "datos" de los argumentos.
 */
public class HorarioTrabajador extends Fragment {

    private View mView;
    // Se guarda para que las tareas que acaban con el fragment ya separado sigan teniendo su actividad
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView is set before any task starts, because both tasks anchor Snackbars to it and find
        // the list through it.
        mView = inflater.inflate(R.layout.horario_trabajador_layout, container, false);
        mActivity = getActivity();
        // The arguments must hold a "datos" bundle; its idTrabajador, idServicio and fecha build
        // the request, and the bundle is passed on to every later step.
        new HorasLibres(getArguments().getBundle("datos")).execute();
        return mView;
    }

    /**
     * Muestra las horas libres, o el texto de que no quedan
     */
    private void mostrarHoras(final ArrayList<ModeloHorario> horas, final Bundle datos) {
        ListView lista = (ListView) mView.findViewById(R.id.listaHoras);
        if (horas.size() == 0) {
            mView.findViewById(R.id.noHoras).setVisibility(View.VISIBLE);
            lista.setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.noHoras).setVisibility(View.GONE);
            lista.setVisibility(View.VISIBLE);
            ArrayList<String> textos = new ArrayList<>();
            // textos is built in the same order as horas, so the clicked position indexes horas
            // directly.
            for (ModeloHorario h : horas) {
                textos.add(h.getHora());
            }
            lista.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, textos));
            lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // The hour string itself, not its position, goes to Reservar, so the booking
                    // keeps it even if the list is reloaded meanwhile.
                    new Reservar(datos, horas.get(pos).getHora()).execute();
                }
            });
        }
    }

    /*
     *  Clase que descarga las horas libres del trabajador para el servicio y el día
     */
    private class HorasLibres extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;
        private DefaultHttpUtils dfUtils = null;
        private NetworkUtils netUtils = new NetworkUtils();
        private String mToken;
        private String mUrl;
        private Bundle mDatos;

        /**
         * Runs on the main thread at creation, so the preferences are read and the URL fixed
         * before execute; a missing token falls back to "error". The same class serves the first
         * load and the reload after a taken hour.
         */
        public HorasLibres(Bundle d) {
            SharedPreferences mPreferences = mActivity.getSharedPreferences("PTC_QuaraVik", Context.MODE_PRIVATE);
            mDatos = d;
            mToken = mPreferences.getString("token", "error");
            // The path carries the worker id, service id and date in that order, each inserted as
            // is, without encoding.
            mUrl = "https://booking-api.example/api/v1/app/trabajador/horario/" + d.getString("idTrabajador")
                    + "/" + d.getString("idServicio") + "/" + d.getString("fecha");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogHoras));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Defaults to the err_server text, kept when offline; on an IOException it is set
            // again and still returned after the finally block closes the connection.
            String resultado = mActivity.getString(R.string.err_server);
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
                    resultado = mActivity.getString(R.string.err_server);
                } finally {
                    if (dfUtils != null) dfUtils.finishConnection();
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
            // Checks the network again: offline at this point means a Snackbar plus an empty list,
            // even if a body arrived.
            if (netUtils.isOnline(mActivity)) {
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);
                if (!error.equals("")) {
                    Snackbar.make(mView, error, Snackbar.LENGTH_LONG).show();
                    // After an error, mostrarHoras with an empty list switches to the noHoras view
                    // so no earlier hours stay tappable.
                    mostrarHoras(new ArrayList<ModeloHorario>(), mDatos);
                } else {
                    try {
                        mostrarHoras(new JSONUtils().decodeJSON(result).toArrayListHorario(), mDatos);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A decode failure only shows error_total, and the list keeps whatever it
                        // showed before.
                        Snackbar.make(mView, mActivity.getString(R.string.error_total), Snackbar.LENGTH_LONG).show();
                    }
                }
            } else {
                Snackbar.make(mView, mActivity.getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
                mostrarHoras(new ArrayList<ModeloHorario>(), mDatos);
            }
        }
    }

    /*
     *  Clase que reserva la hora elegida y abre el resumen de la reserva
     */
    private class Reservar extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;
        private DefaultHttpUtils dfUtils = null;
        private NetworkUtils netUtils = new NetworkUtils();
        private String mToken;
        private String mCli;
        private String mHora;
        private Bundle mDatos;

        /**
         * Reads the client id and token on the main thread. The hour and the datos bundle are kept
         * so that a conflict can reload with the same bundle and a success can pass it on.
         */
        public Reservar(Bundle d, String hora) {
            SharedPreferences mPreferences = mActivity.getSharedPreferences("PTC_QuaraVik", Context.MODE_PRIVATE);
            mDatos = d;
            mHora = hora;
            mToken = mPreferences.getString("token", "error");
            mCli = mPreferences.getString("id", "error");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mActivity);
            dialog.setMessage(mActivity.getString(R.string.dialogReserva));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String resultado = mActivity.getString(R.string.err_server);
            // The body carries the client, worker, service, date and hour; a JSONException here is
            // only logged, and the request goes on with whichever fields were set.
            JSONObject datos = new JSONObject();
            try {
                datos.put("idCliente", mCli);
                datos.put("idTrabajador", mDatos.getString("idTrabajador"));
                datos.put("idServicio", mDatos.getString("idServicio"));
                datos.put("fecha", mDatos.getString("fecha"));
                datos.put("hora", mHora);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (netUtils.isOnline(mActivity)) {
                try {
                    dfUtils = new DefaultHttpUtils("https://booking-api.example/api/v1/app/cita");
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("POST");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    dfUtils.setHeaderHttp("x-access-token", mToken);
                    dfUtils.setDataParameters(datos);
                    dfUtils.initConnection();
                    resultado = dfUtils.getReadSimpleData();
                } catch (IOException e) {
                    e.printStackTrace();
                    resultado = mActivity.getString(R.string.err_server);
                } finally {
                    if (dfUtils != null) dfUtils.finishConnection();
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
                // "no" must be tested before the general non-empty case; otherwise the taken-hour
                // case would fall into it and show the raw answer instead of reloading.
                if (error.equals("no")) {
                    // La hora se ha ocupado mientras tanto: se vuelven a pedir las horas libres
                    Snackbar.make(mView, mActivity.getString(R.string.horaOcupada), Snackbar.LENGTH_LONG).show();
                    // A fresh HorasLibres refetches with the same bundle, so the list is rebuilt
                    // from the server's current answer.
                    new HorasLibres(mDatos).execute();
                } else if (!error.equals("")) {
                    Snackbar.make(mView, error, Snackbar.LENGTH_LONG).show();
                } else {
                    // El resumen lee los mismos datos más la hora reservada
                    Intent i = new Intent(mActivity, PTCRealizada.class);
                    i.putExtras(mDatos);
                    i.putExtra("hora", mHora);
                    mActivity.startActivity(i);
                }
            } else {
                // Offline at this point shows no_internet and leaves the hour list as it was, so
                // the user can tap again.
                Snackbar.make(mView, mActivity.getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
