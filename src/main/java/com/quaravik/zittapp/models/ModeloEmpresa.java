/*
 * Holds one business's profile, location, booking limits and display styling as strings, assigned
 * only in the constructors and read through getters. JSONUtils decodes two response shapes, so
 * there are two constructors: the 19-argument one for listings without a favourite flag, which
 * leaves favorito null, and the 20-argument one that also takes favorito. Both take cp before
 * localidad, the order in which the decoder passes them.
 */
package com.quaravik.zittapp.models;

public class ModeloEmpresa {

    // Datos de una empresa.

    private String id;
    private String nombre;
    private String gerente;
    private String email;
    private String telefono;
    private String direccion;
    private String localidad;
    private String cp;
    private String latitud;
    private String longitud;
    private String descripcion;
    private String logo;
    private String categoria;
    /**
     * Filled from the JSON key "dia_maximo_reserva".
     */
    private String limite_dia;
    /**
     * Filled from the JSON key "limite_reserva".
     */
    private String limite_hora;
    private String categoria_e;
    private String descripcion_e;
    private String color;
    private String textura;
    /**
     * Stays null for objects built by the 19-argument constructor, so getFavorito can return null.
     */
    private String favorito;

    /**
     * Leaves all fields null, favorito included.
     */
    public ModeloEmpresa() {
    }

    /**
     * Argument order differs from field order: cp comes before localidad, and limite_dia before
     * limite_hora. Every parameter is a String, so swapping two arguments at a call site still
     * compiles and silently stores values in the wrong fields.
     */
    public ModeloEmpresa(String id, String nombre, String gerente, String email, String telefono,
                         String direccion, String cp, String localidad, String latitud, String longitud,
                         String descripcion, String logo, String categoria, String limite_dia,
                         String limite_hora, String categoria_e, String descripcion_e, String color,
                         String textura) {
        this.id = id;
        this.nombre = nombre;
        this.gerente = gerente;
        this.email = email;
        this.telefono = telefono;
        this.direccion = direccion;
        this.localidad = localidad;
        this.cp = cp;
        this.latitud = latitud;
        this.longitud = longitud;
        this.descripcion = descripcion;
        this.logo = logo;
        this.categoria = categoria;
        this.limite_dia = limite_dia;
        this.limite_hora = limite_hora;
        this.categoria_e = categoria_e;
        this.descripcion_e = descripcion_e;
        this.color = color;
        this.textura = textura;
    }

    /**
     * Same as the constructor above but with favorito inserted between categoria and limite_dia. A
     * caller moving from one overload to the other must shift every argument after categoria by
     * one position.
     */
    public ModeloEmpresa(String id, String nombre, String gerente, String email, String telefono,
                         String direccion, String cp, String localidad, String latitud, String longitud,
                         String descripcion, String logo, String categoria, String favorito,
                         String limite_dia, String limite_hora, String categoria_e, String descripcion_e,
                         String color, String textura) {
        this.id = id;
        this.nombre = nombre;
        this.gerente = gerente;
        this.email = email;
        this.telefono = telefono;
        this.direccion = direccion;
        this.localidad = localidad;
        this.cp = cp;
        this.latitud = latitud;
        this.longitud = longitud;
        this.descripcion = descripcion;
        this.logo = logo;
        this.categoria = categoria;
        this.favorito = favorito;
        this.limite_hora = limite_hora;
        this.limite_dia = limite_dia;
        this.categoria_e = categoria_e;
        this.descripcion_e = descripcion_e;
        this.color = color;
        this.textura = textura;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getGerente() {
        return gerente;
    }

    public String getEmail() {
        return email;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getCp() {
        return cp;
    }

    public String getLocalidad() {
        return localidad;
    }

    /**
     * Latitude and longitude are kept as text, so they must be parsed before any arithmetic.
     */
    public String getLatitud() {
        return latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getCategoria() {
        return categoria;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * Returns null unless the 20-argument constructor was used.
     */
    public String getFavorito() {
        return favorito;
    }

    public String getLimiteHora() {
        return limite_hora;
    }

    public String getLimiteDia() {
        return limite_dia;
    }

    public String getCategoriaE() {
        return categoria_e;
    }

    public String getDescripcionE() {
        return descripcion_e;
    }

    public String getColor() {
        return color;
    }

    public String getTextura() {
        return textura;
    }
}
