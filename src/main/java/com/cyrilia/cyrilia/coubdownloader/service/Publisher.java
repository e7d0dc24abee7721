/*
 * Callbacks a download uses to report its title, messages, errors, progress, toasts and
 * completion, plus access to a Context.
 */
package com.cyrilia.cyrilia.coubdownloader.service;

import android.content.Context;

import org.json.JSONObject;

public interface Publisher {
    void PublishTitle(String Title,JSONObject obj);
    void PublishMessage(String Message,JSONObject obj);
    void PublishError(String Title,String error,JSONObject obj);
    void publishProgress(int max,int current,JSONObject obj);
    void Toast(String msg);
    void onFinish(JSONObject obj);

    Context getContext();
}
