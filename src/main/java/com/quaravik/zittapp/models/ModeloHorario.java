package com.quaravik.zittapp.models;

/**
 * Wraps one selectable time slot string exactly as the server sent it.
 */
public class ModeloHorario {

    // Horas para selección de hora para cita.

    private String hora;

    public ModeloHorario() {    }

    public ModeloHorario(String hora) {
        this.hora = hora;
    }

    public String getHora() {
        return hora;
    }
}
