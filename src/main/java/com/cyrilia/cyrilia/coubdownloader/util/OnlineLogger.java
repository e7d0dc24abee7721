/*
 * Sends JSON log entries by HTTP POST through one shared Volley queue. LogJson queues the request
 * and returns at once. The response status or error message is only passed to the local Log. The
 * endpoint comes from the system property "log.url", with a built-in default.
 */
package com.cyrilia.cyrilia.coubdownloader.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyrilia.cyrilia.coubdownloader.App;

import java.io.UnsupportedEncodingException;

public class OnlineLogger {

    private static final String url = System.getProperty("log.url", "https://logs-01.loggly.com/inputs/YOUR_LOGGLY_TOKEN/tag/http/");

    /**
     * Created when the class is first used, so App's context must already be available by then.
     */
    private static RequestQueue MyRequestQueue = Volley.newRequestQueue(App.getContext());

    public static void LogJson(final String jsonBody) {
        try {
            StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // response
                            Log.d("response:" + response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // response
                            Log.e("response:" + error.getMessage());
                        }
                    }
            ) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // A null body sends no body. UTF-8 is always supported, so the catch is
                        // not expected to run.
                        return jsonBody == null ? null : jsonBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // Reduces the response to its status code as text, such as "200", or "" when
                    // there is no response.
                    return Response.success( response != null ? String.valueOf(response.statusCode) : "",
                            HttpHeaderParser.parseCacheHeaders(response));
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }


            };
            // Any failure while building or queuing the request is dropped, so LogJson never
            // throws to its caller.
            MyRequestQueue.add(postRequest);
        } catch (Exception ignored) {

        }
    }
}
