/*
 * Three setters fill the fields, and no getters are declared, so nothing in this class reads them
 * back.
 */
package com.jalvevan.fieldservice.business;

/**
 * Push token registration sent to appid/put.
 */
public class AppID {
    private String os;
    private String appid;
    private String username;

    public void setOs(String os) {
        this.os = os;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
