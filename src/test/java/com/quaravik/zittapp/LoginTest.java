/*
 * Tests PTCLogin. A valid login stores the session in the PTC_QuaraVik prefs and opens favourites.
 * The other cases are field validation, a wrong password, no connectivity, the network returning
 * mid-request, HTTPS-only transport, and the forgot-password dialog. entrar opens a fresh login
 * screen on every call and keeps it in the login field, which the following assertions read.
 */
package com.quaravik.zittapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends PruebaApp {

    /**
     * Replaced by every entrar or abrir, so it always refers to the last screen opened.
     */
    private PTCLogin login;

    private void entrar(String email, String pass) {
        login = abrir(PTCLogin.class, new Intent());
        ((EditText) login.findViewById(R.id.campoEmail)).setText(email);
        ((EditText) login.findViewById(R.id.campoPassword)).setText(pass);
        // formEmail is the view that submits the form. pulsar then drains every pending task.
        pulsar(login.findViewById(R.id.formEmail));
    }

    @Test
    public void entrarGuardaLaSesionYAbreFavoritos() {
        long antes = System.currentTimeMillis();
        entrar("ana@example.com", "secreto1");

        assertEquals(PTCFavoritos.class.getName(), siguiente(login).getComponent().getClassName());
        SharedPreferences prefs = login.getSharedPreferences("PTC_QuaraVik", Context.MODE_PRIVATE);
        assertEquals("1", prefs.getString("id", null));
        assertEquals("Ana García", prefs.getString("nombre", null));
        assertEquals("secreto1", prefs.getString("pass", null));
        assertNotNull(prefs.getString("token", null));
        // This is a Java assert, so it is only checked when the JVM runs with assertions enabled.
        // The stored expire value must be no earlier than the moment just before the login.
        assert Long.parseLong(prefs.getString("expire", "0")) >= antes;
    }

    @Test
    public void comprobacionesYErroresDelLogin() {
        // Each case uses a new screen. An empty email gives campos_vacios and an email without a
        // dotted domain gives email_no. A wrong password, rejected by the server, gives
        // errorLogin, and no case starts another activity.
        entrar("", "secreto1");
        assertEquals(login.getString(R.string.campos_vacios), ShadowToast.getTextOfLatestToast());
        entrar("ana@example", "secreto1");
        assertEquals(login.getString(R.string.email_no), ShadowToast.getTextOfLatestToast());
        entrar("ana@example.com", "otra");
        assertEquals(login.getString(R.string.errorLogin), ShadowToast.getTextOfLatestToast());
        assertNull(siguiente(login));
    }

    @Test
    public void sinConexionAvisaNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the login stops at the no_internet toast and starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        entrar("ana@example.com", "secreto1");
        assertEquals(login.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(siguiente(login));
    }

    @Test
    public void laRedVuelveAntesDelResultado() {
        login = abrir(PTCLogin.class, new Intent());
        ((EditText) login.findViewById(R.id.campoEmail)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.campoPassword)).setText("secreto1");
        // The click and the background work happen offline, and the network returns before the
        // result is delivered. The screen must still report imposible_conectar and stay put.
        redQueVuelve(() -> login.findViewById(R.id.formEmail).performClick());
        assertEquals(login.getString(R.string.imposible_conectar), ShadowToast.getTextOfLatestToast());
        assertNull(siguiente(login));
    }

    @Test
    public void elLoginYElRecordatorioVanCifrados() {
        // soloHttps points the plain-HTTP proxy at port 9 on loopback, so any unencrypted request
        // fails. Login and the reminder only succeed if they go over HTTPS.
        soloHttps(() -> entrar("ana@example.com", "secreto1"));
        assertEquals(PTCFavoritos.class.getName(), siguiente(login).getComponent().getClassName());
        login = abrir(PTCLogin.class, new Intent());
        pulsar(login.findViewById(R.id.recordar));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        soloHttps(() -> assertEquals(login.getString(R.string.passSent),
                recordar(dialog, "ana@example.com").getText().toString()));
    }

    /**
     * Fills the email, presses the positive button and returns the error view where the dialog
     * shows the result. The dialog stays open for the next attempt.
     */
    private TextView recordar(AlertDialog dialog, String email) {
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        pulsar(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return (TextView) dialog.findViewById(R.id.error);
    }

    @Test
    public void recordarPasswordEnviaElEmail() {
        login = abrir(PTCLogin.class, new Intent());
        pulsar(login.findViewById(R.id.recordar));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.passSent), recordar(dialog, "ana@example.com").getText().toString());
        // An email the server does not know gives email_existe instead of passSent.
        assertEquals(login.getString(R.string.email_existe), recordar(dialog, "nadie@example.com").getText().toString());
    }

    @Test
    public void recordarCompruebaElEmail() {
        login = abrir(PTCLogin.class, new Intent());
        pulsar(login.findViewById(R.id.recordar));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.campos_vacios), recordar(dialog, "").getText().toString());
        // An empty field gives campos_vacios, and a value with nothing after "@" gives
        // email_no_valid.
        assertEquals(login.getString(R.string.email_no_valid), recordar(dialog, "ana@").getText().toString());
    }
}
