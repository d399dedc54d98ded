package com.sollavo.v2.utils;

import android.os.AsyncTask;

import com.sollavo.core.utils.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks in the background whether a link answers: a 2xx or 3xx HTTP answer is valid, an error
 * answer or no answer invalid. The listener hears the outcome on the main thread.
 */
public class LinkChecker extends AsyncTask<Void, Void, Boolean> {
    /**
     * This applies separately to connecting and to waiting for the status, so a silent host fails
     * after about 10 s at each step.
     */
    private static final int TIMEOUT_MS = 10000;

    public interface ResponseListener {
        void valid();

        void invalid();
    }

    private final String mUrl;
    private final ResponseListener mListener;

    public LinkChecker(String url, ResponseListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            // only the status line is read, so an endless stream is not downloaded
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // HttpURLConnection follows same-protocol redirects by default, so the code seen is
            // mostly the final one.
            return code >= 200 && code < 400;
        } catch (IOException | RuntimeException e) {
            Logger.logE("LinkChecker: " + mUrl + " " + e);
            return false;
        } finally {
            // The connection is null when the URL or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean valid) {
        // doInBackground returns true or false on every path, so unboxing here never meets null.
        if (valid) {
            mListener.valid();
        } else {
            mListener.invalid();
        }
    }
}
