/*
 * Holds per-platform version strings; getAndroid replaces a null android value with an empty
 * string and stores it.
 */
package com.jalvevan.fieldservice.business;

public class Version {
    String android;
    String gui;
    String ios;

    public String getAndroid() {
        if(this.android == null){
            this.android = "";
        }
        return android;
    }
}
