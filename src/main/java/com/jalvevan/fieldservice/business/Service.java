/*
 * Holds one service line as a mutable bean: identifiers, action and status, address names,
 * coordinates, site details, signal readings and a list of DynamicData entries. Callers fill it
 * through setters and read it back through getters. A few getters turn null into an empty string;
 * the rest return whatever was stored. Predicates classify the line by comparing the action,
 * status or service-type strings with fixed, case-sensitive literals. getEstadoToString maps known
 * statuses to string resources through an Activity, and getDdataByLabel searches the dynamic list
 * by label. No method synchronizes.
 */
package com.jalvevan.fieldservice.business;

import android.app.Activity;

import com.jalvevan.fieldservice.R;

import java.util.ArrayList;

public class Service  {

    /**
     * Nested set of service-type constants. No method of this class reads or returns them, because
     * the type of a line is kept as free text in tipoServicio and checked by string comparison.
     */
    public enum ServiceType{INTERNET, TVDIGITAL, TVANALOGICO, TUCAN, OTRO, TELEFONIA, INALAMBRICO, GPON, IPTV, IPTV_DEVICE, SIPDEVICE, INTERNET_FTTH, TELEFONIA_IP_FTTH, TELEFONIA_FACILIDAD_FTTH, IPTV_DEVICE_FTTH, IPTV_ADD_FTTH, IPTV_FULL_FTTH, SIP}
    /*
     * LINEA asociada
     */
    private String rowIdLinea;
    /**
     * Action of the line, matched by isInstall and isUninstall. Both call equals on it, so it must
     * be non-null before either predicate runs.
     */
    private String accion;
    /**
     * Raw status string. getEstado hides a null as "", but isPending and getEstadoToString read
     * this field directly: a null status is not pending and displays as "".
     */
    private String estado;
    private String codigoActivacion;
    private String activoAsociado;
    private String descripcionServicio;
    private String tipoProducto;
    /**
     * Free-text service type that drives isJasecFTTH, isEquipment, isFtthEquipment, isPremiumDVB
     * and toString. Each compares exact, case-sensitive text, so "stb" does not count as "STB".
     */
    private String tipoServicio;
    private String estadoIntegracion;
    private String lineaAsociada;
    private String  lineaAsociadaCambio;
    private String observacionesEjecucion;
    private String serieCambioCaja;
    private String codigoListaPrecioSigma;
    private String codigoProductoSigma;

    private String serialNumberMacAddress;
    private String assetIntegrationId;
    private String parentOrderItemId;
    /**
     * Boxed, so an unset value stays null. This class only stores and returns the number and gives
     * it no unit.
     */
    private Long fechaFinalizacionLinea;
    private String tecnicoAsignado;
    private String conclusion;
    private String numeroMedidor;
    private String cajaEmpalme;

    private String placa;
    private String poste;
    private String banderaCable;
    private String banderaInternet;
    private String numeroTap;
    private String smartCardTucan;
    private String interfaceDownstream;
    private String interfaceUpstreamDescription;
    private String cmts;

    /**
     * True for either of two action spellings, "Nuevo" or "INSTALL". Any other value, including a
     * different case such as "install", gives false. A null action throws NullPointerException
     * because equals is called on it.
     */
    public boolean isInstall()
    {
        return getAccion().equals("Nuevo") || getAccion().equals("INSTALL");
    }

    /**
     * Only the exact action "DELETE" counts. The check is not the negation of isInstall, so an
     * action such as "MODIFY" makes both predicates false. A null action throws, as in isInstall.
     */
    public boolean isUninstall()
    {
        return getAccion().equals("DELETE");
    }

    /**
     * Linear scan of ddata that returns the first entry whose label equals fieldLabel exactly, so
     * later entries with the same label are never reached. Returns null both when the list was
     * never set and when no label matches; callers cannot tell these cases apart from the result.
     */
    public DynamicData getDdataByLabel(String fieldLabel){
        if(ddata==null)return null;
        //Dynamic data
        for(DynamicData dynadata : ddata) {
            if(dynadata.getFieldLabel().equals(fieldLabel)) {
                return dynadata;
            }
        }
        return null;

    }

    public String getNumeroMedidor() {
        return numeroMedidor;
    }

    public void setNumeroMedidor(String numeroMedidor) {
        this.numeroMedidor = numeroMedidor;
    }

