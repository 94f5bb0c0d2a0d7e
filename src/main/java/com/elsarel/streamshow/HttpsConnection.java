package com.elsarel.streamshow;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Client of another device's ProxyServer and ExportServer. It trusts the app's own certificate
 * from nanohttpd.bks, and the host name is not checked since the servers are reached by IP.
 * get and post return the body of a 200 answer, otherwise null. An interrupted thread ends the
 * call with InterruptedException.
 */
public class HttpsConnection {
    private static final int TIMEOUT_MILLIS = 3000;
    private final Context mContext;

    public HttpsConnection(Context context) {
        mContext = context;
    }

    public String get(String url) throws Exception {
        return request(url, null);
    }

    /**
     * Sends the body as raw JSON with its charset and length, so NanoHTTPD hands it to the
     * server as postData.
     */
    public String post(String url, String body) throws Exception {
        return request(url, body);
    }

    private String request(String url, String body) throws Exception {
        if (Thread.interrupted()) throw new InterruptedException();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream keyStream = mContext.getAssets().open("nanohttpd.bks")) {
            keyStore.load(keyStream, "KEYSTORE_PASSWORD".toCharArray());
        }
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier((hostname, session) -> true);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) response.write(buffer, 0, n);
            }
            if (Thread.interrupted()) throw new InterruptedException();
            return response.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
