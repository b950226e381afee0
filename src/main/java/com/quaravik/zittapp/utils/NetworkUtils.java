package com.quaravik.zittapp.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;

public class NetworkUtils {

    // Permite verificar el estado de conexión a una red.

    public boolean isOnline(Activity activity){
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    // El token se considera caducado cinco días después de la fecha indicada.
    public Boolean isTokenExpired(String expire){
        Boolean isExpired = false;
        Calendar dateExpire = Calendar.getInstance();
        // expire must be epoch milliseconds; a non-numeric or null value throws.
        dateExpire.setTimeInMillis(Long.valueOf(expire));
        // Adds 432,000,000 ms (5 days); the product fits in an int, 5 * 24 * 60 * 60 * 1000 =
        // 432,000,000.
        dateExpire.setTimeInMillis( dateExpire.getTimeInMillis() + 5 * 24 * 60 * 60 * 1000);
        // Expiry counts only strictly after the five-day mark.
        if (System.currentTimeMillis() > dateExpire.getTimeInMillis()) {
          isExpired = true;
        }
        return isExpired;
    }


}
