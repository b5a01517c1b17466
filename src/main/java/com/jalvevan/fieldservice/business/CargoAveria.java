/*
 * Bean of three String fields, chargeNumber, contratoCargo and tipoCargo, each read and written
 * through a plain getter and setter with no checks; all start as null.
 */
package com.jalvevan.fieldservice.business;

public class CargoAveria {
    private String chargeNumber;
    private String contratoCargo;
    private String tipoCargo;

    public String getChargeNumber() {
        return chargeNumber;
    }

    public void setChargeNumber(String chargeNumber) {
        this.chargeNumber = chargeNumber;
    }

    public String getTipoCargo() {
        return tipoCargo;
    }

    public void setTipoCargo(String tipoCargo) {
        this.tipoCargo = tipoCargo;
    }

    public String getContratoCargo() {
        return contratoCargo;
    }

    public void setContratoCargo(String contratoCargo) {
        this.contratoCargo = contratoCargo;
    }
}
