/*
 * Models a material line, which is built empty, copied from another Material or taken from an
 * Inventory line, and merges raw lines into a consolidated list. consolidate matches each line
 * against those already kept, by code and serial for serialised lines and by code alone otherwise,
 * using the two static search helpers. Unmatched lines are kept; matched ones add their quantity
 * to the kept line and raise its end mark. generateId fills idelemento with a random base-36 text.
 */
package com.jalvevan.fieldservice.business;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

public class Material {

    private Double cantidad;
    private Long fecha;
    private String tecnico;
    private String categoria;
    private String codigo;
    private String descripcion;
    private String idelemento;
    private String tipoUnidad;
    private String serialNumber;
    private String correlativo;
    private  String idBodega;
    private  String idSitio;
	private String subCategoria;
    private Double marcaFin;
    private Double marcaInicio;
    private boolean devolucion;

    /**
     * Copies the line data and the correlativo flag, but not fecha, tecnico, idBodega or idSitio,
     * which stay null; the Double and String values are shared, which is harmless because both
     * types are immutable.
     */
    public Material(Material source) {
        cantidad = source.cantidad;
        categoria = source.categoria;
        codigo = source.codigo;
        descripcion = source.descripcion;
        idelemento = source.idelemento;
        subCategoria = source.subCategoria;
        tipoUnidad = source.tipoUnidad;
        devolucion = source.devolucion;
        marcaFin = source.marcaFin;
        marcaInicio = source.marcaInicio;
        serialNumber = source.serialNumber;
        setCorrelativo(source.getCorrelativo());
    }

    /**
     * Private, and read only by the copy constructor.
     */
    private String getCorrelativo() {
        return this.correlativo;
    }

    public Material() {
    }

    /**
     * Takes the descriptive fields plus warehouse and site from an Inventory line. Quantity, marks
     * and correlativo stay unset, so getCantidad reads 0.0, and tipoUnidad arrives as "" when the
     * source has none.
     */
    public Material(Inventory source) {
        this.categoria = source.getCategoria();
        this.codigo = source.getCodigo();
        this.descripcion = source.getDescripcion();
        this.subCategoria = source.getSubCategoria();
        this.tipoUnidad = source.getTipoUnidad();
        this.serialNumber = source.getSerialNumber();
        this.setIdBodega(source.getIdBodega());
        this.setIdSitio(source.getIdSitio());
    }

    public Double getCantidad() {
        return (this.cantidad == null) ? 0.0 : this.cantidad;
    }

    public void setCantidad(Double cantidad) {
        this.cantidad = cantidad;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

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

    public String getIdelemento() {
        return idelemento;
    }

    public void setIdelemento(String idelemento) {
        this.idelemento = idelemento;
    }

    public String getTipoUnidad() {
        return (this.tipoUnidad == null) ? "" : this.tipoUnidad;
    }

    public void setTipoUnidad(String tipoUnidad) {
        this.tipoUnidad = tipoUnidad;
    }

    public void setDevolucion(boolean devolucion) {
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

    public boolean isDevolucion() {
        return this.devolucion;
    }

    /* Devuelve un objeto desde la array especificada por el código especificado*/
    public static Material getInventory(ArrayList<Material> lista, String code) {
        // Returns the first line whose code equals code, or null; every listed line must have a
        // non-null code.
        for (int i = 0; i < lista.size(); i++)
            if (lista.get(i).getCodigo().equals(code))
                return lista.get(i);
        return null;

    }

    /* Devuelve un objeto desde la array especificada por el código y el serial especificados*/
    public static Material getInventorySerial(ArrayList<Material> lista, String code, String serialNumber) {
        // Needs an equal serial as well as the code, so kept lines without a serial never match
        // here.
        for (int i = 0; i < lista.size(); i++)
            if (lista.get(i).getCodigo().equals(code) && lista.get(i).getSerialNumber() != null && lista.get(i).getSerialNumber().equals(serialNumber))
                return lista.get(i);
        return null;

    }

    /**
     * Consolidates a list of Material records.
     */
    public static ArrayList<Material> consolidate(ArrayList<Material> notConsolidado) {

        Material existing = null;

        // Unlike Inventory.consolidate, this has no null check and no clamping or rescaling, and
        // correlative lines merge by code like any other line.
        ArrayList<Material> consolidado = new ArrayList<>();
        for (int i = 0; i < notConsolidado.size(); i++) {

            int trackAssetInventory = 0;

            notConsolidado.get(i).setDevolucion(false);
            if (notConsolidado.get(i).getSerialNumber() != null && !(notConsolidado.get(i).getSerialNumber().isEmpty()))
                trackAssetInventory = 1;
            // A non-empty serial selects per-serial matching; otherwise the line merges with the
            // first kept line of equal code, whether or not that line has a serial.
            if (trackAssetInventory == 1)
                existing = getInventorySerial(consolidado, notConsolidado.get(i).getCodigo(), notConsolidado.get(i).getSerialNumber());
            else
                existing = getInventory(consolidado, notConsolidado.get(i).getCodigo());

            if (existing == null) {
                // A newly kept serialised line counts as one unit, whatever its incoming quantity.
                if (notConsolidado.get(i).getSerialNumber() != null && !notConsolidado.get(i).getSerialNumber().isEmpty()) {
                    notConsolidado.get(i).setCantidad(1.0);
                }
                notConsolidado.get(i).setDevolucion(false);
                // The caller's own object is stored, so later merges change it in place.
                consolidado.add(notConsolidado.get(i));
            } else {
                // Keeps the larger end mark: kept lines with fin 10 and quantity 3, merged with
                // fin 15 and quantity 2, give one line with fin 15 and quantity 5.
                if (existing.getMarcaFin() < notConsolidado.get(i).getMarcaFin()) {
                    existing.setMarcaFin(notConsolidado.get(i).getMarcaFin());
                }
                // The incoming line's quantity is added to the matched line's.
                existing.setCantidad(existing.getCantidad() + notConsolidado.get(i).getCantidad());
            }
        }
        return consolidado;
    }

    @Override
    public String toString() {
        return "Cat:" + categoria + " - Cod:" + codigo + " - Desc:" + descripcion + " - Cant:" + utilities.formatDouble(0, getCantidad()) + " - Inicio:" + utilities.formatDouble(0, getMarcaInicio()) + " - Fin:" + utilities.formatDouble(0, getMarcaFin()) + " - un:" + tipoUnidad + " - serial:" + serialNumber;
    }

    public boolean hasSerial() {
        return this.serialNumber != null && !this.serialNumber.isEmpty();
    }

    public String getSubCategoria() {
        return this.subCategoria;
    }

    public void setSubCategoria(String subCategoria) {
        this.subCategoria = subCategoria;
    }

    public void generateId() {
        // Reads the first eight bytes of the UUID's text as a big-endian long and prints it in
        // base 36, so the id can start with a minus sign.
        setIdelemento(Long.toString(ByteBuffer.wrap(UUID.randomUUID().toString().getBytes()).getLong(), 36));
    }

    public void setCorrelativo(String correlativo) {
        this.correlativo = correlativo;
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
