/*
 * Wraps one HttpURLConnection for a single request and response exchange. The connection object is
 * created in the constructor, and the method, header and output settings must be made before
 * initConnection or setDataParameters, because HttpURLConnection rejects those changes once
 * connected. A typical flow is: timeouts, method, headers, initConnection, setDataParameters for a
 * body, getReadSimpleData, then finishConnection. getHttpErrorsIfExists then turns the raw text
 * into a user-facing error message or an empty string.
 */
package com.quaravik.zittapp.utils;

import android.app.Activity;

import com.quaravik.zittapp.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultHttpUtils {

    // Helper para gestionar el uso de HttpUrlConnection.

    private HttpURLConnection conn = null;

    public DefaultHttpUtils(String uri) throws IOException {
        // openConnection only prepares the object; no network traffic happens until connect is
        // called or a stream is requested.
        conn = (HttpURLConnection) new URL(uri).openConnection();
    }

    public HttpURLConnection getConnectionObject() {
        return conn;
    }
    public void setTimeouts(int readTimeout, int connTimeout) {
        conn.setReadTimeout(readTimeout);
        conn.setConnectTimeout(connTimeout);
    }
    public void setRequestMethod(String requestMethod) throws IOException {
        conn.setRequestMethod(requestMethod);
        conn.setDoInput(true);
        // The comparison is case-sensitive, so "get" would enable output.
        if(requestMethod.equals("GET") || requestMethod.equals("DELETE")) {
            conn.setDoOutput(false);
        }else {
            conn.setDoOutput(true);
        }
    }
    public void setHeaderHttp(String headerKey, String headerValue){
        conn.setRequestProperty(headerKey, headerValue);
    }
    public void initConnection() throws IOException{
        conn.connect();
    }
    public void finishConnection() {
        conn.disconnect();
    }
    public String getReadSimpleData() throws IOException {
        BufferedReader rd = null;
        String line;
        String resultado = "";
        // getErrorStream is null when the server reported no error, and the normal body is read in
        // that case. Otherwise the error body is returned as text instead of getInputStream
        // throwing.
        InputStream erroris = conn.getErrorStream();
        if(null == erroris) {
            InputStream is = conn.getInputStream();
            rd = new BufferedReader(new InputStreamReader(is));
        }
        else {
            rd = new BufferedReader(new InputStreamReader(erroris));
        }
        try {
            while ((line = rd.readLine()) != null) {
                // Line breaks are dropped, so a body of "a\nb" comes back as "ab".
                resultado += line;
            }
        } finally {
            rd.close();
        }
        return resultado;
    }

    /**
     *
     * @param mJson Parámetros de la petición.
     * @throws IOException
     */
    public void setDataParameters(JSONObject mJson) throws IOException {
        // Requesting the output stream connects implicitly if initConnection was not called. It
        // also requires doOutput, so setRequestMethod with a method other than GET or DELETE must
        // come first.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        try {
            writer.write(mJson.toString());
            writer.flush();
        } finally {
            writer.close();
            os.close();
        }
    }

    /**
     *
     * @param httpResult Resultado bruto después de la petición.
     * @param mActivity  Actividad donde se ha hecho la petición.
     * @return Devuelve una cadena de error '' si no existe.
     */
    public static String getHttpErrorsIfExists(String httpResult, Activity mActivity){
        String cadenaDefinitiva = "";
        // These two resource strings are markers compared against the raw result, and they are
        // checked before any JSON parsing.
        if(httpResult.equals(mActivity.getString(R.string.err_internet))){
            cadenaDefinitiva = mActivity.getString(R.string.no_internet);
            return cadenaDefinitiva;
        }else if(httpResult.equals(mActivity.getString(R.string.err_server))){
           cadenaDefinitiva = mActivity.getString(R.string.imposible_conectar);
           return cadenaDefinitiva;
        }
        try {
            JSONObject mJsonObject = new JSONObject(httpResult);
            if(mJsonObject.getString("estado").equals("failed")) {
                cadenaDefinitiva = mJsonObject.getString("mensaje");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cadenaDefinitiva;
    }
}
