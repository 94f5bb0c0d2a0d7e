/*
 * Runs an embedded HTTPS server that hands out one fixed configuration string. The constructor
 * loads a BKS keystore from the app's assets and turns it into an SSL server socket factory with
 * NanoHTTPD's helper. It then starts listening immediately, so a constructed instance is already
 * serving until stop() is called.
 */
package com.elsarel.streamshow;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

//A simple embedded HTTPS server that serves the current config
public class ExportServer extends NanoHTTPD {
    private static final String TAG = "==> ExportServer";
    private final String config;

    public ExportServer(Context context, int port, String content) throws Exception {
        super(port);
        this.config = content;

        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream keystoreStream = context.getAssets().open("nanohttpd.bks")) {
            keystore.load(keystoreStream, "KEYSTORE_PASSWORD".toCharArray());
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keystore, "KEYSTORE_PASSWORD".toCharArray());
        final SSLServerSocketFactory factory = NanoHTTPD.makeSSLSocketFactory(keystore, keyManagerFactory);
        this.makeSecure(factory, null);
        // Starts a non-daemon listener thread that uses NanoHTTPD's standard socket read timeout.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            Method method = session.getMethod();
            String url = session.getUri();
            // Only GET /get_config returns the config, with NanoHTTPD's default OK status and HTML
            // type. Any other method or path, and any exception while reading the request, gets
            // the same plain-text 404.
            if (Method.GET.equals(method)) {
                if (url.equals("/get_config")) {
                    return newFixedLengthResponse(config);
                }
            }

            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT FOUND!");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT FOUND!");
        }
    }

    @Override
    public void stop() {
        super.stop();
    }
}
