/*
 * Holds the name string for the download shared preferences.
 */
package com.cyrilia.cyrilia.coubdownloader.util;

public class GlobalConstants {
    public static final String DWONLOAD_SHARED_PREF = "cyrilia.com.coubdownloader.DWONLOAD_SHARED_PREF";
}
