/*
 * A single Code/Value pair of Strings. The no-argument constructor leaves both fields null for the
 * setters to fill; the two-argument constructor sets both at once.
 */
package com.jalvevan.fieldservice.business;

public class ExtendedActivationParam {

    private String Code;
    private String Value;

    public ExtendedActivationParam() {

    }

    public ExtendedActivationParam(String code, String value) {
        this.Code = code;
        this.Value = value;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }
}
