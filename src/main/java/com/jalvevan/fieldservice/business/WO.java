/*
 * Holds one work order as a plain data object: mostly string fields, plus child lists of
 * materials, charges, service lines, provisioning entries, files, activities and tasks.
 * getUpdateWO builds the instance to store by loading a matching record through DataSource, or
 * starting a blank one, and overlaying identity, status and assignment values from the incoming
 * copy. The copy* methods each move one group of fields from another instance, so callers can
 * merge the parts a technician edited locally into a fresher copy. Status and validation
 * predicates compare estado, tipoOrden, tipoObjeto and despacho against fixed strings, or check
 * the length and format of field values. Several getters return an empty string for null, and
 * every list getter creates and stores an empty list on first access, so callers can read and
 * append without null checks.
 */
package com.jalvevan.fieldservice.business;

import android.content.Context;
import android.location.Location;

import com.jalvevan.fieldservice.Constants;
import com.jalvevan.fieldservice.ValidationUtils;
import com.jalvevan.fieldservice.persistent.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Most accessors are plain; the ones with extra behaviour are the null-to-empty getters (contact
 * names, tipoObjeto, estado, numeroOrden, tipoOrden, tipoServicio, detalleTrabajoRealizado,
 * fechaPedido) and the lazily created list getters.
 */
public class WO {

    private String ApellidoContacto;
    private String usrDomain;
    private String objectId;
    private String numeroOrden;
    private String tipoOrden;
    private String numeroContrato;
    private String detalleDireccion;
    private String placa;
    private String poste;
    private String banderaCable;
    private String banderaInternet;
    private String numeroTap;
    private String nombreProvincia;
    private String nombreCanton;
    private String nombreDistrito;
    private String nombreBarrio;
    private String latitud;
    private String longitud;
    private String altitud;
    private String nombreUsuarioCrea;
    private String prioridad;
    private String tecnicoAsignado;
    private String vendedor;
    private String sucursal;
    private String despacho;
    private String contratoLigado;
    private String descripcion;
    private String numeroAveria;
    private String numeroAveriaTicketManager;
    private String tipoAveria;
    private String area;
    private String subArea;
    private String resumenAveria;
    private String numeroActivo;
    private String numeroSerieMacAddress;
    private String telefonoInstalacion;
    private String tipoServicio;
    private String tipoProductoRelacionado;
    private String detalleTrabajoRealizado;
    private String nombreUsuarioFinaliza;
    private String powerLevelDownstreamReferencia;
    private String powerLevelUpstreamReferencia;
    private String signalToNoiceDownstreamReferencia;
    private String powerLevelDownstreamActual;
    private String powerLevelUpstreamActual;
    private String signalToNoiceDownstreamActual;
    private String cmts;
    private String serialNumberMacAddress;
    private String interfaceDownstream;
    private String interfaceUpstreamDescription;
    private String virtualChannelMap;
    private String canal3Tap;
    private String canal60Tap;
    private String canal117Tap;
    private String canalN;
    private String fechaPedido;
    private String fechaPedidoFin;
    private String conclusion;
    private String solucionAveria;
    private String canal3CPE;
    private String canal60CPE;
    private String canal117CPE;
    /**
     * Material list, exposed as getMateriales/setMateriales; null until first read or set.
     */
    private ArrayList<Material> elemento;
    private ArrayList<CargoAveria> cargoAveria;
    private String tipoObjeto;
    private String estado;
    /**
     * Service lines of the order; isFinalized, getService, getServiceIndex and getDomicilioNuevo
     * all scan this list.
     */
    private ArrayList<Service> detalleLineaWorkOrder;
    /**
     * Field name matches its element type; inside this class the bare name Provisioning in
     * expressions resolves to this field.
     */
    private ArrayList<Provisioning> Provisioning;
    private String motivo;
    /**
     * Boxed so an unsaved order can hold no id; getInternalId unboxes it to a primitive long.
     */
    private Long internalId;
    private String nombreCliente;
    private String fechaApertura;
    private String fechaCreacion;
    private String nombreContacto;
    private String identificacionCliente;
    private String descripcionTrabajo;
    private String telefonoCelular;
    private String outOfBandStatusFrecuencia;
    private String outOfBandStatusSNR;
    private String stbUsFreq;
    private String stbUsPowerLevel;
    private String errorCodeCPE;
    private String externalIdAccount;
    private String telefonoOficina;
    private String cajaEmpalme;
    private ArrayList<Archivo> archivos;
    private String smartCardTucan;
    private String powerLevelFrequency1;
    private String powerLevelFrequency2;
    private String powerLevelFrequency3;
    private String signalQualityFrequency1;
    private String signalQualityFrequency2;
    private String signalQualityFrequency3;
    private String macAddressMTA;
    private String numeroMedidor;
    private String numeroTelefono;
    private String puerto;
    private String emailCliente;
    private String frecuencia1;
    private String frecuencia2;
    private String frecuencia3;
    private String codigoActivacion;
    private ArrayList<Actividad> actividad;
    /**
     * Tri-state in storage, but getNeedUpdate reports null as false.
     */
    private Boolean needUpdate;
    private IVRTask ivrTask;
    private List<Task> tasks;
    /**
     * Set to "Y" by setPositionValues and carried along by copyAddressData and copyPosition.
     */
    private String flagActualizarDireccion;

