/*
 * Holds one appointment as plain strings, set once through the constructor and only read
 * afterwards, since there are no setters. JSONUtils.DecodeJSON.toArrayListCitas builds one per
 * element of the response's "mensaje" array.
 */
package com.quaravik.zittapp.models;

public class ModeloCitas {

    // Datos de una cita.

    private String id;
    private String franja;
    private String dia;
    private String servicio;
    private String empresa;
    /**
     * Filled from each appointment's JSON key "nombre", not from a key named trabajador.
     */
    private String trabajador;
    private String logo;
    /**
     * Taken from the JSON key "dia_maximo_reserva" when decoded by toArrayListCitas.
     */
    private String limite_dia;
    private String servicio_e;
    private String estado;

    /**
     * Leaves every field null, so each getter then returns null.
     */
    public ModeloCitas() {    }

    public ModeloCitas(String id, String franja, String dia, String servicio,
                       String empresa, String trabajador, String logo,
                       String limite_dia, String servicio_e, String estado) {
        this.id = id;
        this.franja = franja;
        this.dia = dia;
        this.servicio = servicio;
        this.empresa = empresa;
        this.trabajador = trabajador;
        this.logo = logo;
        this.limite_dia = limite_dia;
        this.servicio_e = servicio_e;
        this.estado = estado;
    }

    public String getId() {
        return id;
    }

    public String getFranja() {
        return franja;
    }

    public String getDia() {
        return dia;
    }

    public String getServicio() {
        return servicio;
    }

    public String getEmpresa() {
        return empresa;
    }

    public String getTrabajador() {
        return trabajador;
    }

    public String getLogo() {
        return logo;
    }

    public String getLimite_dia() {
        return limite_dia;
    }

    public String getServicioE() {
        return servicio_e;
    }

    public String getEstado() {
        return estado;
    }
}
