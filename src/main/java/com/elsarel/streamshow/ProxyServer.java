/*
 * Runs an HTTPS server that lets remote clients ask this device to restream camera sources. A
 * client posts a stream description, and the server resolves the source URL, either directly or
 * through a NetIP or Onvif profile query. A LibVLC player then re-serves the source on a free
 * local port, and that port is returned in the reply. Players are shared per source URL and
 * transport through the streams map, and each ClientResource records which of one client's stream
 * ids use which ProxyStream. Removal paths lock streams before a stream's client list.
 */
package com.elsarel.streamshow;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class ProxyServer extends NanoHTTPD {

    private final static String TAG = "==> ProxyServer";

    // by default expires after 80 seconds
    private final static int EXPIRES_MILLIS = 1000 * 80;

    private final Context mContext;

    /**
     * Keyed by client id; entries are created on the first setup or clear request for an id, and
     * no code here removes them.
     */
    private final Map<String, ClientResource> clientMap = new HashMap<>();

    /**
     * URL, ProxyStream
     */
    final Map<String, ProxyStream> streams = new HashMap<>();

    private final LibVLC libVlc;

    /**
     * Loads a BKS keystore from the assets, switches the server to TLS with it, starts listening,
     * and only then creates LibVLC; a failure in any step throws, which ProxyService uses to try
     * its next port.
     */
    public ProxyServer(Context context, int port) throws Exception {
        super(port);
        mContext = context;

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream keyStream = mContext.getAssets().open("nanohttpd.bks")) {
            keyStore.load(keyStream, "KEYSTORE_PASSWORD".toCharArray());
        }
        KeyManagerFactory keyManagerFactory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
        makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory), null);
        // Passing false runs NanoHTTPD's listener thread as a non-daemon thread.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);

        // These options apply to every player created from this LibVLC instance.
        ArrayList<String> options = new ArrayList<>();
        options.add("--rtsp-timeout=0");
        options.add("--rtsp-frame-buffer-size=500000");
        libVlc = new LibVLC(mContext, options);
    }

    /**
     * Dispatches by method and path; parseBody places a plain (non-form) POST body under
     * "postData". A missing body, any exception, or an unknown path all end in a 404.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();

        try {
            if (session.getMethod() == Method.GET) {
                switch (session.getUri()) {
                    case "/get_device":
                        return newFixedLengthResponse(getDeviceResponse());
                }
            } else if (session.getMethod() == Method.POST) {
                switch (session.getUri()) {
                    case "/setup_stream":
                        session.parseBody(files);
                        return setupStream(files.get("postData"));
                    case "/clear_stream":
                        session.parseBody(files);
                        return clearStream(files.get("postData"));
                    case "/ping":
                        session.parseBody(files);
                        return ping(files.get("postData"));
                }
            }
        } catch (Exception ignored) {}
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT FOUND!");
    }

    /**
     * Stops accepting connections first, then clears every shared stream; a copy of the keys is
     * iterated because clearResources removes entries from streams.
     */
    @Override
    public void stop() {
        super.stop();
        Set<String> urlSet = streams.keySet();
        for (String url : urlSet.toArray(new String[0])) {
            try {
                ProxyStream proxyStream = streams.get(url);
                if (proxyStream != null) proxyStream.clearResources();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Removes all streams of the given client.
     * @param clientId client identifier
     */
    private void clearClientResource(String clientId) {
        ClientResource clientResource = clientMap.get(clientId);
        if (clientResource != null) {
            for (int streamId : clientResource.clientStreams.keySet()) {
                clientResource.removeStream(streamId);
            }
        }
    }

    /**
     * Returns the existing entry for the id, or creates and registers one; the name given at
     * creation is kept, and clearStream creates entries with a null name.
     */
    private ClientResource getClientResource(String clientId, String clientName) {
        ClientResource clientResource = clientMap.get(clientId);
        if (clientResource == null) {
            clientResource = new ClientResource(clientId, clientName);
            clientMap.put(clientId, clientResource);
        }
        return clientResource;
    }

    /**
     * Replies with the stored device id, empty if none is saved, and the manufacturer and model
     * joined by a space.
     */
    private String getDeviceResponse() throws JSONException {
        String proxyId = AppHelper.loadSharedPref(mContext, "device_id", "");
        String proxyName = Build.MANUFACTURER + " " + Build.MODEL;
        JSONObject postData = new JSONObject();
        postData.put("id", proxyId);
        postData.put("name", proxyName);
        return postData.toString();
    }

    /**
     * Pushes the stream's expiry EXPIRES_MILLIS further out. The reply is OK whenever the client
     * is known, even if it has no stream with that id. An unknown client or bad JSON gives 404.
     */
    private Response ping(String postData) {
        try {
            JSONObject obj = new JSONObject(postData);
            String clientId = obj.getString("clientId");
            int streamId = obj.getInt("streamId");
            ClientResource clientResource = clientMap.get(clientId);
            if (clientResource != null) {
                ProxyStream s = clientResource.clientStreams.get(streamId);
                if (s != null) s.setExpiration();
                return newFixedLengthResponse("OK");
            }
        } catch (Exception ignored) {}
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT FOUND!");
    }

    /**
     * Releases the client's use of one stream id; through ProxyStream.put the shared player stops
     * only if no other use remains. An unknown id still answers OK.
     */
    private Response clearStream(String postData) {
        try {
            JSONObject obj = new JSONObject(postData);
            String clientId = obj.getString("clientId");
            int streamId = obj.getInt("streamId");
            ClientResource clientResource = getClientResource(clientId, null);
            clientResource.removeStream(streamId);
            return newFixedLengthResponse("OK");
        } catch (Exception ignored) {}
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT FOUND!");
    }

    /**
     * Rejects requests meant for another device by comparing proxyId with the stored device id. It
     * then drops any stream this client already had under the same id, because addStream would
     * overwrite that mapping without releasing it.
     */
    private Response setupStream(String postData) {
        try {
            JSONObject requestJson = new JSONObject(postData);
            String proxyId = requestJson.getString("proxyId");
            String thisProxyId = AppHelper.loadSharedPref(mContext, "device_id", null);
            if (!proxyId.equals(thisProxyId)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "PROXY MISMATCH!");
            }

            String clientId = requestJson.getString("clientId");
            String clientName = requestJson.getString("clientName");
            int streamId = requestJson.getJSONObject("stream").getInt("id");

            ClientResource clientResource = getClientResource(clientId, clientName);
            clientResource.removeStream(streamId);

            JSONObject stream = setupStreamView(requestJson.getJSONObject("stream"), clientResource);

            JSONObject responseJson = new JSONObject();
            responseJson.put("proxyId", proxyId);
            responseJson.put("clientId", clientId);
            responseJson.put("stream", stream);

            return newFixedLengthResponse(responseJson.toString());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "NOT FOUND!");
        }
    }

    /**
     * A stream object with xaddrs is resolved through a device profile query, otherwise its url is
     * used directly; any failure yields an empty object, so the reply still succeeds but carries
     * no port.
     */
    private JSONObject setupStreamView(JSONObject stream, ClientResource clientResource) {
        JSONObject streamInfo = new JSONObject();
        try {
            if (stream.has("xaddrs")) { // onvif
                streamInfo = setupOnvifStream(stream, clientResource);
            } else {
                streamInfo = setupRegularStream(stream, clientResource);
            }
        } catch (Exception ignored) {}
        return streamInfo;
    }

    /**
     * Fills a Camera with the address and credentials and asks the device for its low and high
     * stream URLs, using NetIP when isXm is true and Onvif otherwise; a failed query throws, which
     * setupStreamView turns into an empty result.
     */
    private JSONObject setupOnvifStream(JSONObject stream, ClientResource clientResource) throws JSONException, NetworkErrorException {
        int streamId = stream.getInt("id");
        boolean qualityLow = stream.getBoolean("qualityLow");
        boolean rtspTcp = stream.getBoolean("rtspTcp");
        String xaddrs = stream.getString("xaddrs");
        String username = stream.getString("username");
        String password = stream.getString("password");

        Camera camera = new Camera();
        camera.xaddrs = xaddrs;
        camera.username = username;
        camera.password = password;
        camera.highUrl = "";
        camera.lowUrl = "";

        String lowUrl;
        String highUrl;
        if (camera.isXm()) {
            NetIP netIP = new NetIP();
            if (!netIP.parseProfile(camera)) {
                throw new NetworkErrorException("connection failed");
            }
            netIP.release();

            lowUrl = camera.lowUrl;
            highUrl = camera.highUrl;
        } else {
            Onvif onvif = new Onvif();
            if (!onvif.parseProfile(camera)) {
                throw new NetworkErrorException("onvif connection failed");
            }
            onvif.release();

            if (camera.lowUrl.isEmpty() && camera.highUrl.isEmpty()) {
                throw new NetworkErrorException("onvif invalid response");
            }

            // Only this branch embeds the credentials in the URLs; the NetIP branch uses the URLs
            // exactly as parseProfile set them.
            lowUrl = AppHelper.urlWithCredentials(camera.lowUrl, camera.username, camera.password);
            highUrl = AppHelper.urlWithCredentials(camera.highUrl, camera.username, camera.password);
        }

        // When one URL is missing, the other quality is forced regardless of the request: no low
        // URL selects high, and no high URL selects low.
        if (lowUrl == null) qualityLow = false;
        else if (highUrl == null) qualityLow = true;

        String streamUrl = qualityLow ? lowUrl : highUrl;
        int streamPort = startProxyStream(streamUrl, rtspTcp, clientResource, streamId);

        JSONObject streamInfo = new JSONObject();
        streamInfo.put("id", streamId);
        streamInfo.put("port", streamPort);
        // The reply echoes the resolved URLs and the quality actually used, so a client can see
        // when its qualityLow choice was overridden.
        if (lowUrl != null) streamInfo.put("lowUrl", lowUrl);
        if (highUrl != null) streamInfo.put("highUrl", highUrl);
        streamInfo.put("qualityLow", qualityLow);
        return streamInfo;
    }

    /**
     * Restreams the given url as is; the reply holds only the id and the local port.
     */
    private JSONObject setupRegularStream(JSONObject stream, ClientResource clientResource) throws JSONException {
        int streamId = stream.getInt("id");
        boolean rtspTcp = stream.getBoolean("rtspTcp");
        int streamPort = startProxyStream(stream.getString("url"), rtspTcp, clientResource, streamId);

        JSONObject streamInfo = new JSONObject();
        streamInfo.put("id", streamId);
        streamInfo.put("port", streamPort);
        return streamInfo;
    }

    /**
     * Binds a socket to port 0 so the system picks an unused port, reads that port and closes the
     * socket; returns 0 if binding fails.
     */
    private int getFreePort() {
        int port = 0;
        try {
            ServerSocket socket = new ServerSocket(0);
            port = socket.getLocalPort();
            socket.close();
        } catch (Exception ignored) {}
        return port;
    }

    /**
     * Either joins an existing stream with the same URL and transport, returning its port and
     * releasing the unneeded player, or registers a new ProxyStream. For a new stream it
     * configures VLC to serve the source on the new port. Registration happens under the streams
     * lock so concurrent requests for one source share a single player; media setup and play run
     * after the lock is released.
     */
    private synchronized int startProxyStream(String url, boolean rtspTcp, ClientResource clientResource, int streamId) {
        MediaPlayer mediaPlayer = new MediaPlayer(libVlc);
        int freePort = getFreePort();
        ProxyStream proxyStream;

        synchronized (streams) {
            // For example, one URL requested with rtspTcp true and with rtspTcp false gives two
            // separate keys, "<url>-true" and "<url>-false", and so two players.
            String streamKey = url + "-" + rtspTcp;
            proxyStream = streams.get(streamKey);
            if (proxyStream != null) {
                mediaPlayer.release();
                clientResource.addStream(streamId, proxyStream);
                return proxyStream.port;
            }
            // addStream also adds this client to the stream's list and starts its expiry window.
            proxyStream = new ProxyStream(streamKey, mediaPlayer, freePort);
            clientResource.addStream(streamId, proxyStream);
            streams.put(streamKey, proxyStream);
        }

        Media media = new Media(libVlc, Uri.parse(url));
        // Hardware decoding is enabled but not forced, and 600 ms of network caching is requested.
        media.setHWDecoderEnabled(true, false);
        media.addOption(":network-caching=600");

        if (url.contains("rtsp://")) {
            media.addOption(":sout=#rtp{sdp=rtsp://:" + freePort + "}");
        } else if (url.contains("http://")) {
            media.addOption(":sout=#standard{access=http,mux=ogg,dst=:" + freePort + "}");
        } else {
            media.addOption(":sout=#standard{access=http,mux=ogg,dst=:" + freePort + "}");
        }

        // sout-all streams all elementary streams of the source rather than one per kind.
        media.addOption(":sout-all");
        media.addOption(":sout-keep");

        if (rtspTcp) media.addOption(":rtsp-tcp");

        mediaPlayer.setMedia(media);
        // The listener drives expiry checks and cleanup; releasing media after setMedia is fine
        // because the player holds its own reference.
        mediaPlayer.setEventListener(new VideoListener(proxyStream));
        media.release();
        mediaPlayer.play();

        return freePort;
    }

    /**
     * Stops and releases on a background thread so callers holding the streams lock aren't
     * blocked; release gets its own thread, which is waited for up to 10 seconds and then
     * interrupted.
     */
    private void stopProxyStream(MediaPlayer mediaPlayer) {
        new Thread(() -> {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                Thread t = new Thread(mediaPlayer::release);
                t.start();
                try { t.join(1000 * 10); } catch (Exception ignored) {}
                if (t.isAlive()) t.interrupt();
            }
        }).start();
    }

    /**
     * Builds one entry per shared stream with the names of its clients; the regex strips the
     * transport suffix, so "<url>-true" becomes "<url>". A name is null for a client first seen
     * through clear_stream.
     */
    List<StreamStat> getStreamStats() {
        List<StreamStat> stats = new ArrayList<>();
        Set<String> urlSet = streams.keySet();
        for (String streamKey : urlSet.toArray(new String[0])) {
            ProxyStream proxyStream = streams.get(streamKey);
            if (proxyStream == null) continue;
            String url = streamKey.replaceAll("(-true|-false)$", "");
            StreamStat stream = new StreamStat(url);
            for (ClientResource clientResource : proxyStream.clientResources) {
                stream.clients.add(clientResource.clientName);
            }
            stats.add(stream);
        }
        return stats;
    }

    /**
     * A restreamed source shared by clients; its player is stopped once no client uses it.
     */
    private class ProxyStream {
        /**
         * A client appears here once per stream id it maps to this stream, because get adds
         * without checking; put removes one occurrence, so the player stops only after every use
         * is released.
         */
        final List<ClientResource> clientResources = new ArrayList<>();
        /**
         * Holds the streams key (URL plus transport suffix), not the bare source URL, so removals
         * target the exact entry.
         */
        String url;
        MediaPlayer player;
        int port;
        /**
         * Wall-clock time in milliseconds after which checkExpired clears the stream.
         */
        long expires;

        ProxyStream(String url, MediaPlayer player, int port) {
            this.url = url;
            this.player = player;
            this.port = port;
        }

        /**
         * Records one use by a client and restarts the expiry window.
         */
        void get(ClientResource clientResource) {
            synchronized (clientResources) {
                clientResources.add(clientResource);
                setExpiration();
            }
        }

        void put(ClientResource clientResource) {
            // The stream leaves the list with its last client, where its player is stopped.
            synchronized (streams) {
                synchronized (clientResources) {
                    clientResources.remove(clientResource);
                    if (clientResources.isEmpty()) {
                        stopProxyStream(player);
                        // remove(url, this) drops the entry only while it still maps to this
                        // object, so a newer stream registered under the same key survives.
                        streams.remove(url, this);
                    }
                }
            }
        }

        void setExpiration() {
            expires = System.currentTimeMillis() + EXPIRES_MILLIS;
        }

        /**
         * Called only from player time-change events, so an idle stream is cleared while its
         * player keeps reporting progress.
         */
        void checkExpired() {
            if (expires < System.currentTimeMillis()) {
                clearResources();
            }
        }

        /**
         * Unregisters the stream, then makes each remaining client drop it; every removeStream
         * call removes that client from clientResources through put, so the loop ends, and the
         * last removal stops the player.
         */
        void clearResources() {
            synchronized (streams) {
                streams.remove(url, this);
            }
            while (!clientResources.isEmpty()) clientResources.get(0).removeStream(this);
        }
    }

    /**
     * Per-client map from the client's own stream ids to the shared streams; several ids may map
     * to one stream.
     */
    private class ClientResource {
        private final String clientId;
        private final String clientName;
        private final Map<Integer, ProxyStream> clientStreams = new HashMap<>();

        ClientResource(String clientId, String clientName) {
            this.clientId = clientId;
            this.clientName = clientName;
        }

        /**
         * Overwrites any earlier mapping for the id without releasing it.
         */
        void addStream(int streamId, ProxyStream proxyStream) {
            synchronized (clientStreams) {
                clientStreams.put(streamId, proxyStream);
                proxyStream.get(this);
            }
        }

        // Should be called in synchronized block.
        private void removeStreamInternal(int streamId, ProxyStream proxyStream) {
            clientStreams.remove(streamId);
            proxyStream.put(this);
        }

        /**
         * An id this client doesn't have is ignored.
         */
        void removeStream(int streamId) {
            synchronized (streams) {
                ProxyStream proxyStream = clientStreams.get(streamId);
                if (proxyStream != null) {
                    removeStreamInternal(streamId, proxyStream);
                }
            }
        }

        /**
         * Removes every id of this client that maps to the stream, releasing one use per id; if
         * none matches, it still calls put once so the client leaves the stream's list and the
         * clearResources loop advances.
         */
        void removeStream(ProxyStream proxyStream) {
            if (proxyStream == null) return;
            synchronized (streams) {
                // Keys are copied because removeStreamInternal removes entries from clientStreams
                // during the loop.
                Integer[] keys = clientStreams.keySet().toArray(new Integer[0]);
                boolean removed = false;
                for (int streamId : keys) {
                    ProxyStream stream = clientStreams.get(streamId);
                    if (proxyStream == stream) {
                        removeStreamInternal(streamId, stream);
                        removed = true;
                    }
                }
                if (!removed) proxyStream.put(this);
            }
        }
    }

    /**
     * A Stopped event clears the stream for all its clients; TimeChanged, which fires repeatedly
     * during playback, is where expiry is checked.
     */
    private class VideoListener implements MediaPlayer.EventListener {
        private final ProxyStream proxyStream;

        VideoListener(ProxyStream proxyStream) {
            this.proxyStream = proxyStream;
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Stopped:
                    proxyStream.clearResources();
                    break;
                case MediaPlayer.Event.TimeChanged:
                    proxyStream.checkExpired();
                    break;
            }
        }
    }
}