    /**
     * Returns the object to persist for an incoming order: the stored record when DataSource finds
     * one, otherwise a new blank WO, with selected fields overwritten from newWO. Fields not
     * listed below keep whatever the stored record had, so local edits survive a refresh.
     */
    public static WO getUpdateWO(Context context, WO newWO){
        // search for instance in database.
        WO result = DataSource.getUpdateWO(context, newWO);
        // No stored match means the order is new on this device; every field except the ones set
        // below stays null.
        if (result == null){
            // create a new one.
            result = new WO();
        }

        // update unchangeable attributes.
        result.setObjectId(newWO.getObjectId());
        result.setFechaPedido(newWO.getFechaPedido());
        result.setEstado(newWO.getEstado());


        // update modifiable attributes
        result.setTecnicoAsignado(newWO.getTecnicoAsignado());
        result.setDespacho(newWO.getDespacho());
        // Stamps the order with the user name saved under "USERNAME" in the private "myPrefs"
        // preferences, or "" if none was saved, replacing the user stored on the record.
        result.setUsrDomain(context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("USERNAME", ""));

        return result;
    }

    /**
     * Unboxes the Long field, so it needs setInternalId to have been called with a non-null value
     * first.
     */
    public long getInternalId()
    {
        return internalId;
    }

    public void setInternalId(Long internalid)
    {
        this.internalId = internalid;
    }

    public String getIdentificacionCliente() {
        return identificacionCliente;
    }

    public void setIdentificacionCliente(String value) {
        this.identificacionCliente = value;
    }

    public String getTelefonoInstalacion() {
        return telefonoInstalacion;
    }

    public void setTelefonoInstalacion(String value) {
        this.telefonoInstalacion = value;
    }

    public String getTelefonoCelular() {
        return telefonoCelular;
    }

    public void setTelefonoCelular(String value) {
        this.telefonoCelular = value;
    }

    public String getTelefonoOficina() {
        return telefonoOficina;
    }

    public void setTelefonoOficina(String value) {
        this.telefonoOficina = value;
    }

    /**
     * Returns "" rather than null so callers can concatenate or compare without a null check; the
     * field itself may still hold null.
     */
    public String getNombreContacto() {
        return (nombreContacto == null)?"":nombreContacto;
    }

    public void setNombreContacto(String value) {
        this.nombreContacto = value;
    }

    public String getApellidoContacto() {
        return (ApellidoContacto == null)?"":ApellidoContacto;
    }

    public void setApellidoContacto(String value) {
        this.ApellidoContacto = value;
    }

    public String getTipoObjeto(){
        return (tipoObjeto == null)?"":tipoObjeto;
    }

    public void setTipoObjeto(String tipoObjeto){
        this.tipoObjeto = tipoObjeto;
    }

    /**
     * Null-safe read used by isInProcess, inTransit, isPending and toString; isAssigned and
     * isClosed read the raw field instead, which gives the same answer because the literal is on
     * the left of equals.
     */
    public String getEstado(){
        return (estado == null)?"":estado;
    }

    public void setEstado(String value){
        this.estado = value;
    }

    public String getMotivo(){
        return motivo;
    }

    public void setMotivo(String value){
        this.motivo = value;
    }

    public String getVendedor(){
        return vendedor;
    }

    public void setVendedor(String vendedor){
        this.vendedor = vendedor;
    }

    public String getSucursal(){
        return sucursal;
    }

    public void setSucursal(String sucursal){
        this.sucursal = sucursal;
    }

    public String getDespacho(){
        return despacho;
    }

    public void setDespacho(String despacho){
        this.despacho = despacho;
    }


    public String getObjectId(){
        return objectId;
    }

    public void setObjectId(String objectId){
        this.objectId = objectId;
    }

    public String getNumeroOrden(){
        return (numeroOrden == null)?"":numeroOrden;
    }

    public void setNumeroOrden(String numeroOrden){
        this.numeroOrden = numeroOrden;
    }

    public String getTipoOrden(){
        return (tipoOrden == null)?"":tipoOrden;
    }

    public void setTipoOrden(String tipoOrden){
        this.tipoOrden = tipoOrden;
    }

    public  String getNumeroContrato(){
        return numeroContrato;
    }

    public void setNumeroContrato(String numeroContrato){
        this.numeroContrato = numeroContrato;
    }

    public String getUsrDomain() {
        return usrDomain;
    }

    public void setUsrDomain(String usrDomain) {
        this.usrDomain = usrDomain;
    }

    public String getDetalleDireccion(){
        return detalleDireccion;
    }

    public void setDetalleDireccion(String detalleDireccion){
        this.detalleDireccion = detalleDireccion;
    }

    public String getPlaca(){
        return placa;
    }

    public void setPlaca(String placa){
        this.placa = placa;
    }

    public String getPoste(){
        return poste;
    }

    public void setPoste(String poste){
        this.poste = poste;
    }

    public String getBanderaCable(){
        return banderaCable;
    }

    public void setBanderaCable(String banderaCable) {
        this.banderaCable = banderaCable;
    }

    public String getBanderaInternet(){
        return banderaInternet;
    }

    public void setBanderaInternet(String banderaInternet) {
        this.banderaInternet = banderaInternet;
    }

    public String getNumeroTap(){
        return numeroTap;
    }

    public void setNumeroTap(String numeroTap){
        this.numeroTap = numeroTap;
    }

    public String getNombreProvincia(){
        return nombreProvincia;
    }

    public void setNombreProvincia(String nombreProvincia){
        this.nombreProvincia = nombreProvincia;
    }

    public String getNombreCanton(){
        return nombreCanton;
    }

    public void setNombreCanton(String nombreCanton){
        this.nombreCanton = nombreCanton;
    }

    public String getNombreDistrito(){
        return nombreDistrito;
    }

    public void setNombreDistrito(String nombreDistrito){
        this.nombreDistrito = nombreDistrito;
    }

    public String getNombreBarrio(){
        return nombreBarrio;
    }

    public void setNombreBarrio(String nombreBarrio){
        this.nombreBarrio = nombreBarrio;
    }

    public String getLatitud(){
        return latitud;
    }

    public void setLatitud(String latitud){
        this.latitud = latitud;
    }

