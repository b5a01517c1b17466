/*
 * Static configuration: a directory URL, boolean switches that can be reassigned at runtime,
 * string keys named SETTINGS_, and final flags.
 */
package com.jalvevan.fieldservice.flavors;

public class Constants {
    public static String FS_URL = "https://fieldservice.example/mobileCC-web/com.jalvevan.webresources/general/directory?customer=sample";

    /**
     * These are not final, so any code may change them while the app runs, and later readers see
     * the new value.
     */
    public static boolean IMP_CT = false,
            IMP_AMPLIA = true,
            IMP_AMPLIA_LAB = false,
            CHECK_LAT_LON = true;

    public static boolean USE_PROJECT_MODE = false;

    public static final String SETTINGS_VERSION_LAST = "VERSIONLAST",
            SETTINGS_VERSION_LAST_DATE = "VERSIONCHECK",
            SETTINGS_USERNAME = "USERNAME";

    /**
     * Compile-time constants, so branches guarded by these false values can be dropped by the
     * compiler.
     */
    public static final boolean DEMO = false;
    public static final boolean FORCE_UPDATE = false;
    public static final boolean _DEV_FEATURES = false;


}
