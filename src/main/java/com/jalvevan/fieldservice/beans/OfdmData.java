/*
 * Builds one OFDM channel record from a list of coded attributes by matching the suffix of each
 * code. It then judges the record valid from two status strings.
 */
package com.jalvevan.fieldservice.beans;

import com.jalvevan.fieldservice.business.GenericAttribute;

import java.util.List;

public class OfdmData {
  private int idx;
  private String plc;
  private String rxMer;
  private String freq;
  private String rxPower;

  /**
   * Null input gives null, while an empty list gives an object with idx 0 and null strings. A
   * later attribute with the same suffix overwrites an earlier one. A non-numeric ".ID" value
   * throws NumberFormatException out of this method.
   */
  public static OfdmData fromValues(List<GenericAttribute> attributes) {
    if (attributes == null) return null;

    OfdmData ofdm = new OfdmData();
    for (GenericAttribute p : attributes ) {
      if (p.getCode().endsWith(".ID")) {
        ofdm.setIdx(Integer.parseInt(p.getValue()));
      }
      if (p.getCode().endsWith(".PLC")) {
        ofdm.setPlc(p.getValue());
      }
      if (p.getCode().endsWith(".RX MER")) {
        ofdm.setRxMer(p.getValue());
      }
      if (p.getCode().endsWith(".RX POWER")) {
        ofdm.setRxPower(p.getValue());
      }
      if (p.getCode().endsWith(".FREQ")) {
        ofdm.setFreq(p.getValue());
      }
    }

    return ofdm;
  }

  public OfdmData() {
  }

  public int getIdx() {
    return idx;
  }

  public void setIdx(int idx) {
    this.idx = idx;
  }

  public String getPlc() {
    return plc;
  }

  public void setPlc(String plc) {
    this.plc = plc;
  }

  public String getRxMer() {
    return rxMer;
  }

  public void setRxMer(String rxMer) {
    this.rxMer = rxMer;
  }

  public String getFreq() {
    return freq;
  }

  public void setFreq(String freq) {
    this.freq = freq;
  }

  public String getRxPower() {
    return rxPower;
  }

  public void setRxPower(String rxPower) {
    this.rxPower = rxPower;
  }

  /**
   * Requires both the RX MER and RX POWER values to end with "Correcto". PLC, frequency and index
   * are not checked.
   */
  public boolean isValid() {
    return rxMer != null && rxMer.endsWith("Correcto") &&
      rxPower != null && rxPower.endsWith("Correcto");
  }
}
