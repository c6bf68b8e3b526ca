/*
 * Runs one Request on a background thread and passes its Response to the OnRequestSend callback on
 * the main thread. The URL is built at send time with the SDKClient secret key, so signing uses
 * the key that is current then. Any exception becomes code -1 with no body.
 */
package com.eltenix.core.network;

import android.os.AsyncTask;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request off the main thread, a POST when it has a body and a GET otherwise, and hands
 * the response to the callback on the main thread.
 */
public class CoreAsyncTask extends AsyncTask<Request, Void, Response> {
    private final OnRequestSend onRequestSend;

    public CoreAsyncTask(OnRequestSend onRequestSend) {
        this.onRequestSend = onRequestSend;
    }

    @Override
    protected Response doInBackground(Request... requests) {
        Request request = requests[0];
        HttpURLConnection connection = null;
        try {
            // getUrl may add the "s" signature, which is why it takes the secret key here.
            connection = (HttpURLConnection) new URL(request.getUrl(SDKClient.getInstance().getSecretKey())).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(30 * 1000);
            // Setting output when there is a body makes HttpURLConnection send a POST; without a
            // body the request stays a GET.
            if (request.getPostData() != null) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(request.getPostData());
                outputStream.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null, hence the
            // null check below.
            InputStream inputStream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (inputStream != null) {
                byte[] chunk = new byte[4096];
                // The loop stops once read returns -1 or 0, and only the bytes read in each pass
                // are appended.
                for (int n; (n = inputStream.read(chunk)) > 0; ) {
                    body.write(chunk, 0, n);
                }
                inputStream.close();
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new Response(code, body.toString("UTF-8"));
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Request failed: " + e);
            // -1 is never an HTTP code, so callers can tell a request with no answer from any
            // server reply.
            return new Response(-1, null);
        } finally {
            if (connection != null) {
                // This runs after both success and failure, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        // With a null callback the response is discarded.
        if (onRequestSend != null) {
            onRequestSend.OnSend(response);
        }
    }
}
