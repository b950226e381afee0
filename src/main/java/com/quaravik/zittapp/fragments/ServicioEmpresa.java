/*
 * Lists the services a company offers, fetched from a web API, and opens the booking calendar for
 * the tapped service. Each load runs a new ListadoServiciosEmpresa task. The task reads the saved
 * token, sends a GET request with it, and on completion shows an error state, an empty state, or a
 * fresh AdaptadorListaServicios. Loads start from onCreateView, from every onResume and from the
 * swipe-to-refresh gesture, so on first display two tasks start one after the other. The company
 * data comes from the nested "datos" bundle in the arguments and is passed on to the calendar
 * screen.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaravik.zittapp.PTCCalendario;
import com.quaravik.zittapp.R;
import com.quaravik.zittapp.adapters.AdaptadorListaServicios;
import android.support.v7.widget.DividerItemDecoration;
import com.quaravik.zittapp.models.ModeloServicio;
import com.quaravik.zittapp.utils.DefaultHttpUtils;
import com.quaravik.zittapp.utils.JSONUtils;
import com.quaravik.zittapp.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class ServicioEmpresa extends Fragment {

    private View mView;
    private SwipeRefreshLayout swipeContainer;
    // Kept so that a task that ends after the fragment is detached still reaches its activity.
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.servicio_empresa_layout, container, false);

        // The root view is kept for the refresh listener, onResume and the task's result handling,
        // which all look up views in it.
        mView = rootView;
        mActivity = getActivity();
        final Bundle datos = getArguments().getBundle("datos");
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reuses the datos bundle captured when the view was created.
                formarListaServicio(datos, (RecyclerView) mView.findViewById(R.id.listaServicio));
            }
        });

        formarListaServicio(datos, (RecyclerView) rootView.findViewById(R.id.listaServicio));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle datos = getArguments().getBundle("datos");
        // This runs after onCreateView on first display as well, so that display starts a second
        // load.
        formarListaServicio(datos, (RecyclerView) mView.findViewById(R.id.listaServicio));
    }

    private void formarListaServicio(Bundle datos, RecyclerView rv) {
        // A new task is built for each call, since an AsyncTask instance can be executed only
        // once.
        ListadoServiciosEmpresa ls = new ListadoServiciosEmpresa(datos, rv);
        ls.execute();
    }

    /**
     * Downloads the service list for idEmpresa and builds a new adapter on every run. The divider
     * decoration is added only with the first adapter.
     */
    private class ListadoServiciosEmpresa extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;
        private DefaultHttpUtils dfUtils = null;
        private NetworkUtils netUtils = new NetworkUtils();
        private String mToken;
        private String mUrl;
        private RecyclerView mRV;
        private Bundle mDatos;

        public ListadoServiciosEmpresa(Bundle d, RecyclerView rv) {
            // The token is read once when the task is built. A missing entry yields "error", which
            // is then sent as the header value.
            SharedPreferences mPreferences = getActivity().getSharedPreferences("PTC_QuaraVik", Context.MODE_PRIVATE);

            mRV = rv;
            mDatos = d;
            mToken = mPreferences.getString("token", "error");
            // The endpoint path ends with the company id taken from datos.
            mUrl = "https://appointments.example/api/v1/app/servicio/empresa/" + d.getString("idEmpresa");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getActivity().getString(R.string.dialogServicio));
            // Because the dialog is cancelable, back dismisses it, but the request keeps running.
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The default result is the server-error text. It is returned unchanged when the
            // device is offline or after an IOException.
            String resultado = mActivity.getString(R.string.err_server);

            if(netUtils.isOnline(mActivity)) {
                try {
                    dfUtils = new DefaultHttpUtils(mUrl);
                    dfUtils.setTimeouts(10000, 15000);

                    dfUtils.setRequestMethod("GET");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    dfUtils.setHeaderHttp("x-access-token", mToken);

                    // The connection is opened only after the method, timeouts and headers have
                    // all been set.
                    dfUtils.initConnection();

                    resultado = dfUtils.getReadSimpleData();
                } catch (IOException e) {
                    e.printStackTrace();
                    resultado = mActivity.getString(R.string.err_server);
                } finally {
                    // Closes the connection whether reading succeeded or threw.
                    if (dfUtils != null) dfUtils.finishConnection();
                }
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.v("resultado", result);

            // Checked because the user may already have dismissed the cancelable dialog.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Stops the spinner left by a swipe refresh; loads started from onCreateView or
            // onResume do not turn it on.
            if(swipeContainer.isRefreshing()){
                swipeContainer.setRefreshing(false);
            }

            // Checks connectivity again; if the device was offline during doInBackground, result is
            // still the server-error text.
            if(netUtils.isOnline(mActivity)) {
                // An empty string means no HTTP error was found in result; any other text is shown
                // to the user.
                String error = DefaultHttpUtils.getHttpErrorsIfExists(result, mActivity);

                if (!error.equals("")) {
                    Snackbar.make(mView, error, Snackbar.LENGTH_LONG).show();

                    mView.findViewById(R.id.noServicio).setVisibility(View.VISIBLE);
                    // Hiding swipeContainer also removes the pull gesture, so after this only
                    // onResume reloads the list.
                    mView.findViewById(R.id.swipeContainer).setVisibility(View.GONE);

                } else {
                    try {
                        JSONUtils.DecodeJSON mDecodeJSONService = new JSONUtils().decodeJSON(result);
                        final ArrayList<ModeloServicio> mArray = mDecodeJSONService.toArrayListServicio();

                        // An empty array is handled like an error: the noServicio view replaces
                        // the list.
                        if (mArray.size() == 0) {
                            mView.findViewById(R.id.noServicio).setVisibility(View.VISIBLE);
                            mView.findViewById(R.id.swipeContainer).setVisibility(View.GONE);
                        } else {
                            mView.findViewById(R.id.noServicio).setVisibility(View.GONE);
                            mView.findViewById(R.id.swipeContainer).setVisibility(View.VISIBLE);
                            // The adapter holds mArray itself, so a position from the RecyclerView
                            // indexes the same data the click handler reads.
                            AdaptadorListaServicios mAdapter = new AdaptadorListaServicios(mArray, mDatos.getString("color"), mActivity);
                            mAdapter.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // getChildAdapterPosition maps the tapped row view back to its
                                    // index in mArray.
                                    int pos = mRV.getChildAdapterPosition(v);

                                    Intent i = new Intent(getActivity(), PTCCalendario.class);
                                    i.putExtra("idEmpresa", mDatos.getString("idEmpresa"));
                                    i.putExtra("idServicio", mArray.get(pos).getId());
                                    i.putExtra("servicio", mArray.get(pos).getNombre());
                                    i.putExtra("servicio_e", mArray.get(pos).getNombreE());
                                    i.putExtra("duracion", mArray.get(pos).getDuracion());
                                    i.putExtra("empresa", mDatos.getString("nombre"));
                                    i.putExtra("direccion", mDatos.getString("direccion"));
                                    i.putExtra("cp", mDatos.getString("cp"));
                                    i.putExtra("localidad", mDatos.getString("localidad"));
                                    i.putExtra("limite_dia", mDatos.getString("limite_dia"));
                                    // The calendar's "limite_hora" extra takes the value stored
                                    // under "limite_res" in datos.
                                    i.putExtra("limite_hora", mDatos.getString("limite_res"));
                                    i.putExtra("logo", mDatos.getString("logo"));
                                    i.putExtra("color", mDatos.getString("color"));
                                    startActivity(i);
                                }
                            });

                            // Checked before setAdapter, since afterwards the adapter is no longer
                            // null. Each addItemDecoration call adds one more decoration, so
                            // reloads would otherwise stack dividers.
                            boolean primerAdaptador = mRV.getAdapter() == null;
                            mRV.setAdapter(mAdapter);
                            // The layout manager and item animator are replaced on every
                            // successful load.
                            mRV.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
                            if (primerAdaptador)
                                mRV.addItemDecoration(new DividerItemDecoration(mActivity, LinearLayoutManager.VERTICAL));
                            mRV.setItemAnimator(new DefaultItemAnimator());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON parse failure leaves the list and noServicio views in whatever
                        // visibility the previous load set.
                        Snackbar.make(mView, mActivity.getString(R.string.error_total), Snackbar.LENGTH_LONG).show();
                    }
                }
            } else {
                // Reached whenever the device is offline at completion, even if the request itself
                // went through.
                Snackbar.make(mView, mActivity.getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
                mView.findViewById(R.id.noServicio).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.swipeContainer).setVisibility(View.GONE);
            }
        }
    }
}