    public String getCajaEmpalme() {
        return cajaEmpalme;
    }

    public void setCajaEmpalme(String cajaEmpalme) {
        this.cajaEmpalme = cajaEmpalme;
    }

    /**
     * Puts the literal first in each equals call, so a null tipoServicio yields false instead of
     * throwing. Only these four exact type strings count.
     */
    public boolean isJasecFTTH()
    {
        return ("CATV FTTH".equals(getTipoServicio()) || "INTERNET FTTH".equals(getTipoServicio()) || "TV ADICIONAL FTTH".equals(getTipoServicio()) || "CANAL DIGITAL FTTH".equals(getTipoServicio()));
    }

    /**
     * Calls equals on tipoServicio, so it needs a non-null type. Five exact strings count. The one
     * string tested by isFtthEquipment is among them, so any line for which isFtthEquipment is
     * true is also equipment.
     */
    public boolean isEquipment()
    {
        return (getTipoServicio().equals("EQUIPO") ||  getTipoServicio().equals("COMPUTADORA") || getTipoServicio().equals("EQUIPO CABLETICA FTTH") || getTipoServicio().equals("STB") || getTipoServicio().equals("ROUTER"));
    }

    /**
     * Narrower case of isEquipment that tests one exact type string. Like isEquipment, it throws
     * on a null type.
     */
    public boolean isFtthEquipment()
    {
        return (getTipoServicio().equals("EQUIPO CABLETICA FTTH"));
    }

    /**
     * All the measurements below are kept as strings, so this class checks no numeric range, unit
     * or format. Whatever a caller sets is returned unchanged.
     */
    private String frecuencia1;
    private String frecuencia2;
    private String frecuencia3;
    private String powerLevelFrequency1;
    private String powerLevelFrequency2;
    private String powerLevelFrequency3;
    private String signalQualityFrequency1;
    private String signalQualityFrequency2;
    private String signalQualityFrequency3;

    /**
     * The Referencia and Actual groups hold the same three quantities as separate values. Nothing
     * here compares them or copies one to the other.
     */
    private String powerLevelDownstreamReferencia;
    private String powerLevelUpstreamReferencia;
    private String signalToNoiceDownstreamReferencia;

    private String powerLevelDownstreamActual;
    private String powerLevelUpstreamActual;
    private String signalToNoiceDownstreamActual;

    private String errorCodeCPE;
    private String canal117CPE;
    private String canal3CPE;
    private String canal117Tap;
    private String canal60Tap;
    private String canal3Tap;
    private String canalN;
    private String canal60CPE;



    private String macAddressMTA;
    private String outOfBandStatusFrecuencia;
    private String outOfBandStatusSNR;

    private String stbUsFreq;
    private String stbUsPowerLevel;






    public String getNumeroTelefono() {
        return numeroTelefono;
    }

    public void setNumeroTelefono(String numeroTelefono) {
        this.numeroTelefono = numeroTelefono;
    }

    private String numeroTelefono;

    public String getPuerto() {
        return puerto;
    }

    public void setPuerto(String puerto) {
        this.puerto = puerto;
    }

    private String puerto;




    /**
     * Reads the field rather than getEstado and puts the literals first, so a null status is
     * simply not pending. Two statuses count: "PENDIENTE" and "EN PROCESO".
     */
    public boolean isPending(){
        return "PENDIENTE".equals(estado) || "EN PROCESO".equals(estado);
    }

    /**
     * Dereferences act only when the status is one of the seven known values, to load a string
     * resource; for a null or unknown status the Activity is never touched. Example: "EN ESPERA"
     * returns the text of R.string.wo_status_ENESPERA, while an unknown status such as "CERRADA"
     * falls through the whole chain.
     */
    public String getEstadoToString(Activity act) {
        if (estado == null) return "";
        if (estado.equals("FINALIZADA")) return act.getResources().getString(R.string.wo_status_FINALIZADA);
        else if (estado.equals("ASIGNADA")) return act.getResources().getString(R.string.wo_status_ASIGNADA);
        else if (estado.equals("EN PROCESO")) return act.getResources().getString(R.string.wo_status_ENPROCESO);
        else if (estado.equals("ANULADA")) return act.getResources().getString(R.string.wo_status_ANULADA);
        else if (estado.equals("PENDIENTE")) return act.getResources().getString(R.string.wo_status_PENDIENTE);
        else if (estado.equals("CANCELADA")) return act.getResources().getString(R.string.wo_status_CANCELADA);
        else if (estado.equals("EN ESPERA")) return act.getResources().getString(R.string.wo_status_ENESPERA);
         // Fallback for any status outside the seven listed above, so such a status still displays
         // as its raw text rather than as an empty string.
         return estado;
    }


