/*
 * Stand-in for the Fast Android Networking library's request and its POST builder. Sends the POST
 * with its headers and JSON body off the main thread and calls the listener back on the main Looper:
 * a 2xx reply parsed as JSON goes to onResponse; any other status gives an ANError with that status
 * and the reply's body; no connection (or a reply that is not JSON) gives an ANError with code 0.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PostRequestBuilder collects the URL, headers, body and content type, and build() hands them to
 * the private constructor, which keeps the builder's header map itself rather than a copy, so
 * later addHeaders calls on that builder still reach the request. Unlike the library, which also
 * offers GET, PUT and other methods and string or array replies, this stub offers only POST,
 * answered through getAsJSONObject.
 */
public class ANRequest {

    private final String url;
    private final Map<String, String> headers;
    private final String body;
    private final String contentType;

    private ANRequest(PostRequestBuilder builder) {
        url = builder.url;
        headers = builder.headers;
        body = builder.body;
        contentType = builder.contentType;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        AndroidNetworking.executor.execute(() -> {
            int code = 0;
            String reply = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                } else if (body != null) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    if (body != null) out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                reply = in == null ? "" : read(in);
                if (code < 200 || code > 299) {
                    ANError error = new ANError(code, reply, connection.getResponseMessage());
                    main.post(() -> listener.onError(error));
                    return;
                }
                JSONObject json = new JSONObject(reply);
                main.post(() -> listener.onResponse(json));
            } catch (IOException e) {
                ANError error = new ANError(0, null, e.toString());
                main.post(() -> listener.onError(error));
            } catch (JSONException e) {
                ANError error = new ANError(0, reply, e.toString());
                main.post(() -> listener.onError(error));
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) bytes.write(buffer, 0, n);
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static class PostRequestBuilder {

        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String body;
        private String contentType;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject json) {
            body = json.toString();
            return this;
        }

        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Every request gets its own worker thread at once, so the priority does not reorder them.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
