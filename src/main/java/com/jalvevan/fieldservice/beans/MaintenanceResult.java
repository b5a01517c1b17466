/*
 * Mutable bean pairing a DLOObject with a result string. Both fields start null and change only
 * through their setters.
 */
package com.jalvevan.fieldservice.beans;

import com.jalvevan.fieldservice.business.DLOObject;

public class MaintenanceResult {
  private DLOObject dloobject;
  private String result;

  public DLOObject getDloobject() {
    return dloobject;
  }

  public void setDloobject(DLOObject dloobject) {
    this.dloobject = dloobject;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }
}
