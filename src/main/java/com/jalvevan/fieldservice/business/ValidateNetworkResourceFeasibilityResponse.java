/*
 * Models a nested feasibility reply. The outer object owns one
 * ValidateNetworkResourceFeasibility_response, which points to an ErrorHandler and a
 * ResponseFATList. Each ResponseFAT entry in that list carries AvailabilityDetails (a
 * ServingTerminal and SplitterDetails, each with its own ServingPortList) and TechnologyDetails
 * with VendorDetails. Every nested type except ErrorHandler is an inner class, so its instances
 * can only be made through an enclosing ValidateNetworkResourceFeasibilityResponse. Lists and
 * detail sub-objects are final and created with their owner, so their getters return a live,
 * non-null object that callers fill in place, while plain string fields stay null until a setter
 * runs.
 */
package com.jalvevan.fieldservice.business;

import java.util.ArrayList;

public class ValidateNetworkResourceFeasibilityResponse {

    /**
     * Created with the outer object and never replaced, so every call to the getter returns this
     * same instance.
     */
    private final ValidateNetworkResourceFeasibility_response validateNetworkResourceFeasibility_response = new ValidateNetworkResourceFeasibility_response();

    public ValidateNetworkResourceFeasibility_response getValidateNetworkResourceFeasibility_response() {
        return validateNetworkResourceFeasibility_response;
    }

    public class ValidateNetworkResourceFeasibility_response{
        /**
         * The field shares its type's name; it has a getter but no setter here, so it stays null
         * unless code in this package assigns it directly.
         */
        ErrorHandler ErrorHandler;
        /**
         * Null until setResponseFATList is called, so callers reading it must expect null.
         */
        ResponseFATList responseFATList;

        public ResponseFATList getResponseFATList() {
            return responseFATList;
        }

        public void setResponseFATList(ResponseFATList responseFATList) {
            this.responseFATList = responseFATList;
        }

        public ErrorHandler getErrorHandler() {
            return ErrorHandler;
        }
    }

    /**
     * Thin holder for the FAT entries; the getter hands out the backing list itself, so adding to
     * that list changes this object.
     */
    public class ResponseFATList{
        private final ArrayList<ResponseFAT> responseFAT = new ArrayList<>();

        public ArrayList<ResponseFAT> getResponseFAT() {
            return responseFAT;
        }
    }

    public class ResponseFAT{
        private String fatSiteName;
        private String fatShelfName;
        private String svcLocAddress;
        private String svcLocName;
        private String svcLocCity;
        private String svcLocCountry;
        private String svcLocRegion;
        private String hasAutomation;
        private String isMDUUnit;
        private String isSecondaryCustomer;
        private String ampliaNetwork;
        /**
         * Both detail objects are created with the entry, so getAvailabilityDetails and
         * getTechnologyDetails never return null and are filled through their own setters.
         */
        private final AvailabilityDetails availabilityDetails = new AvailabilityDetails();
        private final TechnologyDetails technologyDetails = new TechnologyDetails();

        /**
         * Shortens the service address to its first two comma-separated pieces: "Av Norte 123,Dept
         * 4,Lima" gives "Av Norte 123,Dept 4", and "Av Norte 123" comes back whole. String.split
         * drops trailing empty pieces, so "Av Norte 123," has one piece and is returned unchanged.
         * A null address makes split throw, and the catch then returns null.
         */
        public String toString(){
            try {
                String[] parts = this.svcLocAddress.split(",");
                if(parts.length>=2) return parts[0] + "," + parts[1];
                return this.svcLocAddress;
            }catch (Exception e){
                return this.svcLocAddress;
            }
        }

        public String getFatSiteName() {
            return fatSiteName;
        }

        public String getFatShelfName() {
            return fatShelfName;
        }

        public String getSvcLocAddress() {
            return svcLocAddress;
        }

        public String getSvcLocName() {
            return svcLocName;
        }

        public String getSvcLocCity() {
            return svcLocCity;
        }

        public String getSvcLocCountry() {
            return svcLocCountry;
        }

        public String getSvcLocRegion() {
            return svcLocRegion;
        }

        public String getHasAutomation() {
            return hasAutomation;
        }

        public String getIsMDUUnit() {
            return isMDUUnit;
        }

        public String getIsSecondaryCustomer() {
            return isSecondaryCustomer;
        }

        public String getAmpliaNetwork() {
            return ampliaNetwork;
        }


        public AvailabilityDetails getAvailabilityDetails() {
            return availabilityDetails;
        }

        public void setFatSiteName(String fatSiteName) {
            this.fatSiteName = fatSiteName;
        }

        public void setFatShelfName(String fatShelfName) {
            this.fatShelfName = fatShelfName;
        }

        public void setSvcLocAddress(String svcLocAddress) {
            this.svcLocAddress = svcLocAddress;
        }

        public void setSvcLocName(String svcLocName) {
            this.svcLocName = svcLocName;
        }

        public void setSvcLocCity(String svcLocCity) {
            this.svcLocCity = svcLocCity;
        }