    public String getSerialNumberMacAddress() {
        return serialNumberMacAddress;
    }

    public void setSerialNumberMacAddress(String serialNumberMacAddress) {
        this.serialNumberMacAddress = serialNumberMacAddress;
    }


    public String getTipoProducto() {
        return tipoProducto;
    }

    public void setTipoProducto(String tipoProducto) {
        this.tipoProducto = tipoProducto;
    }

    public String getTipoServicio() {
        return tipoServicio;
    }

    public void setTipoServicio(String tipoServicio) {
        this.tipoServicio = tipoServicio;
    }

    public String getAssetIntegrationId() {
        return assetIntegrationId;
    }

    public void setAssetIntegrationId(String assetIntegrationId) {
        this.assetIntegrationId = assetIntegrationId;
    }

    public String getRowIdLinea() {
        return rowIdLinea;
    }

    public void setRowIdLinea(String rowIdLinea) {
        this.rowIdLinea = rowIdLinea;
    }

    public String getAccion() {
        return accion;
    }

    public void setAccion(String accion) {
        this.accion = accion;
    }

    /**
     * Maps null to "" so callers can call equals on the result. Other getters here, such as
     * getAccion and getTipoServicio, do not do this.
     */
    public String getEstado() {
        return estado==null?"":estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getCodigoActivacion() {
        return codigoActivacion;
    }

    public void setCodigoActivacion(String codigoActivacion) {
        this.codigoActivacion = codigoActivacion;
    }

    public String getActivoAsociado() {
        return activoAsociado;
    }

    public void setActivoAsociado(String activoAsociado) {
        this.activoAsociado = activoAsociado;
    }


    public String getLineaAsociada() {
        return lineaAsociada;
    }

    public void setLineaAsociada(String lineaAsociada) {
        this.lineaAsociada = lineaAsociada;
    }

    public String getLineaAsociadaCambio() {
        return lineaAsociadaCambio;
    }

    public void setLineaAsociadaCambio(String lineaAsociadaCambio) {
        this.lineaAsociadaCambio = lineaAsociadaCambio;
    }

    public String getSerieCambioCaja() {
        return serieCambioCaja;
    }

    public void setSerieCambioCaja(String serieCambioCaja) {
        this.serieCambioCaja = serieCambioCaja;
    }

    public String getEstadoIntegracion() {
        return estadoIntegracion;
    }

    public void setEstadoIntegracion(String estadoIntegracion) {
        this.estadoIntegracion = estadoIntegracion;
    }

    public String getCodigoListaPrecioSigma() {
        return codigoListaPrecioSigma;
    }

    public void setCodigoListaPrecioSigma(String codigoListaPrecioSigma) {
        this.codigoListaPrecioSigma = codigoListaPrecioSigma;
    }
    public String getCodigoProductoSigma() {
        return codigoProductoSigma;
    }
    public void setCodigoProductoSigma(String codigoProductoSigma) {
        this.codigoProductoSigma = codigoProductoSigma;
    }
    /**
     * Follows the same null-to-empty rule as getEstado.
     */
    public String getDescripcionServicio() {
        return descripcionServicio==null?"":descripcionServicio;
    }

    public void setDescripcionServicio(String descripcionServicio) {
        this.descripcionServicio = descripcionServicio;
    }

    public String getObservacionesEjecucion() {
        return observacionesEjecucion;
    }

    public void setObservacionesEjecucion(String observacionesEjecucion) {
        this.observacionesEjecucion = observacionesEjecucion;
    }


    /**
     * Entries searched by getDdataByLabel. The field stays null until setDdata is called.
     */
    private ArrayList<DynamicData> ddata;


    public Long getFechaFinalizacionLinea() {
        return fechaFinalizacionLinea;
    }

    public void setFechaFinalizacionLinea(Long fechaFinalizacionLinea) {
        this.fechaFinalizacionLinea = fechaFinalizacionLinea;
    }


    /**
     * Second accessor pair for the dnsReverso field, which is declared further down. It shares
     * storage with getDnsReverso and setDnsReverso, so a value written through either pair is read
     * by both.
     */
    public String getDNSReverso() {
        return dnsReverso;
    }

    public void setDNSReverso(String dnsReverso) {
        this.dnsReverso = dnsReverso;
    }

    /*
  Catalogos
   */

    private String detalleDireccion;
    private String nombreProvincia;
    private String nombreCanton;
    private String nombreDistrito;
    private String nombreBarrio;


    public String getDetalleDireccion() {
        return detalleDireccion;
    }

    public void setDetalleDireccion(String detalleDireccion) {
        this.detalleDireccion = detalleDireccion;
    }


    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getPoste() {
        return poste;
    }

    public void setPoste(String poste) {
        this.poste = poste;
    }

    public String getBanderaCable() {
        return banderaCable;
    }

    public void setBanderaCable(String banderaCable) {
        this.banderaCable = banderaCable;
    }

    public String getBanderaInternet() {
        return banderaInternet;
    }

    public void setBanderaInternet(String banderaInternet) {
        this.banderaInternet = banderaInternet;
    }

    public String getNumeroTap() {
        return numeroTap;
    }

    public void setNumeroTap(String numeroTap) {
        this.numeroTap = numeroTap;
    }


    public String getNombreProvincia() {
        return nombreProvincia;
    }

    public void setNombreProvincia(String nombreProvincia) {
        this.nombreProvincia = nombreProvincia;
    }

    public String getNombreCanton() {
        return nombreCanton;
    }

    public void setNombreCanton(String nombreCanton) {
        this.nombreCanton = nombreCanton;
    }

    public String getNombreDistrito() {
        return nombreDistrito;
    }

    public void setNombreDistrito(String nombreDistrito) {
        this.nombreDistrito = nombreDistrito;
    }

    public String getNombreBarrio() {
        return nombreBarrio;
    }

    public void setNombreBarrio(String nombreBarrio) {
        this.nombreBarrio = nombreBarrio;
    }


    /**
     * Coordinates are kept as text with no parsing or validation here, so an empty or non-numeric
     * value is stored exactly as given.
     */
    private String latitud;
    private String longitud;
    private String altitud;

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getAltitud() {
        return altitud;
    }

    public void setAltitud(String altitud) {
        this.altitud = altitud;
    }

    /**
     * Returns "" when unset, so a missing parent id and an empty one look the same to callers.
     */
    public String getParentOrderItemId() {
        return parentOrderItemId==null?"":parentOrderItemId;
    }

    public void setParentOrderItemId(String parentOrderItemId) {
        this.parentOrderItemId = parentOrderItemId;
    }

    public String getTecnicoAsignado() {
        return tecnicoAsignado;
    }

    public void setTecnicoAsignado(String tecnicoAsignado) {
        this.tecnicoAsignado = tecnicoAsignado;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }


    /**
     * Backing field for both getDNSReverso and getDnsReverso.
     */
    private String dnsReverso;

    public String getDnsReverso() {
        return dnsReverso;
    }

    public void setDnsReverso(String dnsReverso) {
        this.dnsReverso = dnsReverso;
    }

    public String getCanal3Tap() {
        return canal3Tap;
    }

    public void setCanal3Tap(String canal3Tap) {
        this.canal3Tap = canal3Tap;
    }

    public String getCanal60Tap() {
        return canal60Tap;
    }

    public void setCanal60Tap(String canal60Tap) {
        this.canal60Tap = canal60Tap;
    }

    public String getCanalN() {
        return canalN;
    }

    public void setCanalN(String canalN) {
        this.canalN = canalN;
    }

    /**
     * The accessor names use "Cpe" but read and write canal60CPE. The errorCodeCPE, canal3CPE and
     * canal117CPE accessors below follow the same pattern.
     */
    public String getCanal60Cpe() {
        return canal60CPE;
    }

    public void setCanal60Cpe(String canal60Cpe) {
        this.canal60CPE = canal60Cpe;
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

    public void setOutOfBandStatusSNR(String outOfBandStatusSNR) {
        this.outOfBandStatusSNR = outOfBandStatusSNR;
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

    public void setErrorCodeCpe(String errorCodeCpe) {
        this.errorCodeCPE = errorCodeCpe;
    }

    public String getPowerLevelDownstreamReferencia() {
        return powerLevelDownstreamReferencia;
    }

    public void setPowerLevelDownstreamReferencia(String powerLevelDownstreamReferencia) {
        this.powerLevelDownstreamReferencia = powerLevelDownstreamReferencia;
    }

    public String getPowerLevelUpstreamReferencia() {
        return powerLevelUpstreamReferencia;
    }

    public void setPowerLevelUpstreamReferencia(String powerLevelUpstreamReferencia) {
        this.powerLevelUpstreamReferencia = powerLevelUpstreamReferencia;
    }

    public String getSignalToNoiceDownstreamReferencia() {
        return signalToNoiceDownstreamReferencia;
    }

    public void setSignalToNoiceDownstreamReferencia(String signalToNoiceDownstreamReferencia) {
        this.signalToNoiceDownstreamReferencia = signalToNoiceDownstreamReferencia;
    }

    public String getPowerLevelDownstreamActual() {
        return powerLevelDownstreamActual;
    }

    public void setPowerLevelDownstreamActual(String powerLevelDownstreamActual) {
        this.powerLevelDownstreamActual = powerLevelDownstreamActual;
    }

    public String getPowerLevelUpstreamActual() {
        return powerLevelUpstreamActual;
    }

    public void setPowerLevelUpstreamActual(String powerLevelUpstreamActual) {
        this.powerLevelUpstreamActual = powerLevelUpstreamActual;
    }

    /**
     * Reads and writes signalToNoiceDownstreamActual, despite the shorter accessor name.
     */
    public String getSignaToNoiceDownstreamActual() {
        return signalToNoiceDownstreamActual;
    }

    public void setSignaToNoiceDownstreamActual(String signaToNoiceDownstreamActual) {
        this.signalToNoiceDownstreamActual = signaToNoiceDownstreamActual;
    }



    public String getCmts() {
        return cmts;
    }

    public void setCmts(String cmts) {
        this.cmts = cmts;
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






    public String getCanal117Tap() {
        return canal117Tap;
    }

    public void setCanal117Tap(String canal117Tap) {
        this.canal117Tap = canal117Tap;
    }

    public String getCanal3Cpe() {
        return canal3CPE;
    }

    public void setCanal3Cpe(String canal3Cpe) {
        this.canal3CPE = canal3Cpe;
    }

    public String getCanal117Cpe() {
        return canal117CPE;
    }

    public void setCanal117Cpe(String canal117Cpe) {
        this.canal117CPE = canal117Cpe;
    }

    public String getInterfaceDownstream() {
        return interfaceDownstream;
    }

    public void setInterfaceDownstream(String interfaceDownstream) {
        this.interfaceDownstream = interfaceDownstream;
    }

    /**
     * Maps null to "", unlike its downstream counterpart getInterfaceDownstream, which returns the
     * raw field.
     */
    public String getInterfaceUpstreamDescription() {
        return interfaceUpstreamDescription==null?"":interfaceUpstreamDescription;
    }

    public void setInterfaceUpstreamDescription(String interfaceUpstreamDescription) {
        this.interfaceUpstreamDescription = interfaceUpstreamDescription;
    }


    public void setMacAddressMTA(String macAddressMTA) {
        this.macAddressMTA = macAddressMTA;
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

    /**
     * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
     * what getDdataByLabel searches.
     */
    public ArrayList<DynamicData> getDdata() {
        return ddata;
    }

    /**
     * Keeps the caller's list reference. Passing null makes getDdataByLabel return null for every
     * label.
     */
    public void setDdata(ArrayList<DynamicData> ddata) {
        this.ddata = ddata;
    }

    /**
     * Guarded against null and matches a substring rather than the whole value. "TV PREMIUM DVB
     * HD" gives true, while "premium dvb" gives false because the check is case-sensitive.
     */
    public boolean isPremiumDVB () {
        return getTipoServicio() != null && getTipoServicio().contains("PREMIUM DVB");
    }


    @Override
    public String toString()
    {
        // Brackets the service type and the line id: type "STB" and id "42" give "[STB - 42]".
        // Unset values print as "null" through string concatenation.
        return "[" + this.getTipoServicio() + " - " + this.getRowIdLinea() + "]";
    }


}
