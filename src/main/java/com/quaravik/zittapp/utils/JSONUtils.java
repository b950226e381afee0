/*
 * Turns server responses into lists of model objects. Every response is a JSON object whose
 * "mensaje" member carries the payload. For businesses, services, workers, time slots and
 * appointments the payload is an array of records; for a login it is an object with a "user" array
 * plus "token" and "expires". DecodeJSON keeps the raw text, and each conversion parses it again
 * from scratch, so several conversions can be called on one instance. A null text yields null
 * rather than an empty list, and any missing key or malformed input throws JSONException with no
 * partial result.
 */
package com.quaravik.zittapp.utils;

import com.quaravik.zittapp.models.ModeloCitas;
import com.quaravik.zittapp.models.ModeloCliente;
import com.quaravik.zittapp.models.ModeloEmpresa;
import com.quaravik.zittapp.models.ModeloHorario;
import com.quaravik.zittapp.models.ModeloServicio;
import com.quaravik.zittapp.models.ModeloTrabajador;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    // Decodificar JSON.

    public static class DecodeJSON {

        /**
         * Raw response text, never modified after construction.
         */
        private String json = null;

        public DecodeJSON(String cadenaJSON){
            this.json = cadenaJSON;
        }

        /**
         * Only the first element of "user" is read, so an empty array throws JSONException and any
         * extra users are ignored. The list therefore holds exactly one client whenever the input
         * is not null.
         */
        public ArrayList<ModeloCliente> toArrayListUsuario() throws JSONException {
            ArrayList<ModeloCliente> mArray;
            // A null text returns null without parsing, so callers must test for null before
            // iterating.
            if (this.json == null) {
                mArray = null;
            }else {
                // Token and expiry come from "mensaje" itself, not from the user record.
                JSONObject mensaje = (new JSONObject(this.json)).getJSONObject("mensaje");
                JSONArray userArray = mensaje.getJSONArray("user");
                mArray = new ArrayList<>();
                mArray.add(new ModeloCliente(userArray.getJSONObject(0).getString("id"),
                            userArray.getJSONObject(0).getString("nombre"),
                            userArray.getJSONObject(0).getString("email"),
                            mensaje.getString("token"),mensaje.getString("expires"),
                            userArray.getJSONObject(0).getString("password")));
            }
       return mArray;
        }

        /**
         * Builds the 19-argument ModeloEmpresa, so favorito stays null. "dia_maximo_reserva"
         * becomes limite_dia and "limite_reserva" becomes limite_hora.
         */
        public ArrayList<ModeloEmpresa> toArrayListEmpresa() throws JSONException {
            ArrayList<ModeloEmpresa> mArray;
            if (this.json == null) {
                mArray = null;
            } else {
                // getJSONArray throws if "mensaje" is a string rather than an array, as it is in a
                // failed response, so errors must be checked before decoding.
                JSONArray empArray = (new JSONObject(this.json)).getJSONArray("mensaje");
                mArray = new ArrayList<>();
                // An empty "mensaje" array gives an empty list. Android's getString converts
                // numeric values to text and throws when a key is absent, so one incomplete record
                // fails the whole call.
                for (int i = 0; i < empArray.length(); i++) {
                    // Argument order mirrors the constructor, with cp before localidad. Reordering
                    // the keys here would silently swap fields, since all the values are strings.
                    mArray.add(new ModeloEmpresa(empArray.getJSONObject(i).getString("id"),
                            empArray.getJSONObject(i).getString("nombre"),
                            empArray.getJSONObject(i).getString("gerente"),
                            empArray.getJSONObject(i).getString("email"),
                            empArray.getJSONObject(i).getString("telefono"),
                            empArray.getJSONObject(i).getString("direccion"),
                            empArray.getJSONObject(i).getString("cp"),
                            empArray.getJSONObject(i).getString("localidad"),
                            empArray.getJSONObject(i).getString("latitud"),
                            empArray.getJSONObject(i).getString("longitud"),
                            empArray.getJSONObject(i).getString("descripcion"),
                            empArray.getJSONObject(i).getString("logo"),
                            empArray.getJSONObject(i).getString("categoria"),
                            empArray.getJSONObject(i).getString("dia_maximo_reserva"),
                            empArray.getJSONObject(i).getString("limite_reserva"),
                            empArray.getJSONObject(i).getString("categoria_e"),
                            empArray.getJSONObject(i).getString("descripcion_e"),
                            empArray.getJSONObject(i).getString("color"),
                            empArray.getJSONObject(i).getString("textura")
                    ));
                }
            }

            return mArray;
        }

        /**
         * Same as toArrayListEmpresa, except that every record must also carry "favorito", which
         * is passed to the 20-argument constructor.
         */
        public ArrayList<ModeloEmpresa> toArrayListEmpresaConFavorito() throws JSONException {
            ArrayList<ModeloEmpresa> mArray;
            if (this.json == null) {
                mArray = null;
            }else {

                JSONArray empArray = (new JSONObject(this.json)).getJSONArray("mensaje");

                mArray = new ArrayList<>();

                for (int i = 0; i < empArray.length(); i++) {

                    // favorito is fetched right after categoria, matching its slot in the
                    // 20-argument constructor.
                    mArray.add(new ModeloEmpresa(empArray.getJSONObject(i).getString("id"),
                            empArray.getJSONObject(i).getString("nombre"),
                            empArray.getJSONObject(i).getString("gerente"),
                            empArray.getJSONObject(i).getString("email"),
                            empArray.getJSONObject(i).getString("telefono"),
                            empArray.getJSONObject(i).getString("direccion"),
                            empArray.getJSONObject(i).getString("cp"),
                            empArray.getJSONObject(i).getString("localidad"),
                            empArray.getJSONObject(i).getString("latitud"),
                            empArray.getJSONObject(i).getString("longitud"),
                            empArray.getJSONObject(i).getString("descripcion"),
                            empArray.getJSONObject(i).getString("logo"),
                            empArray.getJSONObject(i).getString("categoria"),
                            empArray.getJSONObject(i).getString("favorito"),
                            empArray.getJSONObject(i).getString("dia_maximo_reserva"),
                            empArray.getJSONObject(i).getString("limite_reserva"),
                            empArray.getJSONObject(i).getString("categoria_e"),
                            empArray.getJSONObject(i).getString("descripcion_e"),
                            empArray.getJSONObject(i).getString("color"),
                            empArray.getJSONObject(i).getString("textura")));
                }
            }
            return mArray;
        }

        /**
         * Each record needs all seven keys, including the "_e" variants of name and description.
         */
        public ArrayList<ModeloServicio> toArrayListServicio() throws JSONException {
            ArrayList<ModeloServicio> mArray;
            if (json == null) {
                mArray = null;
            }else {
                JSONArray servArray = (new JSONObject(this.json)).getJSONArray("mensaje");
                mArray = new ArrayList<>();
                for (int i = 0; i < servArray.length(); i++) {
                    mArray.add(new ModeloServicio(servArray.getJSONObject(i).getString("id"),
                            servArray.getJSONObject(i).getString("nombre"),
                            servArray.getJSONObject(i).getString("descripcion"),
                            servArray.getJSONObject(i).getString("duracion"),
                            servArray.getJSONObject(i).getString("precio"),
                            servArray.getJSONObject(i).getString("nombre_e"),
                            servArray.getJSONObject(i).getString("descripcion_e")
                    ));
                }
            }
            return mArray;
        }

        /**
         * Only id and nombre are read; any other keys in a record are ignored.
         */
        public ArrayList<ModeloTrabajador> toArrayListTrabajador() throws JSONException {
            ArrayList<ModeloTrabajador> mArray;
            if (json == null) {
                mArray = null;
            } else {
                JSONArray trabArray = (new JSONObject(this.json)).getJSONArray("mensaje");
                mArray = new ArrayList<>();
                for (int i = 0; i < trabArray.length(); i++) {
                    mArray.add(new ModeloTrabajador(trabArray.getJSONObject(i).getString("id"),
                            trabArray.getJSONObject(i).getString("nombre")
                    ));
                }
            }
            return mArray;
        }

        /**
         * Creates one ModeloHorario per record, holding just its "hora" value.
         */
        public ArrayList<ModeloHorario> toArrayListHorario() throws JSONException {
            ArrayList<ModeloHorario> mArray;
            if (json == null) {
                mArray = null;
            } else {
                JSONArray horArray = (new JSONObject(this.json)).getJSONArray("mensaje");
                mArray = new ArrayList<>();
                for (int i = 0; i < horArray.length(); i++) {
                    // For {"mensaje":[{"hora":"10:00"},{"hora":"10:30"}]} the loop runs twice and
                    // yields two slots in that order.
                    mArray.add(new ModeloHorario(horArray.getJSONObject(i).getString("hora")));
                }
            }
            return mArray;
        }

        /**
         * The record's "nombre" becomes the trabajador field, and "dia_maximo_reserva" becomes
         * limite_dia.
         */
        public ArrayList<ModeloCitas> toArrayListCitas() throws JSONException {
            ArrayList<ModeloCitas> mArray;
            if (json == null) {
                mArray = null;
            } else {
                JSONArray citasArray = (new JSONObject(this.json)).getJSONArray("mensaje");
                mArray = new ArrayList<>();
                for (int i = 0; i < citasArray.length(); i++) {
                    // Arguments follow the ModeloCitas constructor order: id, franja, dia,
                    // servicio, empresa, worker name, logo, day limit, servicio_e, estado.
                    mArray.add(new ModeloCitas(citasArray.getJSONObject(i).getString("id"),
                            citasArray.getJSONObject(i).getString("franja"),
                            citasArray.getJSONObject(i).getString("dia"),
                            citasArray.getJSONObject(i).getString("servicio"),
                            citasArray.getJSONObject(i).getString("empresa"),
                            citasArray.getJSONObject(i).getString("nombre"),
                            citasArray.getJSONObject(i).getString("logo"),
                            citasArray.getJSONObject(i).getString("dia_maximo_reserva"),
                            citasArray.getJSONObject(i).getString("servicio_e"),
                            citasArray.getJSONObject(i).getString("estado")
                    ));
                }
            }
            return mArray;
        }
    }

    /**
     * Returns a fresh decoder on each call; no state is kept on the JSONUtils instance.
     */
    public DecodeJSON decodeJSON ( String cadenaJSON ) {
        return new DecodeJSON(cadenaJSON);
    }

}
