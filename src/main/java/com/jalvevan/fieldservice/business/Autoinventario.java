/*
 * Mutable bean that ties one codigoMaterial and descripcionMaterial to two count-and-serial
 * groups: cantidadReportada with numeroSerieReportados, and cantidadRegistrada with
 * numeroSerieRegistrados. It also carries a tecnico and a fecha. Every member is a plain getter or
 * setter with no validation, so nothing keeps a count equal to the length of its serial array.
 */
package com.jalvevan.fieldservice.business;

public class Autoinventario {

    /**
     * Primitive long, so it reads as 0 rather than null until it is set.
     */
    private long autoInventarioID;
    private String codigoMaterial;
    private String descripcionMaterial;
    private int cantidadReportada;
    /**
     * The setter stores the caller's array and the getter returns that same array, so an element
     * changed through either reference shows up in this object.
     */
    private String[] numeroSerieReportados;
    private int cantidadRegistrada;
    private String[] numeroSerieRegistrados;
    private String tecnico;
    /**
     * Primitive long with no unit or base fixed here, so writers and readers must agree on one; an
     * unset value reads as 0.
     */
    private long fecha;

    public long getAutoInventarioID() {
        return autoInventarioID;
    }

    public void setAutoInventarioID(long autoInventarioID) {
        this.autoInventarioID = autoInventarioID;
    }

    public int getCantidadRegistrada() {
        return cantidadRegistrada;
    }

    public void setCantidadRegistrada(int cantidadRegistrada) {
        this.cantidadRegistrada = cantidadRegistrada;
    }

    public int getCantidadReportada() {
        return cantidadReportada;
    }

    public void setCantidadReportada(int cantidadReportada) {
        this.cantidadReportada = cantidadReportada;
    }

    public String getCodigoMaterial() {
        return codigoMaterial;
    }

    public void setCodigoMaterial(String codigoMaterial) {
        this.codigoMaterial = codigoMaterial;
    }

    public String getDescripcionMaterial() {
        return descripcionMaterial;
    }

    public void setDescripcionMaterial(String descripcionMaterial) {
        this.descripcionMaterial = descripcionMaterial;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public String[] getNumeroSerieRegistrados() {
        return numeroSerieRegistrados;
    }

    public void setNumeroSerieRegistrados(String[] numeroSerieRegistrados) {
        this.numeroSerieRegistrados = numeroSerieRegistrados;
    }

    public String[] getNumeroSerieReportados() {
        return numeroSerieReportados;
    }

    public void setNumeroSerieReportados(String[] numeroSerieReportados) {
        this.numeroSerieReportados = numeroSerieReportados;
    }

    public String getTecnico() {
        return tecnico;
    }

    public void setTecnico(String tecnico) {
        this.tecnico = tecnico;
    }
}