        public void setSvcLocCountry(String svcLocCountry) {
            this.svcLocCountry = svcLocCountry;
        }

        public void setSvcLocRegion(String svcLocRegion) {
            this.svcLocRegion = svcLocRegion;
        }

        public void setHasAutomation(String hasAutomation) {
            this.hasAutomation = hasAutomation;
        }

        public void setIsMDUUnit(String isMDUUnit) {
            this.isMDUUnit = isMDUUnit;
        }

        public void setIsSecondaryCustomer(String isSecondaryCustomer) {
            this.isSecondaryCustomer = isSecondaryCustomer;
        }

        public void setAmpliaNetwork(String ampliaNetwork) {
            this.ampliaNetwork = ampliaNetwork;
        }

        public TechnologyDetails getTechnologyDetails() {
            return technologyDetails;
        }

    }

    /**
     * Groups the serving terminal and splitter data; both parts are created here and are never
     * null.
     */
    public class AvailabilityDetails{
        private final ServingTerminal servingTerminal = new ServingTerminal();
        private final SplitterDetails splitterDetails = new SplitterDetails();

        public ServingTerminal getServingTerminal() {
            return servingTerminal;
        }

        public SplitterDetails getSplitterDetails() {
            return splitterDetails;
        }
    }

    public class ServingTerminal{
        private String servSiteName;
        private String servShelfName;
        /**
         * This port list is its own instance, separate from the one in SplitterDetails.
         */
        private final ServingPortList servingPortList = new ServingPortList();

        public String getServSiteName() {
            return servSiteName;
        }

        public String getServShelfName() {
            return servShelfName;
        }

        public ServingPortList getServingPortList() {
            return servingPortList;
        }

        public void setServSiteName(String servSiteName) {
            this.servSiteName = servSiteName;
        }

        public void setServShelfName(String servShelfName) {
            this.servShelfName = servShelfName;
        }

    }

    /**
     * Wraps a mutable port list that the getter shares by reference; ServingTerminal and
     * SplitterDetails each hold a distinct instance.
     */
    public class ServingPortList{
        private final ArrayList<ServingPort> servingPort = new ArrayList<>();

        public ArrayList<ServingPort> getServingPort() {
            return servingPort;
        }
    }

    public class ServingPort{
        private String name;
        private String position;
        private String slot;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public String getSlot() {
            return slot;
        }

        public void SetSlot(String slot) {
            this.slot = slot;
        }

        @Override
        public String toString() {
            // Renders "position - name": position "3" and name "PON3" give "3 - PON3", and an
            // unset field appears as the text null.
            return position + " - " + this.name;
        }
    }

    public class SplitterDetails{
        private String dsaSiteName;
        private String splitterName;
        private final ServingPortList servingPortList = new ServingPortList();

        public String getDsaSiteName() {
            return dsaSiteName;
        }

        public String getSplitterName() {
            return splitterName;
        }

        public ServingPortList getServingPortList() {
            return servingPortList;
        }

        public void setDsaSiteName(String dsaSiteName) {
            this.dsaSiteName = dsaSiteName;
        }

        public void setSplitterName(String splitterName) {
            this.splitterName = splitterName;
        }

    }

    public class TechnologyDetails{
        private String accessTechnology;
        private final VendorDetails vendorDetails = new VendorDetails();

        /**
         * Private, so only code inside the outer class, such as the ResponseFAT field initializer,
         * can create it.
         */
        private TechnologyDetails() {}

        public String getAccessTechnology() {
            return accessTechnology;
        }

        public void setAccessTechnology(String accessTechnology) {
            this.accessTechnology = accessTechnology;
        }

        public VendorDetails getVendorDetails() {
            return vendorDetails;
        }
    }

    /**
     * Vendor and OLT fields are plain strings; one instance is created per TechnologyDetails.
     */
    public class VendorDetails{
        private String vendorName;
        private String vendorDescription;
        private String oltType;
        private String oltModel;

        public String getVendorName() {
            return vendorName;
        }

        public void setVendorName(String vendorName) {
            this.vendorName = vendorName;
        }

        public String getVendorDescription() {
            return vendorDescription;
        }

        public void setVendorDescription(String vendorDescription) {
            this.vendorDescription = vendorDescription;
        }

        public String getOltType() {
            return oltType;
        }

        public void setOltType(String oltType) {
            this.oltType = oltType;
        }

        public String getOltModel() {
            return oltModel;
        }

        public void setOltModel(String oltModel) {
            this.oltModel = oltModel;
        }
    }

    /**
     * Static, unlike the other nested types, so it can be created without an enclosing response.
     * Its fields have only getters here: returnCode reads 0 and the strings read null unless set
     * some other way.
     */
    static public class ErrorHandler{
        private int returnCode;
        private String returnMessage;
        private String timeStamp;

        public String getTimeStamp() {
            return timeStamp;
        }

        public int getReturnCode() {
            return returnCode;
        }

        public String getReturnMessage() {
            return returnMessage;
        }


    }

}