    public String getLongitud(){
        return longitud;
    }

    public void setLongitud(String longitud){
        this.longitud = longitud;
    }

    public String getAltitud(){ return altitud; }

    public void setAltitud(String altitud){ this.altitud = altitud;}

    public String getNombreUsuarioCrea(){
        return nombreUsuarioCrea;
    }

    public void setNombreUsuarioCrea(String nombreUsuarioCrea){
        this.nombreUsuarioCrea = nombreUsuarioCrea;
    }

    public String getPrioridad(){
        return prioridad;
    }

    public void setPrioridad(String prioridad){
        this.prioridad = prioridad;
    }

    public String getTecnicoAsignado(){
        return tecnicoAsignado;
    }

    public void setTecnicoAsignado(String tecnicoAsignado){
        this.tecnicoAsignado = tecnicoAsignado;
    }

    public String getContratoLigado(){
        return contratoLigado;
    }

    public void setContratoLigado(String contratoLigado){
        this.contratoLigado = contratoLigado;
    }

    public String getDescripcion(){
        return descripcion;
    }

    public void setDescripcion(String descripcion){
        this.descripcion = descripcion;
    }

    public String getNumeroAveria(){
        return numeroAveria;
    }

    public void setNumeroAveria(String numeroAveria){
        this.numeroAveria = numeroAveria;
    }

    public  String getNumeroAveriaTicketManager()
    {
        return numeroAveriaTicketManager;
    }

    public void setNumeroAveriaTicketManager(String value)
    {
        this.numeroAveriaTicketManager = value;
    }

    public String getTipoAveria(){
        return tipoAveria;
    }

    public void setTipoAveria(String tipoAveria){
        this.tipoAveria = tipoAveria;
    }

    public String getArea(){
        return area;
    }

    public void setArea(String area){
        this.area = area;
    }

    public String getSubArea(){
        return subArea;
    }

    public void setSubArea(String subArea){
        this.subArea = subArea;
    }

    public String getResumenAveria(){
        return resumenAveria;
    }

    public void setResumenAveria(String resumenAveria){
        this.resumenAveria = resumenAveria;
    }

    public String getNumeroActivo(){
        return numeroActivo;
    }

    public void setNumeroActivo(String value){
        this.numeroActivo = value;
    }

    public String getNumeroSerieMacAddress(){
        return this.numeroSerieMacAddress;
    }

    public void setNumeroSerieMacAddress(String valor){
        this.numeroSerieMacAddress = valor;
    }

    public String getTipoServicio(){
        return (tipoServicio == null)?"":tipoServicio;
    }

    public void setTipoServicio(String tipoServicio){
        this.tipoServicio = tipoServicio;
    }

    public String getTipoProductoRelacionado(){
        return tipoProductoRelacionado;
    }

    public void setTipoProductoRelacionado(String value){
        this.tipoProductoRelacionado = value;
    }

    public String getDetalleTrabajoRealizado(){
        return (detalleTrabajoRealizado == null)?"":detalleTrabajoRealizado;
    }

    public void setDetalleTrabajoRealizado(String value){
        detalleTrabajoRealizado = value;
    }

    public String getNombreUsuarioFinaliza(){
        return nombreUsuarioFinaliza;
    }

    public void setNombreUsuarioFinaliza(String value){
        this.nombreUsuarioFinaliza = value;
    }

    public String getDescripcionTrabajo(){
        return descripcionTrabajo;
    }

    public void setDescripcionTrabajo(String descripcionTrabajo) { this.descripcionTrabajo = descripcionTrabajo; }

    public String getCanal3Tap(){
        return canal3Tap;
    }

    public void setCanal3Tap(String canal3Tap){
        this.canal3Tap = canal3Tap;
    }

    public String getCanal60Tap() {
        return canal60Tap;
    }

    public void setCanal60Tap(String canal60Tap){ this.canal60Tap = canal60Tap; }

    public String getCanal117Tap() {
        return canal117Tap;
    }

    public void setCanal117Tap(String canal117Tap){ this.canal117Tap = canal117Tap; }

    public String getCanalN(){
        return canalN;
    }

    public void setCanalN(String canalN){
        this.canalN = canalN;
    }

    public String getPowerLevelDownstreamReferencia(){
        return powerLevelDownstreamReferencia;
    }

    public void setPowerLevelDownstreamReferencia(String powerLDSref){
        this.powerLevelDownstreamReferencia = powerLDSref;
    }

    public String getPowerLevelUpstreamReferencia(){
        return powerLevelUpstreamReferencia;
    }

    public void setPowerLevelUpstreamReferencia(String powerLDSup){
        this.powerLevelUpstreamReferencia = powerLDSup;
    }

    /**
     * Getter name differs from the setter (Signa vs Signal); callers, including
     * copyMeasuresFromWo, must use this exact spelling.
     */
    public String getSignaToNoiceDownstreamReferencia(){
        return signalToNoiceDownstreamReferencia;
    }

    public void setSignalToNoiceDownstreamReferencia(String SDSref){
        this.signalToNoiceDownstreamReferencia = SDSref;
    }

    public String getPowerLevelDownstreamActual(){
        return powerLevelDownstreamActual;
    }

    public void setPowerLevelDownstreamActual(String powerLDSact){
        this.powerLevelDownstreamActual = powerLDSact;
    }

    public String getPowerLevelUpstreamActual(){
        return powerLevelUpstreamActual;
    }

    public void setPowerLevelUpstreamActual(String powerLDSupAct){
        this.powerLevelUpstreamActual = powerLDSupAct;
    }

    public String getSignalToNoiceDownstreamActual(){
        return signalToNoiceDownstreamActual;
    }

    public void setSignalToNoiceDownstreamActual(String SDSact){
        this.signalToNoiceDownstreamActual = SDSact;
    }

