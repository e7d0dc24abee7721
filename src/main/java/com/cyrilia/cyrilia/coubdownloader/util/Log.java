/*
 * Logging wrapper with a fixed tag. While DEBUG is false, every method returns without logging
 * anything.
 */
package com.cyrilia.cyrilia.coubdownloader.util;

public class Log {
    private static final String tag = "mdlog";

    public static final boolean DEBUG = false;

    public static void v(String msg)
    {
        if(DEBUG)
            android.util.Log.v(tag,msg);
    }

    public static void d(String msg)
    {
        if(DEBUG)
            android.util.Log.d(tag,msg);
    }

    public static void e(String msg)
    {
        if(DEBUG)
            android.util.Log.e(tag,msg);
    }

    public static void i(String msg)
    {
        if(DEBUG)
            android.util.Log.i(tag,msg);
    }
}
