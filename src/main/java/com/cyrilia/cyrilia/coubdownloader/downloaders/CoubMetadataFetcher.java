/*
 * Reads the body of an HTTP GET response as one string, either synchronously through fetch or on
 * an AsyncTask worker thread through the inner task. Both paths open the connection, return a
 * "Server returned HTTP ..." text for any status other than 200, and join the response lines
 * without separators. After the URL is parsed, failures come back as the exception's text instead
 * of being thrown, so the returned string may be page data or an error message.
 */
package com.cyrilia.cyrilia.coubdownloader.downloaders;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * this class is responsible for fetching Coub Metadata.
 */

public class CoubMetadataFetcher {
    /**
     * Only a malformed URL escapes as an exception, because new URL runs before the try; every
     * later failure is returned as text.
     */
    public String fetch(String url) throws MalformedURLException {
        //open connection to coub to fetch metadata
        String jsonData;
        URL theUrl = new URL(url);
        StringBuilder responseData = new StringBuilder();
        InputStream input = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) theUrl.openConnection();
            connection.connect();

            // expect HTTP 200 OK, otherwise return the error report
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();

            connection.getContentLength();
            input = connection.getInputStream();

            //fetch page data
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line;
            // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                responseData.append(line);
            }
            reader.close();

            // Assigned only on the success path; every other path returns from the try or the
            // catch, so jsonData is always set at the final return.
            jsonData = responseData.toString();
        } catch (Exception e) {
            // return the error text instead of the data
            return e.toString();
        } finally {
            // A failed close is ignored so that disconnect still runs.
            try {
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }


            if (connection != null)
                connection.disconnect();
        }
        return jsonData;
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing fetcher; it performs the same
     * request as fetch but takes an already parsed URL.
     */
    public class DataFetcherTask extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... params) {
            StringBuilder responseData = new StringBuilder();
            InputStream input = null;
            HttpURLConnection connection = null;
            try {
                // Only the first URL given to execute is used; with none, the index error is
                // caught and returned as text.
                connection = (HttpURLConnection) params[0].openConnection();
                connection.connect();

                // expect HTTP 200 OK, otherwise return the error report
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

                connection.getContentLength();
                input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    responseData.append(line);
                }
                reader.close();
                return responseData.toString();
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }


                if (connection != null)
                    connection.disconnect();
            }
        }

        /**
         * The string from doInBackground arrives here on the main thread and is not used.
         */
        @Override
        protected void onPostExecute(String result) {
        }
    }
}
