package com.quaravik.zittapp.models;

/**
 * Trabajador que realiza un servicio.
 */
public class ModeloTrabajador {

    // Datos de un trabajador.

    private String id;
    private String nombre;

    /**
     * Both values are stored as given, with no checks; either may be null.
     */
    public ModeloTrabajador(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }
}
