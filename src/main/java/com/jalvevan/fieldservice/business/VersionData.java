/*
 * Pairs a customer with its Version, which getVersions creates lazily so callers never receive
 * null.
 */
package com.jalvevan.fieldservice.business;

public class VersionData {
    String customer;
    Version versions;

    public Version getVersions() {
        if(this.versions==null) this.versions = new Version();
        return versions;
    }
}