    public String getCmts(){
        return cmts;
    }

    /**
     * Setter name is upper-case CMTS while the getter is getCmts; both touch the same field.
     */
    public void setCMTS(String cmts){
        this.cmts = cmts;
    }

    public String getSerialNumberMacAddress(){
        return serialNumberMacAddress;
    }

    public void setSerialNumberMacAddress(String serialNumberMacAddress){
        this.serialNumberMacAddress = serialNumberMacAddress;
    }

    public String getInterfaceDownstream(){
        return interfaceDownstream;
    }

    public void setInterfaceDownstream(String interfaceDS){
        this.interfaceDownstream = interfaceDS;
    }

    public String getVirtualChannelMap(){
        return virtualChannelMap;
    }

    public void setVirtualChannelMap(String VChannelMap){
        this.virtualChannelMap = VChannelMap;
    }

    public String getInterfaceUpstreamDescription() {
        return interfaceUpstreamDescription;
    }

    public void setInterfaceUpstreamDescription(String interfaceUP) {
        this.interfaceUpstreamDescription = interfaceUP;
    }

    public String getNombreCliente() {
        return nombreCliente;
    }

    public void setNombreCliente(String nombreCliente) {
        this.nombreCliente = nombreCliente;
    }
    public String getFechaApertura() {
        return fechaApertura;
    }

    public void setFechaApertura(String fechaApertura) {
        this.fechaApertura = fechaApertura;
    }

    public String getFechaPedido() {
        return (fechaPedido == null)?"":fechaPedido;
    }

    public void setFechaPedido(String fechaPedido) {
        this.fechaPedido = fechaPedido;
    }

    public String getFechaCreacion() {
        return fechaCreacion;
    }

    public void setFechaCreacion(String fechaCreacion) {
        this.fechaCreacion = fechaCreacion;
    }

    public String getConclusion() {
        return conclusion;
    }


    /**
     * Lazily creates and stores an empty list, so an element added to the returned list stays on
     * this order. The same pattern is used by getDetalleLineaWorkOrder, getCargoAverias,
     * getProvisioning, getActividades, getArchivos and getTasks.
     */
    public ArrayList<Material> getMateriales() {
        if (elemento == null)
            elemento = new ArrayList<>();
        return elemento;
    }


    /**
     * Linear scan that returns the first material whose id equals idelemento, or null when none
     * matches or the list is empty.
     */
    public Material getMaterial(String idelemento) {
        for (int i=0; i<getMateriales().size(); i++){
            if (getMateriales().get(i).getIdelemento().equals(idelemento)){
                return getMateriales().get(i);
            }
        }
        return null;
    }

    /**
     * Materials with a null or empty serial are skipped, so searching for "" never matches;
     * otherwise the first exact serial match is returned, or null.
     */
    public Material getMaterialBySerial(String serial){
        for (int i=0;i< getMateriales().size();i++){
            if (getMateriales().get(i).getSerialNumber()!= null && !getMateriales().get(i).getSerialNumber().isEmpty()){
                if (getMateriales().get(i).getSerialNumber().equals(serial)){
                    return getMateriales().get(i);
                }
            }
        }
        return null;
    }

    /**
     * Overload of the list getter: scans the charges and returns the first whose charge number
     * equals idCargo, or null.
     */
    public CargoAveria getCargoAverias(String idCargo) {
        for (int i=0; i<getCargoAverias().size(); i++){
            if (getCargoAverias().get(i).getChargeNumber().equals(idCargo)){
                return getCargoAverias().get(i);
            }
        }
        return null;
    }

    /**
     * Returns the first service line whose row id equals rowIdLinea, or null; getServiceIndex
     * gives the position of that same line.
     */
    public Service getService(String rowIdLinea) {
        for (int i=0; i < getDetalleLineaWorkOrder().size(); i++){
            if (getDetalleLineaWorkOrder().get(i).getRowIdLinea().equals(rowIdLinea)){
                return getDetalleLineaWorkOrder().get(i);
            }
        }
        return null;
    }

