package com.jalvevan.fieldservice.business;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Task or note of a work order. A task without an id is new; generateId gives it one.
 */
public class Task {
    private String taskId;
    private String descripcion;
    /**
     * Boxed, so it can be unset; getCompletado reads null as false.
     */
    private Boolean completado;
    private Long fecha;
    private String tecnico;

    public String getTaskId() {
        return taskId;
    }

    public boolean isIdSet() {
        // An empty id counts as unset, the same as null.
        return taskId != null && !taskId.isEmpty();
    }

    /**
     * Same rule as Material.generateId: the first 8 bytes of a random UUID's text, read as a long
     * and written in base 36.
     */
    public void generateId() {
        // A UUID's text starts with 8 hex digits. Their ASCII bytes are all below 0x80, so the
        // long is never negative, and the id carries only 32 random bits.
        taskId = Long.toString(ByteBuffer.wrap(UUID.randomUUID().toString().getBytes()).getLong(), 36);
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * An unset value reads as false.
     */
    public boolean getCompletado() {
        return completado != null && completado;
    }

    public void setCompletado(Boolean completado) {
        this.completado = completado;
    }

    public Long getFecha() {
        return fecha;
    }

    public void setFecha(Long fecha) {
        this.fecha = fecha;
    }

    public String getTecnico() {
        return tecnico;
    }

    public void setTecnico(String tecnico) {
        this.tecnico = tecnico;
    }
}
