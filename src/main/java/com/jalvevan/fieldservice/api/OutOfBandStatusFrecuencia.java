/*
 * Plain mutable bean pairing a CustomerData with a DeviceData. Both start null until their setters
 * are called.
 */
package com.jalvevan.fieldservice.api;

public class OutOfBandStatusFrecuencia {
  private CustomerData customerData;
  private DeviceData deviceData;

  public CustomerData getCustomerData() {
    return customerData;
  }

  public void setCustomerData(CustomerData customerData) {
    this.customerData = customerData;
  }

  public DeviceData getDeviceData() {
    return deviceData;
  }

  public void setDeviceData(DeviceData deviceData) {
    this.deviceData = deviceData;
  }
}
