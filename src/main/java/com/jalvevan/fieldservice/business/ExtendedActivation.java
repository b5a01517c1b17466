/*
 * Bean that groups an externalId and a serial with a list of ExtendedActivationParam code/value
 * pairs. The list is stored and returned as given, with no copy and no lazy creation, so getParams
 * returns null until params are set.
 */
package com.jalvevan.fieldservice.business;

import java.util.List;

public class ExtendedActivation {

    private String externalId;
    private String serial;
    private List<ExtendedActivationParam> params;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public List<ExtendedActivationParam> getParams() {
        return params;
    }

    public void setParams(List<ExtendedActivationParam> params) {
        this.params = params;
    }
}
