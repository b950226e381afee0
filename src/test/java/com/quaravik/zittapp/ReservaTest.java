/*
 * Follows a booking through the app. corteDePelo builds the extras a service screen would send,
 * diaDeManana opens the calendar and picks tomorrow, and reservar logs in a client from
 * nuevoCliente and takes the first time offered by the first worker. The tests then check the
 * calendar-to-schedule handoff and that the booked time disappears. They also check the
 * confirmation screen's calendar event, reminder and favourite, the worker list under soloHttps, a
 * calendar provider that stores nothing, and the client's appointment list.
 */
package com.quaravik.zittapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravik.zittapp.adapters.AdaptadorViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReservaTest extends PruebaApp {

    /** Lo que ServicioEmpresa pasa al calendario para el corte de pelo de Peluquería Lola. */
    private static Intent corteDePelo() {
        // duracion counts 15-minute blocks: the schedule header later shows 2 as 30min.
        return new Intent().putExtra("idEmpresa", "1").putExtra("idServicio", "1")
                .putExtra("servicio", "Corte de pelo").putExtra("servicio_e", "Haircut").putExtra("duracion", "2")
                .putExtra("empresa", "Peluquería Lola").putExtra("direccion", "Calle de Fuencarral 45")
                .putExtra("cp", "28004").putExtra("localidad", "Madrid").putExtra("limite_dia", "30")
                .putExtra("limite_hora", "2").putExtra("logo", "peluqueria-lola.jpg").putExtra("color", "rosa");
    }

    /** Elige mañana en el calendario y devuelve el intent del horario. */
    private Intent diaDeManana(Intent servicio) {
        PTCCalendario calendario = abrir(PTCCalendario.class, servicio);
        ListView dias = (ListView) calendario.findViewById(R.id.listaDias);
        // 31 days are expected for this service. Row 1 is tomorrow, as
        // calendarioAbreElHorarioDelDia confirms through the fecha extra.
        assertEquals(31, dias.getAdapter().getCount());
        shadowOf(dias).performItemClick(1);
        return siguiente(calendario);
    }

    private static ListView horasDe(PTCHorario horario, int trabajador) {
        AdaptadorViewPager pestanas = (AdaptadorViewPager) ((ViewPager) horario.findViewById(R.id.viewPager)).getAdapter();
        // Each tab is a fragment whose view holds the time list; Fragment.getView returns null
        // until that view exists, so the schedule must already have built the tab.
        return (ListView) pestanas.getItem(trabajador).getView().findViewById(R.id.listaHoras);
    }

    /** Un cliente nuevo reserva mañana la primera hora libre de Lucía; devuelve el intent del resumen. */
    private Intent reservar() throws Exception {
        // A client from nuevoCliente starts with no appointments, which misCitasListaLasReservas
        // relies on when it expects exactly one line.
        sesion(nuevoCliente(), "clave123");
        PTCHorario horario = abrir(PTCHorario.class, diaDeManana(corteDePelo()));
        // Tapping the first time in tab 0 books it; the intent the schedule starts next, the
        // summary, is what this returns.
        shadowOf(horasDe(horario, 0)).performItemClick(0);
        esperar();
        return siguiente(horario);
    }

    @Test
    public void calendarioAbreElHorarioDelDia() {
        Calendar manana = Calendar.getInstance();
        manana.add(Calendar.DAY_OF_MONTH, 1);
        // Service 2 with duracion 6 checks that both values are passed on: dur keeps the raw block
        // count, and duracion shows 6 × 15 = 90 minutes as 1h 30min.
        Intent horario = diaDeManana(corteDePelo().putExtra("idServicio", "2").putExtra("duracion", "6"));

        assertEquals(PTCHorario.class.getName(), horario.getComponent().getClassName());
        // fecha uses the fixed yyyy-MM-dd form with Locale.US, while dia is the default locale's
        // full date meant for display.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(manana.getTime()), horario.getStringExtra("fecha"));
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(manana.getTime()), horario.getStringExtra("dia"));
        assertEquals("6", horario.getStringExtra("dur"));
        assertEquals("1h 30min", horario.getStringExtra("duracion"));
        assertEquals("2", horario.getStringExtra("idServicio"));
    }

    @Test
    public void horarioReservaUnaHoraLibre() throws Exception {
        sesion(nuevoCliente(), "clave123");
        Intent dia = diaDeManana(corteDePelo());
        PTCHorario horario = abrir(PTCHorario.class, dia);
        // The header shows service, date and duration; duracion 2 becomes 2 × 15 = 30min.
        assertEquals("Corte de pelo\n" + dia.getStringExtra("fecha") + "\n30min\n",
                textos((View) horario.findViewById(R.id.actSeleccionada).getParent()));
        TabLayout tabs = (TabLayout) horario.findViewById(R.id.tabLayout);
        // Two workers offer service 1, in this tab order; tab 0 is the one the bookings use.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Lucía Fernández", tabs.getTabAt(0).getText());
        assertEquals("Marcos Ruiz", tabs.getTabAt(1).getText());

        ListView horas = horasDe(horario, 0);
        // The time is read before booking so it can be compared with the summary and searched for
        // again after reopening.
        String hora = (String) horas.getAdapter().getItem(0);
        shadowOf(horas).performItemClick(0);
        esperar();
        Intent realizada = siguiente(horario);
        assertEquals(PTCRealizada.class.getName(), realizada.getComponent().getClassName());
        assertEquals(hora, realizada.getStringExtra("hora"));
        assertEquals("Lucía Fernández", realizada.getStringExtra("nombreTrabajador"));
        assertEquals(dia.getStringExtra("fecha"), realizada.getStringExtra("fecha"));
        // In the summary intent duracion is the raw block count, unlike the formatted value in the
        // schedule intent.
        assertEquals("2", realizada.getStringExtra("duracion"));

        // Reopening the same day must no longer offer the booked time for that worker.
        assertFalse(textos(horasDe(abrir(PTCHorario.class, dia), 0)).contains(hora + "\n"));
    }

    @Test
    public void reservaRealizadaGuardaFavoritoYCalendario() throws Exception {
        Intent datos = reservar();
        // The permission is granted before the summary opens, because opening it is what writes
        // the calendar entries.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        PTCRealizada realizada = abrir(PTCRealizada.class, datos);

        String hora = datos.getStringExtra("hora");
        // Once the fixed heading and home-button texts are stripped, the summary reads: business,
        // service, full date, time with an h suffix, address and town.
        assertEquals("Peluquería Lola\nCorte de pelo\n" + datos.getStringExtra("dia") + "\n" + hora
                + "h\nCalle de Fuencarral 45\nMadrid\n", textos((View) realizada.findViewById(R.id.nombreEmp).getParent())
                .replace(texto(R.string.reservaRealizada) + "\n", "").replace(texto(R.string.inicio) + "\n", ""));
        List<ShadowContentResolver.InsertStatement> inserciones = shadowOf(realizada.getContentResolver()).getInsertStatements();
        // Exactly two inserts, in order: the event, then its reminder set 30 minutes before.
        assertEquals(2, inserciones.size());
        ContentValues evento = inserciones.get(0).getContentValues();
        assertEquals(CalendarContract.Events.CONTENT_URI, inserciones.get(0).getUri());
        assertEquals("Cita en Peluquería Lola", evento.getAsString(CalendarContract.Events.TITLE));
        ContentValues aviso = inserciones.get(1).getContentValues();
        assertEquals(CalendarContract.Reminders.CONTENT_URI, inserciones.get(1).getUri());
        assertEquals(30, (int) aviso.getAsInteger(CalendarContract.Reminders.MINUTES));

        // A completed booking must also add the business to the client's favourites list.
        assertTrue(textos(abrir(PTCFavoritos.class, new Intent()).findViewById(R.id.listaFavoritos))
                .contains("Peluquería Lola"));
        pulsar(realizada.findViewById(R.id.inicio));
        Intent inicio = siguiente(realizada);
        assertEquals(PTCFavoritos.class.getName(), inicio.getComponent().getClassName());
        // The home button returns to favourites with CLEAR_TOP, so any activities above an
        // existing favourites screen are dropped.
        assertTrue((inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Back from the summary also leads to favourites, not back into the schedule.
        realizada.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(PTCFavoritos.class.getName(), siguiente(realizada).getComponent().getClassName());
    }

    @Test
    public void losTrabajadoresLleganCifrados() throws Exception {
        sesion(nuevoCliente(), "clave123");
        Intent dia = diaDeManana(corteDePelo());
        // Under soloHttps the schedule must still show both worker tabs.
        soloHttps(() -> assertEquals(2,
                ((TabLayout) abrir(PTCHorario.class, dia).findViewById(R.id.tabLayout)).getTabCount()));
    }

    @Test
    public void sinCalendarioAvisaDelError() throws Exception {
        Intent datos = reservar();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // Un calendario que no guarda el evento (no existe el calendario 1)
        ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, new ContentProvider() {
            // An insert that returns null is what the summary must answer with errorNoCalendario;
            // the other methods only satisfy ContentProvider.
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // The provider is registered before the summary opens, since the calendar write happens on
        // opening.
        abrir(PTCRealizada.class, datos);
        assertEquals(texto(R.string.errorNoCalendario), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void misCitasListaLasReservas() throws Exception {
        Intent datos = reservar();
        PTCMisCitas citas = abrir(PTCMisCitas.class, new Intent());
        // A single line for the booking: business · service, date and time with h, worker, and
        // pendiente because the appointment is tomorrow.
        assertEquals("Peluquería Lola · Corte de pelo\n" + datos.getStringExtra("fecha") + " "
                + datos.getStringExtra("hora") + "h · Lucía Fernández · pendiente\n", textos(citas.findViewById(R.id.listaCitas)));

        // A second new client has no appointments, so the empty notice is shown and the list is
        // hidden.
        sesion(nuevoCliente(), "clave123");
        citas = abrir(PTCMisCitas.class, new Intent());
        assertEquals(View.VISIBLE, citas.findViewById(R.id.noCitas).getVisibility());
        assertEquals(View.GONE, citas.findViewById(R.id.listaCitas).getVisibility());
    }
}
