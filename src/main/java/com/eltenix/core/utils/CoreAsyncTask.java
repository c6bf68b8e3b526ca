/*
 * Posts one gzip-compressed body to a URL on a background thread and reports on the main thread
 * whether the server answered 200. doInBackground takes the Request given to execute. makeRequest
 * opens an HttpURLConnection without following redirects and writes the compressed bytes.
 * onPostExecute then hands the boolean to the OnRequestSend callback when one was given.
 */
package com.eltenix.core.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

class CoreAsyncTask extends AsyncTask<CoreAsyncTask.Request, Object, Boolean> {
    private OnRequestSend onRequestSend;

    CoreAsyncTask(OnRequestSend onRequestSend) {
        this.onRequestSend = onRequestSend;
    }

    interface OnRequestSend {
        void OnSend(boolean response);
    }

    static class Request {
        private String url;
        private String data;

        Request(String url, String data) {
            this.data = data;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public String getData() {
            return data;
        }

        /**
         * If compression throws, the raw bytes in the platform default charset are kept, and the
         * body then goes out uncompressed.
         */
        byte[] getZippedPostData() {
            byte[] postData = data.getBytes();

            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(os);
                gzip.write(data.getBytes());
                gzip.flush();
                // Closing the gzip stream writes its trailer, and the buffer is read only after
                // that; reading it earlier would yield an incomplete body.
                gzip.close();

                postData = os.toByteArray();
                os.close();

            } catch (Exception exc) {
            }
            return postData;
        }
    }


    @Override
    protected Boolean doInBackground(Request... params) {
        // Only the first request is sent; any others passed to execute are ignored.
        Request request = params[0];
        return makeRequest(request);
    }

    @Override
    protected void onPostExecute(Boolean response) {
        super.onPostExecute(response);
        Logger.d("OnPostExecute: " + response);
        if (onRequestSend != null)
            onRequestSend.OnSend(response);
    }

    private boolean makeRequest(Request request) {
        boolean response = false;
        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(request.getUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reply is reported as failure.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setDoOutput(true);

            outputStream = urlConnection.getOutputStream();
            outputStream.write(request.getZippedPostData());
            outputStream.flush();
            outputStream.close();

            // Only status exactly 200 counts as success; for example, 204 or 201 gives false.
            response = urlConnection.getResponseCode() == 200;
            Logger.d("Url: " + request.getUrl() + "\nPost: " + request.getData() + "\nCode: " + urlConnection.getResponseCode());
        } catch (Exception exc) {
            exc.printStackTrace();
            // URL, connection or I/O errors, including a timeout on the 10-second connect, give
            // false so the caller can keep the request.
            response = false;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
            if (outputStream != null) try {
                outputStream.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return response;
    }
}
