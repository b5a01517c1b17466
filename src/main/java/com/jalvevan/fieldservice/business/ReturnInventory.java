/*
 * Mutable bean for one returnable item: three string fields with plain getters and setters that
 * store values as given, with no checks.
 */
package com.jalvevan.fieldservice.business;

/**
 * Item the customer can return, as listed by inventory/getReturnItems.
 */
public class ReturnInventory {
    private String codigo;
    private String descripcion;
    private String serialNumber;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Accepts null or empty; nothing here requires a serial.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