    /**
     * Returns the position of the first line with the given row id, or -1 when absent, e.g. with
     * lines whose row ids are "A" and "B", asking for "B" gives 1 and asking for "C" gives -1.
     */
    public int getServiceIndex(String rowIdLinea) {
        for (int i=0; i < getDetalleLineaWorkOrder().size(); i++){
            if (getDetalleLineaWorkOrder().get(i).getRowIdLinea().equals(rowIdLinea)){
                return i;
            }
        }
        return -1;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public ArrayList<Service> getDetalleLineaWorkOrder() {
        if (detalleLineaWorkOrder == null){
            detalleLineaWorkOrder = new ArrayList<>();
        }
        return detalleLineaWorkOrder;
    }

    /**
     * Stores the given reference as is; passing null is allowed because the getter recreates an
     * empty list.
     */
    public void setDetalleLineaWorkOrder(ArrayList<Service> detalleLineaWorkOrder) {
        this.detalleLineaWorkOrder = detalleLineaWorkOrder;

    }

    public ArrayList<CargoAveria> getCargoAverias() {
        if (cargoAveria == null)
            cargoAveria = new ArrayList<>();
        return cargoAveria;
    }

    public void setCargoAverias(ArrayList<CargoAveria> cargoAveria) {
        this.cargoAveria = cargoAveria;
    }

    public void setMateriales(ArrayList<Material> elemento) {
        this.elemento = elemento;
    }

    public String getSolucionAveria() {
        return solucionAveria;
    }

    public void setSolucionAveria(String solucionAveria) {
        this.solucionAveria = solucionAveria;
    }

    public String getCanal3Cpe() {
        return canal3CPE;
    }

    public void setCanal3Cpe(String canal3Cpe) {
        this.canal3CPE = canal3Cpe;
    }

    public String getCanal60Cpe() {
        return canal60CPE;
    }

    public void setCanal60Cpe(String value) {
        this.canal60CPE = value;
    }

    public String getCanal117Cpe() {
        return canal117CPE;
    }

    public void setCanal117Cpe(String canal117CPE) {
        this.canal117CPE = canal117CPE;
    }

    public String getOutOfBandStatusFrecuencia() {
        return outOfBandStatusFrecuencia;
    }

    public void setOutOfBandStatusFrecuencia(String outOfBandStatusFrecuencia) {
        this.outOfBandStatusFrecuencia = outOfBandStatusFrecuencia;
    }

    public String getOutOfBandStatusSNR() {
        return outOfBandStatusSNR;
    }

    public void setOutOfBandStatusSNR(String value) {
        this.outOfBandStatusSNR = value;
    }

    public String getStbUsFreq() {
        return stbUsFreq;
    }

    public void setStbUsFreq(String stbUsFreq) {
        this.stbUsFreq = stbUsFreq;
    }
    public String getStbUsPowerLevel() {
        return stbUsPowerLevel;
    }

    public void setStbUsPowerLevel(String stbUsPowerLevel) {
        this.stbUsPowerLevel = stbUsPowerLevel;
    }

    public String getErrorCodeCpe() {
        return errorCodeCPE;
    }

    public void setErrorCodeCpe(String value) {
        this.errorCodeCPE = value;
    }

    public String getExternalIdAccount() {
        return externalIdAccount;
    }

    public void setExternalIdAccount(String value) {
        this.externalIdAccount = value;
    }

    public ArrayList<Provisioning> getProvisioning() {
        if (Provisioning == null){
            Provisioning = new ArrayList<>();
        }
        return Provisioning;
    }

    /**
     * Stores the reference directly; a null list is replaced by an empty one on the next
     * getProvisioning call.
     */
    public void setProvisioning(ArrayList<Provisioning> provisioning) {
        this.Provisioning = provisioning;

    }

    /**
     * Calls equals on id, so id must be non-null; an entry whose getId is null simply does not
     * match. Returns the first match, or null.
     */
    public Provisioning getProvisioning(String id){
        if (Provisioning == null){
            Provisioning = new ArrayList<>();
        }
        for (int i=0;i<Provisioning.size();i++){
            if (id.equals(Provisioning.get(i).getId()))
                return Provisioning.get(i);
        }
        return null;
    }

    @Override
    public String toString() {
        // Produces estado, order number and formatted order date joined by "/". Because the
        // getters map null to "", an order with estado ASIGNADA, number 123 and no other data
        // gives "ASIGNADA/123/" followed by whatever the formatter returns for "".
        return getEstado()+"/"+ getNumeroOrden()+"/"+utilities.getFormattedDateTime(String.valueOf(getFechaPedido()));
    }

    public String getFlagActualizarDireccion(){
        return flagActualizarDireccion;
    }

    public void setFlagActualizarDireccion(String flagActualizarDireccion){
        this.flagActualizarDireccion = flagActualizarDireccion;
    }

    /**
     * True when every top-level service line is FINALIZADA or ANULADA; an empty list also gives
     * true, since the loop never clears the result.
     */
    public boolean isFinalized(){
        boolean result = true;

        for (int i=0; i < detalleLineaWorkOrder.size(); i++){
            // Only lines whose parent id trims to empty count as top level; child lines are
            // ignored whatever their estado. With a top-level line FINALIZADA, a top-level line
            // with parent "  " in EN PROCESO, and a child of parent "X" in EN PROCESO, the second
            // line makes the result false and the third is never considered.
            if (detalleLineaWorkOrder.get(i).getParentOrderItemId().trim().isEmpty()){
                if (!detalleLineaWorkOrder.get(i).getEstado().equals("FINALIZADA")
                        && !detalleLineaWorkOrder.get(i).getEstado().equals("ANULADA")){
                    // One open top-level line decides the answer, so the scan stops here.
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    public String getCodigoActivacion() {
        return codigoActivacion;
    }

    public void setCodigoActivacion(String codigoActivacion) {
        this.codigoActivacion = codigoActivacion;
    }

    public ArrayList<Actividad> getActividades() {
        if (actividad == null) {
            actividad = new ArrayList<>();
        }
        return actividad;
    }

    public void setActividades(ArrayList<Actividad> actividad) {
        // Unlike the other list setters, null is replaced immediately by an empty list.
        this.actividad = (actividad == null)?new ArrayList<>():actividad;
    }

    public void copyEstado(WO source){
        setEstado(source.getEstado());
    }

    /**
     * Merges the closing data entered for source into this order.
     */
    public void copyCloseData(WO source){
        conclusion = source.getConclusion();
        // getDetalleTrabajoRealizado maps null to "", so after this copy the field holds "" rather
        // than null when source had no detail.
        detalleTrabajoRealizado = source.getDetalleTrabajoRealizado();
        emailCliente = source.getEmailCliente();
        setNombreUsuarioFinaliza(source.getNombreUsuarioFinaliza());
        // The repair solution is copied only for orders of type REPAIR or AVERIA; for other types
        // the current solucionAveria is kept. getTipoObjeto returns "" for null, so a missing type
        // counts as not a repair.
        boolean esAveria = source.getTipoObjeto().equals("REPAIR") || source.getTipoObjeto().equals("AVERIA");
        if (esAveria) {
            setSolucionAveria(source.getSolucionAveria());
        }
        // Shares source's activity list object rather than copying its elements, so later changes
        // through either order show up in both.
        setActividades(source.getActividades());
    }

    /**
     * Copies the address details the technician can edit, plus the update flag. Provincia, canton
     * and the coordinates are not touched here; copyPosition handles the coordinates.
     */
    public void copyAddressData(WO source)
    {
        setDetalleDireccion(source.getDetalleDireccion());
        setNombreDistrito(source.getNombreDistrito());
        setNombreBarrio(source.getNombreBarrio());
        setPlaca(source.getPlaca());
        setPoste(source.getPoste());
        setBanderaCable(source.getBanderaCable());
        setBanderaInternet(source.getBanderaInternet());
        setNumeroTap(source.getNumeroTap());
        setDescripcion(source.getDescripcion());
        setFlagActualizarDireccion(source.getFlagActualizarDireccion());
    }

    /**
     * Copies coordinates and the update flag together, so a position taken from source keeps its
     * "Y" marker when setPositionValues produced it.
     */
    public void copyPosition(WO source){
        setLatitud(source.getLatitud());
        setLongitud(source.getLongitud());
        setAltitud(source.getAltitud());
        setFlagActualizarDireccion(source.getFlagActualizarDireccion());
    }

    /**
     * Stores source's charge list object itself, so both orders then hold the same list; copyCagos
     * has the same effect.
     */
    public void copyChargeData(WO source){
        setCargoAverias(source.getCargoAverias());
    }

    /**
     * Copies only dispatch and work detail; the work-detail getter turns null into "".
     */
    public void copyCOCData(WO source)
    {
        setDespacho(source.getDespacho());
        setDetalleTrabajoRealizado(source.getDetalleTrabajoRealizado());
    }

    /**
     * Shares the material list object with source rather than copying elements; copyTasks does the
     * same for tasks.
     */
    public void copyMateriales(WO source){
        setMateriales(source.getMateriales());
    }

    public void copyTasks(WO source){
        setTasks(source.getTasks());
    }

    /**
     * Copies the measurement fields that belong to the given service type from newWO. Fields
     * outside that type's group keep their current values, and a type matched by none of the
     * branches copies nothing here.
     */
    public void copyMeasuresFromWo(Service.ServiceType serviceType, WO newWO){
        if (serviceType == Service.ServiceType.INTERNET){
            setCMTS(newWO.getCmts());
            setCanal3Tap(newWO.getCanal3Tap());
            setCanal3Cpe(newWO.getCanal3Cpe());
            setCanal117Tap(newWO.getCanal117Tap());
            setCanal117Cpe(newWO.getCanal117Cpe());
            setCMTS(newWO.getCmts());
            setInterfaceUpstreamDescription(newWO.getInterfaceUpstreamDescription());
            setPowerLevelDownstreamReferencia(newWO.getPowerLevelDownstreamReferencia());
            setPowerLevelDownstreamActual(newWO.getPowerLevelDownstreamActual());
            setPowerLevelUpstreamReferencia(newWO.getPowerLevelUpstreamReferencia());
            setPowerLevelUpstreamActual(newWO.getPowerLevelUpstreamActual());
            setSignalToNoiceDownstreamReferencia(newWO.getSignaToNoiceDownstreamReferencia());
            setSignalToNoiceDownstreamActual(newWO.getSignalToNoiceDownstreamActual());
        }else if (serviceType == Service.ServiceType.TELEFONIA){
            setCMTS(newWO.getCmts());
            setCanal3Tap(newWO.getCanal3Tap());
            setCanal3Cpe(newWO.getCanal3Cpe());
            setCanal117Tap(newWO.getCanal117Tap());
            setCanal117Cpe(newWO.getCanal117Cpe());
            setCMTS(newWO.getCmts());
            setInterfaceUpstreamDescription(newWO.getInterfaceUpstreamDescription());
            setPowerLevelDownstreamReferencia(newWO.getPowerLevelDownstreamReferencia());
            setPowerLevelDownstreamActual(newWO.getPowerLevelDownstreamActual());
            setPowerLevelUpstreamReferencia(newWO.getPowerLevelUpstreamReferencia());
            setPowerLevelUpstreamActual(newWO.getPowerLevelUpstreamActual());
            setSignalToNoiceDownstreamReferencia(newWO.getSignaToNoiceDownstreamReferencia());
            setSignalToNoiceDownstreamActual(newWO.getSignalToNoiceDownstreamActual());
            setMacAddressMTA(newWO.getMacAddressMTA());
        }else if (serviceType == Service.ServiceType.TVDIGITAL){
            setCanal3Tap(newWO.getCanal3Tap());
            setCanal3Cpe(newWO.getCanal3Cpe());
            setCanal117Tap(newWO.getCanal117Tap());
            setCanal117Cpe(newWO.getCanal117Cpe());
            setOutOfBandStatusFrecuencia(newWO.getOutOfBandStatusFrecuencia());
            setOutOfBandStatusSNR(newWO.getOutOfBandStatusSNR());
            setStbUsFreq(newWO.getStbUsFreq());
            setStbUsPowerLevel(newWO.getStbUsPowerLevel());
            setErrorCodeCpe(newWO.getErrorCodeCpe());
            setInterfaceUpstreamDescription(newWO.getInterfaceUpstreamDescription());
        }else if (serviceType == Service.ServiceType.TVANALOGICO){
            setCanal3Tap(newWO.getCanal3Tap());
            setCanal3Cpe(newWO.getCanal3Cpe());
            setCanal60Tap(newWO.getCanal60Tap());
            setCanal60Cpe(newWO.getCanal60Cpe());
            setInterfaceUpstreamDescription(newWO.getInterfaceUpstreamDescription());
        } else if (serviceType == Service.ServiceType.TUCAN) {
            setSmartCardTucan(newWO.getSmartCardTucan());
            setPowerLevelFrequency1(newWO.getPowerLevelFrequency1());
            setPowerLevelFrequency2(newWO.getPowerLevelFrequency2());
            setPowerLevelFrequency3(newWO.getPowerLevelFrequency3());
            setSignalQualityFrequency1(newWO.getSignalQualityFrequency1());
            setSignalQualityFrequency2(newWO.getSignalQualityFrequency2());
            setSignalQualityFrequency3(newWO.getSignalQualityFrequency3());
        } else if (serviceType == Service.ServiceType.GPON){
            setCMTS(newWO.getCmts());
            setPowerLevelDownstreamActual(newWO.getPowerLevelDownstreamActual());
            setPowerLevelUpstreamActual(newWO.getPowerLevelUpstreamActual());
            setSignalToNoiceDownstreamActual(newWO.getSignalToNoiceDownstreamActual());
        }

        // Runs for every service type, so a smart card number present on newWO is always kept,
        // while a null one never clears an existing value.
        if (newWO.getSmartCardTucan() != null) {
            setSmartCardTucan(newWO.getSmartCardTucan());
        }
    }

    /**
     * Private, so outside code reads the MTA MAC only indirectly, through copyMeasuresFromWo.
     */
    private String getMacAddressMTA() {
        return macAddressMTA;
    }

    public void copyCagos(WO source){
        setCargoAverias(source.getCargoAverias());
    }

    /**
     * Returns false for both null and FALSE, so callers never unbox a null.
     */
    public Boolean getNeedUpdate() {
        return needUpdate != null && needUpdate;
    }

    public void setNeedUpdate(Boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public IVRTask getIvrTask() {
        return ivrTask;
    }

    public void setIvrTask(IVRTask ivrTask) {
        this.ivrTask = ivrTask;
    }

    public String getPowerLevelFrequency1() {
        return powerLevelFrequency1;
    }

    public void setPowerLevelFrequency1(String powerLevelFrequency1) {
        this.powerLevelFrequency1 = powerLevelFrequency1;
    }

    public String getSignalQualityFrequency1() {
        return signalQualityFrequency1;
    }

    public void setSignalQualityFrequency1(String signalQualityFrequency1) {
        this.signalQualityFrequency1 = signalQualityFrequency1;
    }

    public String getPowerLevelFrequency2() {
        return powerLevelFrequency2;
    }

    public void setPowerLevelFrequency2(String powerLevelFrequency2) {
        this.powerLevelFrequency2 = powerLevelFrequency2;
    }

    public String getSignalQualityFrequency2() {
        return signalQualityFrequency2;
    }

    public void setSignalQualityFrequency2(String signalQualityFrequency2) {
        this.signalQualityFrequency2 = signalQualityFrequency2;
    }

    public String getPowerLevelFrequency3() {
        return powerLevelFrequency3;
    }

    public void setPowerLevelFrequency3(String powerLevelFrequency3) {
        this.powerLevelFrequency3 = powerLevelFrequency3;
    }

    public String getSignalQualityFrequency3() {
        return signalQualityFrequency3;
    }

    public void setSignalQualityFrequency3(String signalQualityFrequency3) {
        this.signalQualityFrequency3 = signalQualityFrequency3;
    }

    public String getSmartCardTucan() {
        return smartCardTucan;
    }

    public void setSmartCardTucan(String smartCardTucan) {
        this.smartCardTucan = smartCardTucan;
    }

    public void setMacAddressMTA(String macAddressMTA) {
        this.macAddressMTA = macAddressMTA;
    }

    /**
     * Accepts exactly two characters that Integer.valueOf can parse: "07" and "12" pass, while
     * null, "", "7", "123" and "a1" fail.
     */
    public boolean validateNumeroTap(){
        if (numeroTap == null || numeroTap.isEmpty())
            return false;
        if (numeroTap.length()!=2)
            return false;
        // The parsed value is discarded; the call is only used to test that the text is numeric,
        // and any parse exception means invalid.
        try {
            Integer.valueOf(numeroTap);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public String getEmailCliente() {
        return emailCliente;
    }

    public void setEmailCliente(String emailCliente) {
        this.emailCliente = emailCliente;
    }

    public String getFechaPedidoFin() {
        return fechaPedidoFin;
    }

    /**
     * Copies both the start and end dates; fechaPedido arrives via its getter, so a null start
     * becomes "".
     */
    public void copyFechas(WO source){
        setFechaPedidoFin(source.getFechaPedidoFin());
        setFechaPedido(source.getFechaPedido());
    }

    public void setFechaPedidoFin(String fechaPedidoFin) {
        this.fechaPedidoFin = fechaPedidoFin;
    }

    public ArrayList<Archivo> getArchivos() {
        if (archivos == null){
            archivos = new ArrayList<>();
        }
        return archivos;
    }

    public void setArchivos(ArrayList<Archivo> archivos) {
        this.archivos = archivos;
    }

    /**
     * Returns the first service line that has a description and whose service type is "TRASLADO
     * EXTERNO DX", or null when there is none.
     */
    public Service getDomicilioNuevo(){
        for (int i=0;i<getDetalleLineaWorkOrder().size();i++){
            Service service = getDetalleLineaWorkOrder().get(i);
            if (service.getDescripcionServicio() !=null){
                if (service.getTipoServicio().equals("TRASLADO EXTERNO DX"))
                    return service;
            }
        }
        return null;
    }

    public String getFrecuencia1() {
        return frecuencia1;
    }

    public void setFrecuencia1(String frecuencia1) {
        this.frecuencia1 = frecuencia1;
    }

    public String getFrecuencia2() {
        return frecuencia2;
    }

    public void setFrecuencia2(String frecuencia2) {
        this.frecuencia2 = frecuencia2;
    }

    public String getFrecuencia3() {
        return frecuencia3;
    }

    public void setFrecuencia3(String frecuencia3) {
        this.frecuencia3 = frecuencia3;
    }

    public List<Task> getTasks() {
        if (tasks == null) tasks = new ArrayList<>();
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }


    /**
     * Skips tasks without an id and returns the first whose id equals taskId, or null when nothing
     * matches.
     */
    public Task getTask(String taskId) {
        for(Task task : getTasks()) {
            if (task.getTaskId() != null && task.getTaskId().equals(taskId)) return task;
        }
        return null;
    }

    // ***********************************
    // **           STATUS              **
    // ***********************************

    public boolean isInProcess() {
        // Each status check compares against the literal on the left, so a null estado gives false
        // instead of throwing.
        return "EN PROCESO".equals(getEstado());
    }

    public boolean isAssigned() {
        return "ASIGNADA".equals(estado);
    }

    public boolean inTransit() { return "EN TRANSITO".equals(getEstado()); }

    public boolean isClosed() {
        return "FINALIZADA".equals(estado);
    }

    public boolean isAveria() {
        return ("AVERIA".equals(tipoObjeto) || "REPAIR".equals(tipoObjeto));
    }

    /**
     * Goes through getTipoOrden, so a null order type is "" and gives false. REPAIR and REMOVAL
     * count here along with the installation-like types.
     */
    public boolean isInstall(){
        return (getTipoOrden().equals("INSTALACION") || getTipoOrden().equals("INSTALLATION")
                || getTipoOrden().equals("RELOCATION") || getTipoOrden().equals("UPGRADE") || getTipoOrden().equals("DOWNGRADE")
                || getTipoOrden().equals("MIGRATION") || getTipoOrden().equals("UNINSTALLATION") || getTipoOrden().equals("REMOVAL")
                || getTipoOrden().equals("REPROVISION") || getTipoOrden().equals("REPAIR"));
    }

    /**
     * Only the length is checked: 7 or 20 characters pass, anything else, including null, fails.
     */
    public boolean isBanderaCableValid() {
        return (banderaCable != null && (banderaCable.length() == 7 || banderaCable.length() == 20));
    }

    /**
     * Stricter than the cable flag: only a 7-character value passes.
     */
    public boolean isBanderaInternetValid() {
        return (banderaInternet != null && banderaInternet.length() == 7);
    }

    /**
     * Checks presence only: both coordinates must be non-empty, but their text is not parsed as
     * numbers and altitude is not required.
     */
    public boolean isGeoLocationValid(){
        return !(
                latitud == null || latitud.isEmpty()
                || longitud == null || longitud.isEmpty()
        );
    }

    /**
     * Stores the fix as decimal strings, e.g. latitude 9.93 becomes "9.93", and marks the address
     * for update with "Y"; assignLocation stores only latitude and longitude and leaves the flag
     * alone.
     */
    public void setPositionValues(Location location){
        setLatitud(String.valueOf(location.getLatitude()));
        setLongitud(String.valueOf(location.getLongitude()));
        setAltitud(String.valueOf(location.getAltitude()));
        setFlagActualizarDireccion("Y");
    }

    public String getNumeroMedidor() {return this.numeroMedidor;
    }

    public void setNumeroMedidor(String valor) {this.numeroMedidor=valor;
    }

    public String getNumeroTelefono() {return numeroTelefono;
    }

    public void setNumeroTelefono(String valor) {this.numeroTelefono=valor; }

    public String getPuerto() { return puerto;
    }

    public void setPuerto(String valor) {this.puerto=valor;
    }

    public String getCajaEmpalme() {
        return this.cajaEmpalme;
    }

    public void setCajaEmpalme(String valor) {
        this.cajaEmpalme = valor;
    }

    /**
     * Validation of the plate is delegated entirely to ValidationUtils.ampliaIsValidPlate; this
     * method adds no checks of its own.
     */
    public boolean isAmpliaPlateNumberValid(){
        return ValidationUtils.ampliaIsValidPlate(this.placa);
    }

    /**
     * True for any order type other than ACTIVACION, SUSPENSION and DESINSTALACION, including a
     * null type.
     */
    public boolean needsEmailOnClose() {
        return !"ACTIVACION".equals(tipoOrden)
                && !"SUSPENSION".equals(tipoOrden)
                && !"DESINSTALACION".equals(tipoOrden);
    }

    /**
     * Set means non-null and non-empty; whitespace-only text still counts as set.
     */
    public boolean isTipoAveriaSet() {
        return (tipoAveria != null && !tipoAveria.isEmpty());
    }

    /**
     * Same test as isTechnicianSale: orders dispatched as VENTAS TECNICAS skip routing.
     */
    public boolean mustSkipRoute() {
        return "VENTAS TECNICAS".equals(despacho);
    }

    // ***********************************
    // **         FLEX LOGIC            **
    // ***********************************

    public boolean thisStatusIsAllowedByFlexTransit() {
        // Both conditions must hold: the build-wide Constants.FLEX_IN_TRANSIT switch and an estado
        // of exactly EN TRANSITO.
        return (Constants.FLEX_IN_TRANSIT && "EN TRANSITO".equals(estado));
    }

    public boolean isTechnicianSale() {
        return "VENTAS TECNICAS".equals(despacho);
    }

    /**
     * Requires both the technician-sale dispatch and the PENDIENTE status; any other status blocks
     * this path.
     */
    public boolean canBeStartedAsTechnicianSale() {
        return isTechnicianSale() && "PENDIENTE".equals(estado);
    }

    public boolean isPending() {
        return "PENDIENTE".equals(getEstado());
    }

    /**
     * Writes the two coordinates straight to the fields, leaving altitude and
     * flagActualizarDireccion unchanged, unlike setPositionValues.
     */
    public void assignLocation(Location location){
        this.latitud = String.valueOf(location.getLatitude());
        this.longitud = String.valueOf(location.getLongitude());
    }
}
