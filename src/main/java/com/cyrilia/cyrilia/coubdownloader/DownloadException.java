/*
 * Checked exception that only carries a message string.
 */
package com.cyrilia.cyrilia.coubdownloader;

public class DownloadException extends Exception {
    public DownloadException(String msg) {
        super(msg);
    }
}
