/*
 * Drives the registration screen end to end: registrar fills every field of a freshly opened
 * PTCRegistro, submits the form and returns the snackbar text. The tests then check three things:
 * a valid sign-up that lands on PTCFavoritos, five local validation messages, and a duplicate
 * email that is rejected with a toast.
 */
package com.quaravik.zittapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegistroTest extends PruebaApp {

    /**
     * Reassigned by every registrar call, so after a call it holds the screen that call used, for
     * the checks that follow.
     */
    private PTCRegistro registro;

    private String registrar(String nombre, String email, String pass, String pass2, String tel, boolean acepto) {
        // A new activity on each call, so successive registrar calls in one test never share field
        // or checkbox state.
        registro = abrir(PTCRegistro.class, new Intent());
        ((EditText) registro.findViewById(R.id.registroNombre)).setText(nombre);
        ((EditText) registro.findViewById(R.id.registroEmail)).setText(email);
        ((EditText) registro.findViewById(R.id.registroPassword)).setText(pass);
        ((EditText) registro.findViewById(R.id.registroPassword2)).setText(pass2);
        ((EditText) registro.findViewById(R.id.registroTelefono)).setText(tel);
        ((CheckBox) registro.findViewById(R.id.checkBox)).setChecked(acepto);
        pulsar(registro.findViewById(R.id.formRegistro));
        // Null means no snackbar was shown; otherwise this is the validation text the tests
        // compare against.
        return snackbar(registro);
    }

    @Test
    public void registrarEntraConLaCuentaNueva() {
        // nanoTime makes the address new on every run, so this sign-up can never hit the
        // duplicate-email case tested below.
        String email = "luis." + System.nanoTime() + "@example.com";
        assertNull(registrar("Luis Pérez", email, "clave123", "clave123", "612345678", true));

        // After a successful sign-up the next screen is favourites, and the name and email must be
        // stored under the PTC_QuaraVik preferences file.
        assertEquals(PTCFavoritos.class.getName(), siguiente(registro).getComponent().getClassName());
        SharedPreferences prefs = registro.getSharedPreferences("PTC_QuaraVik", Context.MODE_PRIVATE);
        assertEquals("Luis Pérez", prefs.getString("nombre", null));
        assertEquals(email, prefs.getString("email", null));

        // The conditions button opens a browser view of the conditions page rather than another
        // app screen.
        pulsar(registro.findViewById(R.id.condiciones));
        Intent web = siguiente(registro);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://booking.example/condiciones.html", web.getDataString());
    }

    @Test
    public void comprobacionesDelRegistro() {
        // Each call breaks one rule: mismatched passwords, an empty name, an email with no dot
        // after the @, a phone starting with 5 instead of 6, and the terms box unchecked; a1 is
        // accepted as a password by the local checks.
        assertEquals(texto(R.string.pass_no), registrar("Luis", "luis@example.com", "a1", "b2", "612345678", true));
        assertEquals(texto(R.string.campos_vacios), registrar("", "luis@example.com", "a1", "a1", "612345678", true));
        assertEquals(texto(R.string.email_no), registrar("Luis", "luis@example", "a1", "a1", "612345678", true));
        assertEquals(texto(R.string.telefono_no), registrar("Luis", "luis@example.com", "a1", "a1", "512345678", true));
        assertEquals(texto(R.string.terminos_no), registrar("Luis", "luis@example.com", "a1", "a1", "612345678", false));
        // Only the last screen is checked here; a rejected submission must not start any activity.
        assertNull(siguiente(registro));
    }

    @Test
    public void emailRepetidoAvisaUserExiste() {
        registrar("Ana", "ana@example.com", "x1", "x1", "612345678", true);
        assertEquals(registro.getString(R.string.userExiste), ShadowToast.getTextOfLatestToast());
        assertNull(siguiente(registro));
    }
}
