/*
 * Builds the list of bookable days for a service and opens PTCHorario for the day tapped. onCreate
 * titles the toolbar with the service name and applies the company color. It then fills parallel
 * lists of Date values and their full localized labels, starting today. The tap handler forwards
 * every incoming extra plus the chosen day in two forms.
 */
package com.quaravik.zittapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quaravik.zittapp.adapters.AdaptadorListaServicios;
import com.quaravik.zittapp.utils.CambiarColores;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Selección del día de la cita: desde hoy hasta limite_dia días después.
 */
public class PTCCalendario extends AppCompatActivity {
    /**
     * A field so the anonymous click listener can use the activity as the Intent's Context.
     */
    private Activity mActivity = PTCCalendario.this;
    private String codeLanguage = Locale.getDefault().getLanguage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendario_layout);
        final Bundle datos = getIntent().getExtras();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The alternate name "servicio_e" is used only when the device language is not Spanish and
        // that name is non-empty; otherwise "servicio" is the title.
        if (!codeLanguage.equals("es") && !datos.getString("servicio_e").isEmpty()) {
            toolbar.setTitle(datos.getString("servicio_e"));
        } else {
            toolbar.setTitle(datos.getString("servicio"));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        new CambiarColores(this).cambiarColores(datos.getString("color"), toolbar);

        // Días que se pueden reservar
        final ArrayList<Date> dias = new ArrayList<>();
        final ArrayList<String> textos = new ArrayList<>();
        DateFormat formatoDia = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        // Integer.valueOf throws NumberFormatException if "limite_dia" is not a whole number.
        int limite = Integer.valueOf(datos.getString("limite_dia"));
        // The bound is inclusive, so limite_dia "3" yields four rows, today and the next three
        // days; "0" yields only today.
        for (int i = 0; i <= limite; i++) {
            dias.add(cal.getTime());
            textos.add(formatoDia.format(cal.getTime()));
            // Adding to DAY_OF_MONTH rolls over month and year ends.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        ListView lista = (ListView) findViewById(R.id.listaDias);
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, textos));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Intent i = new Intent(mActivity, PTCHorario.class);
                // All incoming extras are copied first, so the putExtra calls after it override
                // any key with the same name.
                i.putExtras(datos);
                // Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale.
                i.putExtra("fecha", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dias.get(pos)));
                i.putExtra("dia", textos.get(pos));
                // PTCHorario muestra la duración como texto y pasa los bloques como "dur"
                i.putExtra("dur", datos.getString("duracion"));
                // This replaces the copied "duracion" with the obtenerHora result, which is why
                // the raw value is saved as "dur" on the line before.
                i.putExtra("duracion", AdaptadorListaServicios.ListaServiciosViewHolder
                        .obtenerHora(datos.getString("duracion")));
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
