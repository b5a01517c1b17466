/*
 * Holds one snapshot of readings about a device as a plain bean. Each private field has a getter
 * and a setter that read or write it directly, with no validation, parsing or derived values.
 * Nothing is computed between fields, so related readings (the memory figures, the usage rates,
 * the three address strings) stay consistent only if whoever fills them keeps them so. Until a
 * setter runs, int and long fields read 0, doubles read 0.0, booleans read false, and the strings
 * and the list read null.
 */
package com.jalvevan.fieldservice.api;

import java.util.List;

public class DeviceData {
    private boolean deviceStatus;
    /**
     * The field name starts with "is", so the getter is isPrivate() and the setter is setPrivate
     * with an aPrivate parameter.
     */
    private boolean isPrivate;
    private boolean lock;
    /**
     * An int, unlike sleepTime and timestamp, which are longs, so it holds at most 2,147,483,647.
     */
    private int upTime;
    private String eventName;
    private String program;
    private String resolution;
    private String aisIp;
    /**
     * The three Occurpy memory fields, ramUsage and totalRam are separate ints; no sum or rate is
     * derived from them here.
     */
    private int applicationOccurpyMemory;
    private String active;
    private int systemOccurpyMemory;
    private String customerName;
    private String deployId;
    private String city;
    private String esn;
    private String tvMaxResolution;
    /**
     * tunerStr and tunerQlt are ints stored as given, with no scale applied.
     */
    private int tunerStr;
    private int tunerQlt;
    private String dataFlow;
    private int totalRam;
    private int totalMemory;
    /**
     * Latitude and longitude default to 0.0, so an unset position cannot be told apart from a real
     * reading of 0.0, 0.0.
     */
    private double longitude;
    private String ipAddr;
    private String soundModel;
    private int volume;
    private String preference;
    private String hdmi;
    /**
     * The leading underscore carries into the accessor names get_id and set_id.
     */
    private String _id;
    private String ntpAddress;
    private String rcuVersion;
    private String ipv6Address;
    /**
     * Stored as given, not computed. For example, ramUsage 512 with totalRam 2048 does not make
     * this 25 unless a caller sets it.
     */
    private int ramUsageRate;
    private int ramUsage;
    private String channel;
    private String csn;
    private String network;
    private String tenantCode;
    /**
     * Like storage, a plain int with no unit conversion applied here.
     */
    private int storageUsage;
    private String ipv4Address;
    private String model;
    private int storage;
    private String buildVersion;
    /**
     * A long, so values above the int limit of 2,147,483,647 are kept without overflow.
     */
    private long timestamp;
    private String language;
    private String sn;
    /**
     * Kept as text, so any number inside it is not parsed here.
     */
    private String speed;
    private double latitude;
    /**
     * The list reference is stored and returned as is, with no copy, so changes made through one
     * holder of it show in the other.
     */
    private List<BluetoothDevice> bluetooths;
    private String country;
    private String standby;
    private String region;
    private String rcuModel;
    private int cpuTemp;
    private String operator;
    private int cpuUsage;
    private String ssid;
    private boolean bluetoothStatus;
    private long sleepTime;
    private int otherOccurpyMemory;
    private String wifiFrequency;
    private int bluetoothSignalStrength;
    /**
     * Signal strengths are ints with no range check, so negative values are stored as given.
     */
    private int wifiSignalStrength;
    private boolean wifi;

    /**
     * The empty constructor lets an instance exist before any setter fills it.
     */
    public DeviceData() {
    }

    public int getWifiSignalStrength() {
        return wifiSignalStrength;
    }

    public void setWifiSignalStrength(int wifiSignalStrength) {
        this.wifiSignalStrength = wifiSignalStrength;
    }

    public String getWifiFrequency() {
        return wifiFrequency;
    }

    public void setWifiFrequency(String wifiFrequency) {
        this.wifiFrequency = wifiFrequency;
    }

