/*
 * Holds the text values for one node: the node value, the cmts value, the intDownstream and
 * intUpstream values and a latitude/longitude pair. Every field is a String with a plain getter
 * and setter, so coordinates are kept exactly as given, with no parsing, validation or default,
 * and unset fields read as null.
 */
package com.jalvevan.fieldservice.business;

public class NodeData {

    private String node;
    private String cmts;
    private String intDownstream;
    private String intUpstream;
    private String latitude;
    private String longitude;

    public String getCmts() {
        return this.cmts;
    }

    public void setCmts(String cmts) {
        this.cmts = cmts;
    }

    public String getIntDownstream() {
        return this.intDownstream;
    }

    public void setIntDownstream(String intDownstream) {
        this.intDownstream = intDownstream;
    }

    public String getIntUpstream() {
        return this.intUpstream;
    }

    public void setIntUpstream(String intUpstream) {
        this.intUpstream = intUpstream;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getNode() {
        return this.node;
    }

    public void setNode(String node) {
        this.node = node;
    }

}
