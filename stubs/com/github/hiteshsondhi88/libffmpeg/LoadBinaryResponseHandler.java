package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for the FFmpeg library's load callbacks; FFmpeg.loadBinary calls them on the main
 * thread.
 */
public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
