/*
 * Models one stock line held at a site or warehouse, and merges raw lines into a consolidated
 * list. consolidate walks its input once. It normalises each line by whether it has a serial
 * number and whether its correlativo flag is "S". It then finds an already-kept match with the two
 * static search helpers, and either keeps the line or adds its quantity to the match. A second
 * pass rescales the quantities and start marks of correlative lines, and the getters read a null
 * quantity, mark, unit type or return flag as 0.0, "" or false.
 */
package com.jalvevan.fieldservice.business;

import android.util.Log;

import com.jalvevan.fieldservice.persistent.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Inventory {

    private Double cantidad;
    private String codigo;
    /**
     * Raw flag text: only the exact, case-sensitive value "S" makes isCorrelativo true, while
     * getCorrelativo returns the text unchanged.
     */
    private String correlativo;
    private String descripcion;
    private String tipoUnidad;
    private String serialNumber;
    private String categoria;
    private String subCategoria;
    /**
     * Null marks read as 0.0 through the getters; for correlative lines consolidate derives
     * marcaInicio from marcaFin and the quantity.
     */
    private Double marcaFin;
    private Double marcaInicio;
    private String idSitio;
    private String idBodega;

    /**
     * Boxed so it can be unset, and getDevolucion reads null as false; only consolidate writes it,
     * through the private setter, and always to false.
     */
    private Boolean devolucion;

    public Double getCantidad() {
        return (this.cantidad == null) ? 0.0 : this.cantidad;
    }

    public void setCantidad(Double cantidad) {
        this.cantidad = cantidad;
    }

    public String getCodigo() {
        return this.codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public boolean isCorrelativo() {
        return this.correlativo != null && this.correlativo.equals("S");
    }

    public void setCorrelativo(String correlativo) {
        this.correlativo = correlativo;
    }

    public String getDescripcion() {
        return this.descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getSubCategoria() {
        return this.subCategoria;
    }

    public void setSubCategoria(String subCategoria) {
        this.subCategoria = subCategoria;
    }

    public String getTipoUnidad() {
        return (this.tipoUnidad == null) ? "" : this.tipoUnidad;
    }

    public void setTipoUnidad(String tipoUnidad) {
        this.tipoUnidad = tipoUnidad;
    }

    private void setDevolucion(boolean devolucion) {
        this.devolucion = devolucion;
    }

    public Double getMarcaFin() {
        return (this.marcaFin == null) ? 0 : this.marcaFin;
    }

    public void setMarcaFin(Double marcaFin) {
        this.marcaFin = marcaFin;
    }

    public Double getMarcaInicio() {
        return (this.marcaInicio == null) ? 0 : this.marcaInicio;
    }

    public void setMarcaInicio(Double marcaInicio) {
        this.marcaInicio = marcaInicio;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean getDevolucion() {
        return this.devolucion != null && this.devolucion;
    }

    /* Devuelve un objeto desde la array especificada por el código especificado*/
    public static Inventory getInventoryFromArray(List<Inventory> lista, String code) {
        // Linear scan that returns the first line whose code equals code, or null if none does;
        // every listed line needs a non-null code, since equals is called on it.
        for (int i = 0; i < lista.size(); i++)
            if (lista.get(i).getCodigo().equals(code))
                return lista.get(i);
        return null;

    }

    /* Devuelve un objeto desde la array especificada por el código y el serial especificados*/
    public static Inventory getInventorySerialFromArray(List<Inventory> lista, String code, String serialNumber) {
        // Needs an equal serial as well as the code, so lines without a serial never match and a
        // null serialNumber finds nothing.
        for (int i = 0; i < lista.size(); i++)
            if (lista.get(i).getCodigo().equals(code) && lista.get(i).getSerialNumber() != null && lista.get(i).getSerialNumber().equals(serialNumber))
                return lista.get(i);
        return null;

    }

    /**
     * Consolidates a list of Inventory records.
     */
    public static List<Inventory> consolidate(List<Inventory> notConsolidado) {

        Log.v(Inventory.class.getName(), "start C Inv");
        Inventory existing = null;

        // A null input yields an immutable empty list, so callers must not add to the result in
        // that case.
        if (notConsolidado == null)
            return Collections.emptyList();
        List<Inventory> consolidado = new ArrayList<>();
        for (int i = 0; i < notConsolidado.size(); i++) {
            Log.v(Inventory.class.getName(), notConsolidado.get(i).toString());
            int trackAssetInventory = 0;

            notConsolidado.get(i).setDevolucion(false);
            // A non-empty serial marks the line as individually tracked; an empty string counts as
            // no serial.
            if (notConsolidado.get(i).getSerialNumber() != null && !(notConsolidado.get(i).getSerialNumber().isEmpty()))
                trackAssetInventory = 1;

            if (trackAssetInventory == 1) {
                if (notConsolidado.get(i).isCorrelativo()) {
                    // Uses the original marks so the direction of the range is kept: with inicio
                    // 600, fin 500 and cantidad 100, valor is round(30.48) = 30 and marcaInicio
                    // becomes 530; with inicio 400 it becomes 470.
                    boolean positiveIndicator = (notConsolidado.get(i).getMarcaInicio() > notConsolidado.get(i).getMarcaFin());
                    if (notConsolidado.get(i).getCantidad() > 0) {

                        Double valor = (double) Math.round(notConsolidado.get(i).getCantidad() * 0.3048);
                        if (positiveIndicator)
                            notConsolidado.get(i).setMarcaInicio(new Double(notConsolidado.get(i).getMarcaFin() + (valor)));
                        else
                            notConsolidado.get(i).setMarcaInicio(new Double(notConsolidado.get(i).getMarcaFin() - (valor)));
                    }

                } else {
                    // A serialised non-correlative line stands for one unit: a positive quantity
                    // becomes 1.0, a negative one becomes -1.0, and zero stays zero.
                    if (notConsolidado.get(i).getCantidad() > 0)
                        notConsolidado.get(i).setCantidad(new Double(1.0));
                    else if (notConsolidado.get(i).getCantidad() < 0)
                        notConsolidado.get(i).setCantidad(new Double(-1.0));
                }
            }

            // Serialised lines match on code plus serial and plain lines on code alone; a
            // correlative line without a serial is left out of the result by the continue.
            if (trackAssetInventory == 1)
                existing = getInventorySerialFromArray(consolidado, notConsolidado.get(i).getCodigo(), notConsolidado.get(i).getSerialNumber());
            else if (!notConsolidado.get(i).isCorrelativo())
                existing = getInventoryFromArray(consolidado, notConsolidado.get(i).getCodigo());
            else
                continue;

            // Unmatched lines are kept as the caller's own objects, so later merges change them in
            // place, and the first line seen for a key sets its flag and marks.
            if (existing == null) {
                notConsolidado.get(i).setDevolucion(false);
                consolidado.add(notConsolidado.get(i));
            } else {
                // For a correlative match only negative quantities are added: 50 followed by -20
                // leaves 30, and a later +10 is ignored. Other matches simply sum.
                if (existing.isCorrelativo()) {

                    if (notConsolidado.get(i).getCantidad() < 0) {
                        existing.setCantidad(existing.getCantidad() + notConsolidado.get(i).getCantidad()); // Only changes quantity
                    }
                } else {
                    existing.setCantidad(existing.getCantidad() + notConsolidado.get(i).getCantidad());
                }
            }
        }
        Log.v(DataSource.class.getName(), "stop C Inv");

        // Runs after merging, so the scaling works on totals. A correlative total of 100 becomes
        // 30.0, and marcaInicio is reset to marcaFin plus or minus 30, depending on the current
        // order of the two marks. This replaces any value the first loop set.
        for (int i = 0; i < consolidado.size(); i++) {
            Inventory inv = consolidado.get(i);
            if (inv.isCorrelativo()) {
                Double value = (double) Math.round((inv.getCantidad() * 0.3048d));

                inv.setCantidad(value);
                boolean positiveIndicator = ((inv.getMarcaInicio() - inv.getMarcaFin()) > 0);
                if (positiveIndicator)
                    inv.setMarcaInicio(new Double(inv.getMarcaFin() + (value)));
                else
                    inv.setMarcaInicio(new Double(inv.getMarcaFin() - (value)));
            }
        }
        /************************Finish contolling correlative assets*****************************/
        return consolidado;
    }

    @Override
    public String toString() {
        return subCategoria + " - desc:" + descripcion + " - cant:" + utilities.formatDouble(0, getCantidad()) + " - inicio:" + utilities.formatDouble(0, getMarcaInicio()) + " - fin:" + utilities.formatDouble(0, getMarcaFin()) + " - serial:" + serialNumber + " - corr:" + correlativo + " - un:" + tipoUnidad + " - idBodega: " + getIdBodega() + " - idSitio: " + getIdSitio() + " - dev:" + devolucion;
    }

    public String getCorrelativo() {
        return this.correlativo;
    }

    public boolean hasSerial() {
        return this.serialNumber != null && !this.serialNumber.isEmpty();
    }

    public String getCategoria() {
        return this.categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }
    public String getIdSitio() {
        return idSitio;
    }

    public void setIdSitio(String idSitio) {
        this.idSitio = idSitio;
    }

    public String getIdBodega() {
        return idBodega;
    }

    public void setIdBodega(String idBodega) {
        this.idBodega = idBodega;
    }



}
