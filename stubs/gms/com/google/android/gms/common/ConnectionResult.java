// Stand-in de Google Play services (un servicio del dispositivo que aquí no existe): solo lo que
// llama la app.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