    /**
     * wifi is a separate flag from ssid, wifiFrequency and wifiSignalStrength. Nothing here keeps
     * them in step, so wifi can be false while an ssid is set.
     */
    public boolean isWifi() {
        return wifi;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getUpTime() {
        return upTime;
    }

    public void setUpTime(int upTime) {
        this.upTime = upTime;
    }

    /**
     * tvMaxResolution and resolution are both strings; nothing here compares them.
     */
    public String getTvMaxResolution() {
        return tvMaxResolution;
    }

    public void setTvMaxResolution(String tvMaxResolution) {
        this.tvMaxResolution = tvMaxResolution;
    }

    public int getTunerStr() {
        return tunerStr;
    }

    public void setTunerStr(int tunerStr) {
        this.tunerStr = tunerStr;
    }

    public int getTunerQlt() {
        return tunerQlt;
    }

    public void setTunerQlt(int tunerQlt) {
        this.tunerQlt = tunerQlt;
    }

    public int getTotalRam() {
        return totalRam;
    }

    public void setTotalRam(int totalRam) {
        this.totalRam = totalRam;
    }

    /**
     * totalMemory and totalRam are separate ints; neither is derived from the other here.
     */
    public int getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(int totalMemory) {
        this.totalMemory = totalMemory;
    }

    /**
     * Returns the raw long; no Date conversion is made here.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public int getSystemOccurpyMemory() {
        return systemOccurpyMemory;
    }

    public void setSystemOccurpyMemory(int systemOccurpyMemory) {
        this.systemOccurpyMemory = systemOccurpyMemory;
    }

    public int getStorageUsage() {
        return storageUsage;
    }

    public void setStorageUsage(int storageUsage) {
        this.storageUsage = storageUsage;
    }

    /**
     * storage and storageUsage are independent; storageUsage is not checked against storage, so it
     * may exceed it.
     */
    public int getStorage() {
        return storage;
    }

    public void setStorage(int storage) {
        this.storage = storage;
    }

    public String getStandby() {
        return standby;
    }

    public void setStandby(String standby) {
        this.standby = standby;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getSoundModel() {
        return soundModel;
    }

    public void setSoundModel(String soundModel) {
        this.soundModel = soundModel;
    }

    /**
     * sn, csn, esn and deployId are separate strings with no format check here.
     */
    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * sleepTime is a long while upTime is an int, so comparing them widens upTime to long.
     */
    public long getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRcuVersion() {
        return rcuVersion;
    }

    public void setRcuVersion(String rcuVersion) {
        this.rcuVersion = rcuVersion;
    }

    public String getRcuModel() {
        return rcuModel;
    }

    public void setRcuModel(String rcuModel) {
        this.rcuModel = rcuModel;
    }

    public int getRamUsageRate() {
        return ramUsageRate;
    }

    public void setRamUsageRate(int ramUsageRate) {
        this.ramUsageRate = ramUsageRate;
    }

    /**
     * Setting ramUsage does not update ramUsageRate, so both are set separately when one changes.
     */
    public int getRamUsage() {
        return ramUsage;
    }

    public void setRamUsage(int ramUsage) {
        this.ramUsage = ramUsage;
    }

    public String getProgram() {
        return program;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public String getPreference() {
        return preference;
    }

    public void setPreference(String preference) {
        this.preference = preference;
    }

    public int getOtherOccurpyMemory() {
        return otherOccurpyMemory;
    }

    public void setOtherOccurpyMemory(int otherOccurpyMemory) {
        this.otherOccurpyMemory = otherOccurpyMemory;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getNtpAddress() {
        return ntpAddress;
    }

    public void setNtpAddress(String ntpAddress) {
        this.ntpAddress = ntpAddress;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns 0.0 when setLongitude was never called.
     */
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * With getter isPrivate and setter setPrivate, JavaBeans naming gives the property the name
     * "private" rather than "isPrivate".
     */
    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    /**
     * ipv6Address, ipv4Address and ipAddr are three independent strings; setting one leaves the
     * others unchanged.
     */
    public String getIpv6Address() {
        return ipv6Address;
    }

    public void setIpv6Address(String ipv6Address) {
        this.ipv6Address = ipv6Address;
    }

    public String getIpv4Address() {
        return ipv4Address;
    }

    public void setIpv4Address(String ipv4Address) {
        this.ipv4Address = ipv4Address;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getHdmi() {
        return hdmi;
    }

    public void setHdmi(String hdmi) {
        this.hdmi = hdmi;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEsn() {
        return esn;
    }

    public void setEsn(String esn) {
        this.esn = esn;
    }

    /**
     * deviceStatus is a boolean while standby and active are strings; no mapping between them is
     * made here.
     */
    public boolean isDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(boolean deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getDeployId() {
        return deployId;
    }

    public void setDeployId(String deployId) {
        this.deployId = deployId;
    }

    public String getDataFlow() {
        return dataFlow;
    }

    public void setDataFlow(String dataFlow) {
        this.dataFlow = dataFlow;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCsn() {
        return csn;
    }

    public void setCsn(String csn) {
        this.csn = csn;
    }

    public int getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    /**
     * cpuTemp and cpuUsage are ints with no unit or range applied here.
     */
    public int getCpuTemp() {
        return cpuTemp;
    }

    public void setCpuTemp(int cpuTemp) {
        this.cpuTemp = cpuTemp;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    /**
     * bluetoothStatus is not derived from the bluetooths list, so it can be true while that list
     * is null or empty.
     */
    public boolean isBluetoothStatus() {
        return bluetoothStatus;
    }

    public void setBluetoothStatus(boolean bluetoothStatus) {
        this.bluetoothStatus = bluetoothStatus;
    }

    public int getBluetoothSignalStrength() {
        return bluetoothSignalStrength;
    }

    public void setBluetoothSignalStrength(int bluetoothSignalStrength) {
        this.bluetoothSignalStrength = bluetoothSignalStrength;
    }

    public int getApplicationOccurpyMemory() {
        return applicationOccurpyMemory;
    }

    public void setApplicationOccurpyMemory(int applicationOccurpyMemory) {
        this.applicationOccurpyMemory = applicationOccurpyMemory;
    }

    public String getAisIp() {
        return aisIp;
    }

    public void setAisIp(String aisIp) {
        this.aisIp = aisIp;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    /**
     * By JavaBeans naming, get_id and set_id expose a property named "_id".
     */
    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Returns the stored list itself, which is null until setBluetooths runs.
     */
    public List<BluetoothDevice> getBluetooths() {
        return bluetooths;
    }

    /**
     * Keeps the caller's list reference; passing null makes getBluetooths return null again.
     */
    public void setBluetooths(List<BluetoothDevice> bluetooths) {
        this.bluetooths = bluetooths;
    }
}
