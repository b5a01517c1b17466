/*
 * Carries one service-account record as deserialized from JSON. Each field is bound through
 * @SerializedName to a key with spaces or mixed case, such as "Account Number" or
 * "SessionTimeout". Every scalar value, including VLAN tags, IP addresses, masks and the timeout,
 * is kept as a String, so numeric or address handling is left to the caller. The nested
 * OLTMeasures object brings the optical readings along with the account data, and the error code
 * and message share the same object.
 */
package com.jalvevan.fieldservice.api;

import com.google.gson.annotations.SerializedName;

public class SBAN {
  /**
   * The JSON key must match the annotation text exactly, spaces and capitals included. Renaming
   * the Java field is harmless, but editing the annotation changes which key is read.
   */
  @SerializedName("Account Number")
  private String accountNumber;
  @SerializedName("Service Number")
  private String serviceNumber;
  @SerializedName("Subscriber Name")
  private String subscriberName;
  @SerializedName("SVLAN")
  private String svlan;
  @SerializedName("CVLAN")
  private String cvlan;
  @SerializedName("Service Status")
  private String serviceStatus;
  @SerializedName("Node Name")
  private String nodeName;
  @SerializedName("Position")
  private String position;
  @SerializedName("Ont Id")
  private String ontId;
  @SerializedName("Plan Name")
  private String planName;

  /**
   * Static addressing values are stored as text exactly as received and are not parsed or
   * validated here.
   */
  @SerializedName("Static IP Address")
  private String staticIpAddress;
  @SerializedName("Static Mask")
  private String staticMask;
  @SerializedName("Static Network")
  private String staticNetwork;
  @SerializedName("Static Network Mask")
  private String staticNetworkMask;
  @SerializedName("SessionTimeout")
  private String sessionTimeout;
  @SerializedName("Vprn")
  private String vprn;
  /**
   * Deserialized from a nested object under "OLT Measures". It stays null when that key is absent,
   * so callers must check it before calling isOntRxPowerValid or any getter.
   */
  @SerializedName("OLT Measures")
  private OLTMeasures oltMeasures;

  /**
   * Error details arrive in the same object as the account fields, and nothing here ties them
   * together or checks them.
   */
  @SerializedName("Error Code")
  private String errorCode;
  @SerializedName("Error Message")
  private String errorMessage;

  /**
   * A no-argument constructor lets the deserializer build an empty instance and fill its fields by
   * reflection.
   */
  public SBAN() {
  }

  public String getAccountNumber() {
    return accountNumber;
  }

  public void setAccountNumber(String accountNumber) {
    this.accountNumber = accountNumber;
  }

  public String getServiceNumber() {
    return serviceNumber;
  }

  public void setServiceNumber(String serviceNumber) {
    this.serviceNumber = serviceNumber;
  }

  public String getSubscriberName() {
    return subscriberName;
  }

  public void setSubscriberName(String subscriberName) {
    this.subscriberName = subscriberName;
  }

  public String getSvlan() {
    return svlan;
  }

  public void setSvlan(String svlan) {
    this.svlan = svlan;
  }

  public String getCvlan() {
    return cvlan;
  }

  public void setCvlan(String cvlan) {
    this.cvlan = cvlan;
  }

  public String getServiceStatus() {
    return serviceStatus;
  }

  public void setServiceStatus(String serviceStatus) {
    this.serviceStatus = serviceStatus;
  }

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public String getOntId() {
    return ontId;
  }

  public void setOntId(String ontId) {
    this.ontId = ontId;
  }

  public String getPlanName() {
    return planName;
  }

  public void setPlanName(String planName) {
    this.planName = planName;
  }

  public String getStaticIpAddress() {
    return staticIpAddress;
  }

  public void setStaticIpAddress(String staticIpAddress) {
    this.staticIpAddress = staticIpAddress;
  }

  public String getStaticMask() {
    return staticMask;
  }

  public void setStaticMask(String staticMask) {
    this.staticMask = staticMask;
  }

  public String getStaticNetwork() {
    return staticNetwork;
  }

  public void setStaticNetwork(String staticNetwork) {
    this.staticNetwork = staticNetwork;
  }

  public String getStaticNetworkMask() {
    return staticNetworkMask;
  }

  public void setStaticNetworkMask(String staticNetworkMask) {
    this.staticNetworkMask = staticNetworkMask;
  }

  public String getSessionTimeout() {
    return sessionTimeout;
  }

  public void setSessionTimeout(String sessionTimeout) {
    this.sessionTimeout = sessionTimeout;
  }

  public String getVprn() {
    return vprn;
  }

  public void setVprn(String vprn) {
    this.vprn = vprn;
  }

  public OLTMeasures getOltMeasures() {
    return oltMeasures;
  }

  public void setOltMeasures(OLTMeasures oltMeasures) {
    this.oltMeasures = oltMeasures;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
