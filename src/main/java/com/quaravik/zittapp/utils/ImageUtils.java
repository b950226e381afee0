/*
 * Downloads an image off the main thread and hands the decoded bitmap to a callback on the main
 * thread. setImageFromURL starts a new DescargarImagen task for each call. The task opens an HTTP
 * connection and decodes the body only on a 200 response. Any other status, an I/O error or
 * undecodable bytes give null, and onPostExecute passes that null to the ImageResponse just like a
 * real bitmap, so every caller must handle it.
 */
package com.quaravik.zittapp.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Descarga una imagen en segundo plano y la entrega en el hilo principal.
 */
public class ImageUtils {

    // Respuesta con el bitmap descargado, o null si no se ha podido obtener.
    public interface ImageResponse {
        void onComplete(Bitmap bitmap);
    }

    public void setImageFromURL(Activity activity, String url, ImageResponse respuesta) {
        new DescargarImagen(url, respuesta).execute();
    }

    private static class DescargarImagen extends AsyncTask<Void, Void, Bitmap> {
        private String mUrl;
        private ImageResponse mRespuesta;

        public DescargarImagen(String url, ImageResponse respuesta) {
            mUrl = url;
            mRespuesta = respuesta;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                // Connecting may take up to 15 s and each read up to 10 s. A timeout is an
                // IOException, so it ends in the catch and the result stays null.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // conn is still null when the URL is malformed or openConnection throws, both of
                // which are IOExceptions.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // This runs on the main thread, and mRespuesta is called without a null check.
            mRespuesta.onComplete(bitmap);
        }
    }
}
