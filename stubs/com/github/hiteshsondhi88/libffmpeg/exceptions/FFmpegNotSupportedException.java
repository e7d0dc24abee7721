package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stand-in for the FFmpeg library's exception for a device that cannot run its binary.
 */
public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
