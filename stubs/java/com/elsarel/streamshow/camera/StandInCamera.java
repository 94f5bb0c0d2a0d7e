/*
 * Stand-in IP camera for runs and tests on this machine: it binds 127.0.0.1 only and answers ONVIF
 * (SOAP over HTTP, WS-Discovery), the DVRIP protocol that NetIP speaks (TCP and its UDP
 * discovery), a snapshot JPEG over HTTP and a media TCP port. Its PTZ state (presets, tours, home)
 * lives in memory while it runs and is shared by both protocols; the home position is the
 * camera's own and always there.
 * Standalone: java -cp target/classes com.elsarel.streamshow.camera.StandInCamera [user] [password]
 * [onvifPort] [netipPort] [mediaPort]
 */
package com.elsarel.streamshow.camera;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInCamera {

    public static final String HOST = "127.0.0.1";
    public static final int MAX_PRESETS = 20;
    public static final int MAX_TOURS = 4;

    public final String name = "StandIn";
    public final String user;
    public final String password;
    public int onvifPort;
    public int netipPort;
    public int mediaPort;
    /** Reboots asked for since the start, by either protocol. */
    public int reboots;

    // PTZ state; guarded by this
    public final Map<Integer, String> presets = new TreeMap<>();
    final Map<Integer, Tour> tours = new TreeMap<>();
    public float panVelocity, tiltVelocity, zoomVelocity;
    final byte[] jpeg = makeJpeg();

    private final List<Closeable> closeables = new ArrayList<>();
    private HttpServer http;

    static final class Tour {
        String name = "";
        String state = "Idle";
        boolean autoStart;
        int recurringTime = 1;
        int recurringDuration = 60;
        String direction = "Forward";
        final List<int[]> spots = new ArrayList<>(); // {preset, stay time in seconds}
    }

    private StandInCamera(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Starts every service; a port of 0 takes a free one, read back from the fields. */
    public static StandInCamera start(String user, String password, int onvifPort, int netipPort,
            int mediaPort) throws IOException {
        StandInCamera cam = new StandInCamera(user, password);
        try {
            cam.startAll(onvifPort, netipPort, mediaPort);
        } catch (IOException e) {
            cam.stop();
            throw e;
        }
        return cam;
    }

    private void startAll(int onvifPort, int netipPort, int mediaPort) throws IOException {
        InetAddress host = InetAddress.getByName(HOST);
        ServerSocket media = new ServerSocket(mediaPort, 50, host);
        closeables.add(media);
        this.mediaPort = media.getLocalPort();
        thread(() -> acceptLoop(media, this::drain));

        ServerSocket netip = new ServerSocket(netipPort, 50, host);
        closeables.add(netip);
        this.netipPort = netip.getLocalPort();
        NetIpResponder netIpResponder = new NetIpResponder(this);
        thread(() -> acceptLoop(netip, netIpResponder::serve));
        NetIpResponder.enableSharedDiscoveryPort();
        DatagramSocket netipDiscovery = udp(NetIpResponder.DISCOVERY_PORT);
        thread(() -> netIpResponder.discoveryLoop(netipDiscovery));

        http = HttpServer.create(new InetSocketAddress(host, onvifPort), 50);
        this.onvifPort = http.getAddress().getPort();
        OnvifResponder onvif = new OnvifResponder(this);
        http.createContext("/", onvif::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.start();
        DatagramSocket wsDiscovery = udp(OnvifResponder.DISCOVERY_PORT);
        thread(() -> onvif.discoveryLoop(wsDiscovery));
    }

    /** A UDP socket on 127.0.0.1:port that shares the port with other reuse-address sockets. */
    private DatagramSocket udp(int port) throws IOException {
        DatagramChannel channel = DatagramChannel.open();
        closeables.add(channel);
        channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        channel.bind(new InetSocketAddress(HOST, port));
        return channel.socket();
    }

    public void stop() {
        if (http != null) http.stop(0);
        for (Closeable c : closeables) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public String xaddrs() {
        return "http://" + HOST + ":" + onvifPort + "/onvif/device_service";
    }

    String streamUri(boolean high) {
        return "rtsp://" + HOST + ":" + mediaPort + "/" + (high ? "profile_1" : "profile_2");
    }

    String snapshotUri() {
        return "http://" + HOST + ":" + onvifPort + "/snapshot.jpg";
    }

    synchronized void reboot() {
        reboots++;
        panVelocity = tiltVelocity = zoomVelocity = 0;
        for (Tour tour : tours.values()) tour.state = "Idle";
    }

    /** The lowest free key from first up to max, or -1. */
    static int freeKey(Map<Integer, ?> map, int first, int max) {
        for (int i = first; i <= max; i++) if (!map.containsKey(i)) return i;
        return -1;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "stand-in camera");
        t.setDaemon(true);
        t.start();
    }

    interface Client {
        void serve(Socket s) throws IOException;
    }

    private void acceptLoop(ServerSocket server, Client client) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (closeables) {
                    closeables.add(s);
                }
                thread(() -> {
                    try (Socket c = s) {
                        client.serve(c);
                    } catch (IOException ignored) {
                    }
                });
            } catch (IOException ignored) {
            }
        }
    }

    /** The media port takes a connection and reads what the player sends until it leaves. */
    private void drain(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        byte[] buf = new byte[4096];
        while (in.read(buf) >= 0) {
            // nothing to do
        }
    }

    private static byte[] makeJpeg() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++) image.setRGB(x, y, new Color(40, 110, 180).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        String user = args.length > 0 ? args[0] : "admin";
        String password = args.length > 1 ? args[1] : "admin";
        int onvif = args.length > 2 ? Integer.parseInt(args[2]) : 8899;
        int netip = args.length > 3 ? Integer.parseInt(args[3]) : 34567;
        int media = args.length > 4 ? Integer.parseInt(args[4]) : 8554;
        StandInCamera cam = start(user, password, onvif, netip, media);
        System.out.println("ONVIF " + cam.xaddrs() + " (WS-Discovery udp " + HOST + ":"
                + OnvifResponder.DISCOVERY_PORT + ")");
        System.out.println("NetIP xm://" + HOST + ":" + cam.netipPort + "/0 (discovery udp "
                + HOST + ":" + NetIpResponder.DISCOVERY_PORT + ")");
        System.out.println("media tcp " + HOST + ":" + cam.mediaPort + ", snapshot "
                + cam.snapshotUri() + ", user " + user);
        Thread.currentThread().join();
    }
}
