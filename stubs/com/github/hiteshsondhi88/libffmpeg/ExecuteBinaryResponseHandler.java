package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for the FFmpeg library's command callbacks: onStart, one onProgress per line that
 * ffmpeg prints, onSuccess or onFailure with the whole output, then onFinish.
 */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
