package com.quaravik.zittapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravik.zittapp.utils.CambiarColores;
import com.quaravik.zittapp.utils.DefaultHttpUtils;
import com.quaravik.zittapp.utils.ImageUtils;
import com.quaravik.zittapp.utils.NetworkUtils;
import com.quaravik.zittapp.utils.Receiver;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PTCRealizada extends AppCompatActivity {


    private Bundle data;
    private Activity mActivity = this;
    private int duracion = 0;
    private String codeLanguage = Locale.getDefault().getLanguage();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserva_realizada);

        // Obtenemos los extras del intent
        data = getIntent().getExtras();

        // Creamos la barra de acciones
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(data.getString("empresa"));

        // Cambiamos los colores
        CambiarColores cc = new CambiarColores(this);
        cc.cambiarColores(data.getString("color"), toolbar);

        // Mostramos los diferentes datos
        final ImageView fotoEmpresa = (ImageView)findViewById(R.id.fotoEmp);
        asignarLogo(fotoEmpresa, data.getString("logo"));

        // Guardamos si la empresa ya había sido favorita o no
        final SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", Context.MODE_PRIVATE);

        // Guardamos la duración del servicio (en bloques de 15 minutos, pasada a milisegundos)
        duracion = (Integer.valueOf(data.getString("duracion"))) * (15 * 60) * 1000;

        // Si esa empresa no la habíamos guardado
        if (!mPreferences.getBoolean("soyFavorito", false)) {
            // Se envía la empresa al servidor como favorita del usuario
            new Favorito(data.getString("idEmpresa")).execute();
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove("soyFavorito");
        editor.apply();

        // Actividad
        if (!codeLanguage.equals("es") && !data.getString("servicio_e").isEmpty()) {
            ((TextView) findViewById(R.id.actividad)).setText(data.getString("servicio_e"));
        } else
            ((TextView) findViewById(R.id.actividad)).setText(data.getString("servicio"));
        // Nombre de la empresa
        ((TextView)findViewById(R.id.nombreEmp)).setText(data.getString("empresa"));
        // Día
        ((TextView)findViewById(R.id.dia)).setText(data.getString("dia"));
        // Hora
        ((TextView)findViewById(R.id.hora)).setText(data.getString("hora")+"h");
        // Dirección de la empresa
        ((TextView)findViewById(R.id.direccionEmp)).setText(data.getString("direccion"));
        // Ciudad de la empresa
        ((TextView)findViewById(R.id.cp_ciudadEmp)).setText(data.getString("localidad"));

        // Builds text in the "yyyy-MM-dd HH:mm:ss" pattern that devuelveFecha parses. So "hora"
        // must be "HH:mm"; for example, "09:30" becomes "09:30:00".
        final String fecha = (data.getString("fecha")) + " " + (data.getString("hora")) + ":00";

        // Creamos el evento del calendario o la alarma según la versión
        programarNotificacion(fecha);

        // Volver al inicio
        findViewById(R.id.inicio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(mActivity, PTCFavoritos.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    // --------------------------------- METODOS  -------------------------------------
    /*
     *  Función que programa la notificacion / evento del Calendario
     */
    private void programarNotificacion(String fecha_hora) {

        String nombreServicio;

        // Miramos que idioma tiene
        if (codeLanguage.equals("es") || data.getString("servicio_e").isEmpty()) {
            // Guardamos el servicio solicitado
            nombreServicio = data.getString("servicio");
        } else {
            // Guardamos el servicio solicitado
            nombreServicio = data.getString("servicio_e");
        }

        final String titulo = String.format(mActivity.getString(R.string.recordatorioTitulo), data.getString("empresa"));
        String mensaje =
                String.format(mActivity.getString(R.string.recordatorioTexto),
                        data.getString("empresa"),
                        nombreServicio,
                        data.getString("nombreTrabajador"),
                        data.getString("hora"));
        String mensaje2 =
                String.format(mActivity.getString(R.string.recordatorioTexto2),
                        data.getString("empresa"),
                        data.getString("hora"));

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(devuelveFecha(fecha_hora));

        // Calculamos la fecha de finalización
        Calendar calFin = GregorianCalendar.getInstance(); // creates a new calendar instance
        calFin.setTimeInMillis(cal.getTimeInMillis() + duracion);    // assigns the end time

        // Creamos el evento en el calendario del usuario (versiones 4 o superiores)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Miramos que la aplicación tiene permisos para escribir en el Calendario
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                ContentResolver cr = getContentResolver();

                ContentValues values = new ContentValues();

                values.put(CalendarContract.Events.DTSTART, cal.getTimeInMillis());
                values.put(CalendarContract.Events.DTEND, calFin.getTimeInMillis());
                values.put(CalendarContract.Events.TITLE, titulo);
                values.put(CalendarContract.Events.DESCRIPTION, mensaje);

                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                // Events go into the calendar row with id 1, whatever calendars the device has.
                values.put(CalendarContract.Events.CALENDAR_ID, 1);
                // Si el calendario no guarda el evento (o su aviso), se avisa al usuario
                try {
                    // If insert returns null, getLastPathSegment throws. The catch below then
                    // turns that into the same toast as any other failure.
                    Uri insertEvent = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                    // Evento
                    Long eventID = Long.parseLong(insertEvent.getLastPathSegment());

                    // Values
                    ContentValues valuesAlarm = new ContentValues();
                    // Reminder 30 minutes before the start. This matches the 1800000 ms subtracted
                    // for the AlarmManager path, so both paths notify at the same moment.
                    valuesAlarm.put(CalendarContract.Reminders.MINUTES, 30);
                    valuesAlarm.put(CalendarContract.Reminders.EVENT_ID, eventID);
                    valuesAlarm.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

                    // Insert
                    cr.insert(CalendarContract.Reminders.CONTENT_URI, valuesAlarm);
                } catch (Exception e) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.errorNoCalendario), Toast.LENGTH_LONG).show();
                }
            }
            // Creamos una alarma para versión de API inferior a la 4
        } else {

            // Restarle 30 min a la fecha
            cal.setTimeInMillis(cal.getTimeInMillis() - 1800000L);

            // creo el alarm manager para ver si debo utilizarlo y programar una tarea
            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // Creamos la alarma del sistema
            Intent intent= new Intent(this, Receiver.class);
            intent.putExtra("titulo", titulo);
            intent.putExtra("mensaje", mensaje2);
            PendingIntent operation =
                    PendingIntent.getBroadcast(this, (int)cal.getTimeInMillis(), intent, 0);

            System.out.println(cal.getTime());

            // Ajustamos la hora de activación de la alarma
            alarms.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), operation);
        }
    }


    /*
     *  Método que nos devuelve un objeto Date de una fecha
     */
    private Date devuelveFecha(String fecha){
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date fecha_date = null;
        try {
            fecha_date = form.parse(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return fecha_date;
    }

    /**
     * Asigna un logo de una empresa
     */
    private void asignarLogo(final ImageView imageView, final String logo) {
        // Miramos si tenemos logo o no (foto jpg)
        if (logo.contains(".jpg")) {
            String url = "http://booking.example/clientes/logos/" + logo;
            final ImageUtils iu = new ImageUtils();
            iu.setImageFromURL(mActivity, url, new ImageUtils.ImageResponse() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {    // Si no se ha podido asignar el logo, usamos la imagen por defecto
                        imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_foto_ptc));
                    }
                }
            });
        }
    }

    /*
     * Método que vuelve a la pantalla de favoritos al pulsar atrás
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean valor;
        // Identificamos cuál de los bottones ha sido presionado
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Atrás en el dispositivo
            Intent intent=new Intent(mActivity, PTCFavoritos.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            valor = true;
        } else
            valor = super.onKeyDown(keyCode, event);

        return valor;
    }

    /**
     * La actividad para clientes no dispone de otro menú que no sea el de inicio
     * @param menu El menu a crear
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Seleccionar opcion del menu
     * @param item El item seleccionado
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // onBackPressed does not go through onKeyDown, so the home arrow uses the default back
            // behaviour, not the jump to PTCFavoritos.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Método que comprueba la validez de la sesion
     */
    @Override
    protected void onResume() {
        final SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", Context.MODE_PRIVATE);
        // "error" is the default when no session is stored. The check still runs with it, and
        // super.onResume is called after any redirect to login.
        String exp = mPreferences.getString("expire", "error");
        NetworkUtils netUtils = new NetworkUtils();
        // Comprobamos si el token se ha expirado
        if (netUtils.isTokenExpired(exp)) {
            // Volvemos a la pantalla de login
            Intent intent=new Intent(mActivity, PTCLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Se llama al método de la superclase
        super.onResume();
    }

    /*
     *  Clase que envía al servidor la empresa como favorita del cliente
     */
    private class Favorito extends AsyncTask<Void, Void, String> {

        private DefaultHttpUtils dfUtils = null;
        private NetworkUtils netUtils = new NetworkUtils();
        private String mToken, mUrl, mEmp, mCli;

        public Favorito(String idEmpresa){
            // Obtenemos los datos de login del archivo de Sesión
            final SharedPreferences mPreferences = getSharedPreferences("PTC_QuaraVik", Context.MODE_PRIVATE);
            // "token" and "id" are the values LoginUser stores in the same preferences file.
            // Without a session, both are sent as "error".
            this.mToken = mPreferences.getString("token", "error");
            this.mEmp = idEmpresa;
            this.mCli = mPreferences.getString("id", "error");
            this.mUrl = "https://booking.example/api/v1/app/cliente/favorito/" + mEmp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... strings) {
            String mResultado = getString(R.string.err_server);

            JSONObject datos = new JSONObject();
            try {
                datos.put("idCliente", mCli);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Miramos si tenemos conexion
            if (netUtils.isOnline(mActivity)) {
                try {
                    dfUtils = new DefaultHttpUtils(this.mUrl);
                    // Realizamos la conexión al servidor
                    dfUtils.setTimeouts(10000, 15000);
                    dfUtils.setRequestMethod("POST");
                    dfUtils.setHeaderHttp("content-type", "application/json");
                    dfUtils.setHeaderHttp("x-access-token", mToken);
                    dfUtils.setDataParameters(datos);
                    dfUtils.initConnection();

                    // Leemos los datos
                    mResultado = dfUtils.getReadSimpleData();
                } catch (IOException e) {
                    e.printStackTrace();
                    mResultado = getString(R.string.err_server);
                } finally {
                    if (dfUtils != null) {
                        // Cerramos la conexion
                        dfUtils.finishConnection();
                    }
                }
            }

            return mResultado;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The outcome is only logged; nothing on screen changes.
            Log.v("resultado", result);

        }
    }
}
