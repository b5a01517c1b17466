/*
 * Gives the expected serial length: 12 with prefix ADTN, otherwise 13.
 */
package com.jalvevan.fieldservice;

public class FtthUtils {

    public static int serialRequiredLength(String serialNumber) {
        if (serialNumber.startsWith("ADTN")) {
            return 12;
        } else {
            return 13;
        }
    }
}
