/*
 * Plain carrier for a work order's status record, with every field a string behind matching
 * getters and setters; only getTechnician adds behaviour.
 */
package com.jalvevan.fieldservice.business;

@SuppressWarnings("unused")
public class WOStatus {

    private String available;
    private String dispatch;
    private String estado;
    private String lastUpdate;
    private String technician;
    private String timeStart;
    private String timeStop;
    private String username;


    private String wo2id;

    public String getAvailable() {
        return available;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    public String getDispatch() {
        return dispatch;
    }

    public void setDispatch(String dispatch) {
        this.dispatch = dispatch;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(String timeStart) {
        this.timeStart = timeStart;
    }

    public String getTimeStop() {
        return timeStop;
    }

    public void setTimeStop(String timeStop) {
        this.timeStop = timeStop;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getWo2id() {
        return wo2id;
    }

    public void setWo2id(String wo2id) {
        this.wo2id = wo2id;
    }

    /**
     * Returns "SIN TECNICO" when no technician is set but does not store it, so the field stays
     * null and a later setTechnician still applies. Callers cannot tell an unset technician from
     * one literally named that way.
     */
    public String getTechnician() {
        if (this.technician==null){
            return "SIN TECNICO";
        }
        return technician;
    }

    public void setTechnician(String technician) {
        this.technician = technician;
    }
}
