package com.quaravik.zittapp.models;

/**
 * Servicio de una empresa tal como lo envía el servidor; la duración llega en bloques de 15
 * minutos y el precio como texto ("0" si es gratis).
 */
public class ModeloServicio {

    // Datos de un servicio.

    private String id;
    private String nombre;
    private String descripcion;
    /**
     * Count of 15-minute blocks, as text; "2" stands for the 30min the list shows.
     */
    private String duracion;
    /**
     * Price as text; "0" marks a free service, whose price box the list hides.
     */
    private String precio;
    private String nombre_e;
    private String descripcion_e;

    /**
     * All values are stored as given; nothing is checked or converted here, so any may be null.
     */
    public ModeloServicio(String id, String nombre, String descripcion, String duracion,
                          String precio, String nombre_e, String descripcion_e) {
        this.id = id;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.duracion = duracion;
        this.precio = precio;
        this.nombre_e = nombre_e;
        this.descripcion_e = descripcion_e;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getDuracion() {
        return duracion;
    }

    public String getPrecio() {
        return precio;
    }

    public String getNombreE() {
        return nombre_e;
    }

    public String getDescripcionE() {
        return descripcion_e;
    }
}
