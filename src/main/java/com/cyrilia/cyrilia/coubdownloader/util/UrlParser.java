/*
 * Classifies input as Coub, Facebook, Instagram or other by matching substrings.
 */
package com.cyrilia.cyrilia.coubdownloader.util;

public class UrlParser {
    public static final int COUB=0;
    public static final int FACEBOOK=1;
    public static final int OTHER=2;
    public static final int INSTAGRAM=3;

    public static int parse(String str)
    {
        String urlStr = str.toLowerCase();

        // A bare six-character alphanumeric id such as "a1b2c3" also counts as Coub. This check
        // runs first, so it wins over the later ones.
        if( urlStr.contains("coub.com") || (urlStr.matches("^[a-zA-Z0-9]+$") && urlStr.length() == 6) ) return COUB;
        if(urlStr.contains("fb.com") || urlStr.contains("facebook.com")) return FACEBOOK;
        if(urlStr.contains("instagram.com")) return INSTAGRAM;
        return OTHER;
    }
}
