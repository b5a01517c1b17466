/*
 * Character and length checks for plate, splitter and NAP codes, which allow only ASCII letters,
 * digits and hyphens. Plates and splitters are limited to 20 characters, NAP codes to 40. The
 * "Full" variants reject null or empty input before calling the base checks.
 */
package com.jalvevan.fieldservice;

import java.util.regex.Pattern;

public class ValidationUtils {

    /**
     * find() looks for any one disallowed character, so true means invalid. An empty string
     * returns false.
     */
    public static boolean checkNonAlphanumeric(String str) {
        Pattern p = Pattern.compile("[^a-zA-Z0-9]");
        return p.matcher(str).find();
    }

    /**
     * Same as above but allows hyphens, so "AB-12" gives false and "AB 12" gives true.
     */
    public static boolean checkNonAlphanumericSimbols(String str) {
        Pattern p = Pattern.compile("[^a-zA-Z0-9\\-]");
        return p.matcher(str).find();
    }

    public static boolean ampliaIsValidPlate(String serialNumber) {
        if (serialNumber == null || serialNumber.isEmpty() || serialNumber.length() > 20)
            return false;
        else
            return !ValidationUtils.checkNonAlphanumericSimbols(serialNumber);
    }

    /**
     * Accepts the empty string and throws on null, so callers needing a value use
     * ampliaIsFullValidSplitter.
     */
    public static boolean ampliaIsValidSplitter(String serialNumber) {
        return (serialNumber.length() <= 20 && !ValidationUtils.checkNonAlphanumericSimbols(serialNumber));
    }

    public static boolean ampliaIsFullValidSplitter(String serialNumber) {
        if (serialNumber == null || serialNumber.isEmpty())
            return false;
        else
            return ampliaIsValidSplitter(serialNumber);
    }

    public static boolean ampliaIsValidNap(String nap) {
        if (nap.length() > 40) return false;

        // disallow any invalid character
        return !ValidationUtils.checkNonAlphanumericSimbols(nap);
    }

    public static boolean ampliaIsFullValidNap(String nap) {
        if (nap == null || nap.isEmpty())
            return false;
        else
            return ampliaIsValidNap(nap);
    }
}
