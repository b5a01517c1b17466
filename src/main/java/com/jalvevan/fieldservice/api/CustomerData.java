/*
 * Plain bean for a customer's account readings: credit limit, balance and status as strings, plus
 * lists of payments, packages, npvr packages and booted devices. Each getter returns the stored
 * reference and each setter replaces it without copying. All fields stay null until set.
 */
package com.jalvevan.fieldservice.api;

import java.util.List;

public class CustomerData {

    /**
     * Credit limit and balance are kept as text, so any arithmetic on them needs parsing by the
     * caller.
     */
    private String vodCreditLimit;
    private String vodBalance;
    /**
     * This list is null, not empty, until setVodPayments runs, so code that iterates it needs a
     * null check.
     */
    private List<VodPayment> vodPayments;
    private String status;
    private String provisionedLocation;
    /**
     * packages and npvrPackages are separate lists; setting one does not change the other.
     */
    private List<String> packages;
    private List<BootedDevice> bootedDevices;
    private List<String> npvrPackages;

    public CustomerData() {
    }

    public List<VodPayment> getVodPayments() {
        return vodPayments;
    }

    public void setVodPayments(List<VodPayment> vodPayments) {
        this.vodPayments = vodPayments;
    }

    public String getVodCreditLimit() {
        return vodCreditLimit;
    }

    public void setVodCreditLimit(String vodCreditLimit) {
        this.vodCreditLimit = vodCreditLimit;
    }

    public String getVodBalance() {
        return vodBalance;
    }

    public void setVodBalance(String vodBalance) {
        this.vodBalance = vodBalance;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProvisionedLocation() {
        return provisionedLocation;
    }

    public void setProvisionedLocation(String provisionedLocation) {
        this.provisionedLocation = provisionedLocation;
    }

    public List<String> getPackages() {
        return packages;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public List<String> getNpvrPackages() {
        return npvrPackages;
    }

    public void setNpvrPackages(List<String> npvrPackages) {
        this.npvrPackages = npvrPackages;
    }

    public List<BootedDevice> getBootedDevices() {
        return bootedDevices;
    }

    public void setBootedDevices(List<BootedDevice> bootedDevices) {
        this.bootedDevices = bootedDevices;
    }
}
