package com.jalvevan.fieldservice.business;

/**
 * File attached to a work order. A null mimeType makes the gallery treat filename as a full path.
 */
public class Archivo {
    private String uuid;
    private String filename;
    /**
     * mimeType and fecha have no setters, so they keep whatever deserialization gave them.
     */
    private String mimeType;
    private Long fecha;
    private String wo2id;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Long may be null; unboxing it unchecked throws NullPointerException.
     */
    public Long getFecha() {
        return fecha;
    }

    public String getWo2id() {
        return wo2id;
    }

    public void setWo2id(String wo2id) {
        this.wo2id = wo2id;
    }
}
