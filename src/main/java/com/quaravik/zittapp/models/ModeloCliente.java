/*
 * Holds one account's identity and session data, set once through the six-argument constructor and
 * read through getters. toArrayListUsuario fills id, name, email and password from the first
 * "user" entry, and token and expiry from the enclosing "mensaje" object.
 */
package com.quaravik.zittapp.models;

public class ModeloCliente {

    // Credenciales de una cuenta.

    private String id;
    private String nombre;
    private String email;
    private String token;
    private String expire;
    private String pass;

    /**
     * Leaves all fields null.
     */
    public ModeloCliente() {
    }

    public ModeloCliente(String idC, String nombreC, String emailC, String tokenC, String expireC, String passwordC) {
        this.id = idC;
        this.nombre = nombreC;
        this.email = emailC;
        this.token = tokenC;
        this.expire = expireC;
        this.pass = passwordC;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public String getExpire() {
        return expire;
    }

    public String getPass() {
        return pass;
    }
}
