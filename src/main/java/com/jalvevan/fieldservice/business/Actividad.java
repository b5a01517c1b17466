package com.jalvevan.fieldservice.business;

/**
 * Activity of a work order; closing the order marks each one "Finalizado".
 */
public class Actividad {
    private String estado;

    /**
     * No getter: estado is written here and only serialization reads it.
     */
    public void setEstado(String estado) {
        this.estado = estado;
    }
}
