/*
 * Stand-in camera, DVRIP side (the protocol NetIP speaks): 20-byte little-endian headers with JSON
 * payloads on TCP (login with the sofia hash, config gets (NetWork, Uart, Simplify.Encode), PTZ
 * control, reboot, snapshot, keep-alive) and the UDP discovery answer on port 34569.
 *
 * Discovery on one machine: NetIP binds UDP 34569 on the wildcard address without SO_REUSEADDR and
 * sends its probe to <discovery address>:34569, so on the same host no other socket may bind that
 * port and the probe comes back to NetIP itself. When the camera runs in the same JVM it sets a
 * DatagramSocket implementation factory whose sockets (NetIP's among them) have SO_REUSEADDR on;
 * the camera binds 127.0.0.1:34569 with SO_REUSEADDR too. Linux then gives a datagram for
 * 127.0.0.1:34569 to the socket bound to that exact address (the camera), and the camera answers
 * to port 34569 of 127.0.0.2, another loopback address that only NetIP's wildcard socket takes.
 */
package com.elsarel.streamshow.camera;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NetIpResponder {

    static final int DISCOVERY_PORT = 34569;
    private static final AtomicInteger sessions = new AtomicInteger(0x0A);
    private static boolean factorySet;

    private final StandInCamera cam;

    NetIpResponder(StandInCamera cam) {
        this.cam = cam;
    }

    static String sofia(String password) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < md5.length; i += 2)
                sb.append(chars.charAt(((md5[i] & 0xFF) + (md5[i + 1] & 0xFF)) % 62));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static Integer num(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static byte[] packet(int session, int seq, int msg, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xFF).put((byte) 1).putShort((short) 0).putInt(session).putInt(seq)
                .putShort((short) 0).putShort((short) msg).putInt(payload.length).put(payload);
        return b.array();
    }

    void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        int session = 0;
        byte[] header = new byte[20];
        while (true) {
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int seq = h.getInt(8);
            int msg = h.getShort(14) & 0xFFFF;
            byte[] payload = new byte[h.getInt(16)];
            in.readFully(payload);
            String json = new String(payload, StandardCharsets.UTF_8).replaceAll("[\\n\\x00]+$", "");
            if (msg == 1560 && session != 0) {
                out.write(packet(session, seq, msg + 1, cam.jpeg));
                out.flush();
                continue;
            }
            String reply;
            boolean close = false;
            if (msg == 1000) {
                if (cam.user.equals(str(json, "UserName")) && sofia(cam.password).equals(str(json, "PassWord"))) {
                    session = sessions.incrementAndGet();
                    // The channel count and alive interval are fixed values here, whereas a camera
                    // reports its own.
                    reply = "\"AliveInterval\":20,\"ChannelNum\":1,\"Ret\":100";
                } else {
                    reply = "\"Ret\":203";
                }
            } else if (session == 0 || !String.format("0x%08X", session).equalsIgnoreCase(str(json, "SessionID"))) {
                reply = "\"Ret\":105";
            } else {
                String name = String.valueOf(str(json, "Name"));
                reply = "\"Name\":" + quote(name) + ",\"Ret\":100";
                if (msg == 1042 && name.equals("NetWork")) {
                    reply += ",\"NetWork\":{\"RTSP\":{\"IsServer\":true,\"Server\":{\"Port\":" + cam.mediaPort + "}}}";
                } else if (msg == 1042 && name.equals("Uart")) {
                    reply += ",\"Uart\":" + uart();
                } else if (msg == 1042 && name.equals("Simplify.Encode")) {
                    // The encode settings are fixed text, the same on every call, whatever stream
                    // the camera here actually serves.
                    reply += ",\"Simplify.Encode\":[{\"MainFormat\":{\"VideoEnable\":true,\"Video\":{\"Resolution\":\"1080P\","
                            + "\"Compression\":\"H.264\",\"FPS\":25}},\"ExtraFormat\":{\"VideoEnable\":true,\"Video\":"
                            + "{\"Resolution\":\"D1\",\"Compression\":\"H.264\",\"FPS\":15}}}]";
                } else if (msg == 1360 && name.equals("SystemFunction")) {
                    reply += ",\"SystemFunction\":{\"OtherFunction\":{\"SupportPTZDirectionControl\":true,"
                            + "\"SupportPTZTour\":true}}";
                } else if (msg == 1400 && name.equals("OPPTZControl")) {
                    reply = "\"Name\":\"OPPTZControl\",\"Ret\":" + ptz(json);
                } else if (msg == 1450 && name.equals("OPMachine") && "Reboot".equals(str(json, "Action"))) {
                    cam.reboot();
                    close = true;
                } else if (msg != 1006) {
                    reply = "\"Name\":" + quote(name) + ",\"Ret\":101";
                }
            }
            String body = "{" + reply + ",\"SessionID\":\"" + String.format("0x%08X", session) + "\"}\n\0";
            out.write(packet(session, seq, msg + 1, body.getBytes(StandardCharsets.UTF_8)));
            out.flush();
            if (close) return;
        }
    }

    private String uart() {
        synchronized (cam) {
            StringBuilder sb = new StringBuilder("{\"PTZPreset\":[[");
            String sep = "";
            for (Map.Entry<Integer, String> p : cam.presets.entrySet()) {
                sb.append(sep).append("{\"Id\":").append(p.getKey()).append(",\"PresetName\":")
                        .append(quote(p.getValue())).append("}");
                sep = ",";
            }
            sb.append("]],\"PTZTour\":[[");
            sep = "";
            for (Map.Entry<Integer, StandInCamera.Tour> t : cam.tours.entrySet()) {
                sb.append(sep).append("{\"Id\":").append(t.getKey()).append(",\"Name\":")
                        .append(quote(t.getValue().name)).append(",\"Tour\":[");
                String spotSep = "";
                for (int[] spot : t.getValue().spots) {
                    sb.append(spotSep).append("{\"Id\":").append(spot[0]).append(",\"Time\":").append(spot[1]).append("}");
                    spotSep = ",";
                }
                sb.append("]}");
                sep = ",";
            }
            return sb.append("]]}").toString();
        }
    }

    /** Carries out one OPPTZControl command on the shared PTZ state; gives the Ret code. */
    private int ptz(String json) {
        String command = String.valueOf(str(json, "Command"));
        Integer preset = num(json, "Preset");
        Integer tourId = num(json, "Tour");
        Integer step = num(json, "Step");
        synchronized (cam) {
            if (command.startsWith("Direction")) {
                if (preset != null && preset == -1) {
                    cam.panVelocity = cam.tiltVelocity = 0;
                    return 100;
                }
                if (command.equals("Direction")) return 101;
                float speed = step == null ? 5 : step;
                cam.panVelocity = command.contains("Left") ? -speed : command.contains("Right") ? speed : 0;
                cam.tiltVelocity = command.contains("Down") ? -speed : command.contains("Up") ? speed : 0;
                return 100;
            }
            if (command.endsWith("Preset") || command.equals("SetPresetName")) {
                if (preset == null || preset < 1 || preset > StandInCamera.MAX_PRESETS) return 101;
                String name = str(json, "PresetName");
                switch (command) {
                    case "SetPreset":
                    case "SetPresetName":
                        if (command.equals("SetPresetName") && !cam.presets.containsKey(preset)) return 101;
                        cam.presets.put(preset, name == null ? "" : name);
                        return 100;
                    case "GotoPreset":
                        return cam.presets.containsKey(preset) ? 100 : 101;
                    case "ClearPreset":
                        if (cam.presets.remove(preset) == null) return 101;
                        for (StandInCamera.Tour tour : cam.tours.values()) tour.spots.removeIf(s -> s[0] == preset);
                        return 100;
                    default:
                        return 101;
                }
            }
            if (tourId == null || tourId < 0 || tourId >= StandInCamera.MAX_TOURS) return 101;
            StandInCamera.Tour tour = cam.tours.get(tourId);
            switch (command) {
                case "AddTour":
                    if (tour == null) {
                        tour = new StandInCamera.Tour();
                        tour.name = "Tour " + tourId;
                        cam.tours.put(tourId, tour);
                    }
                    if (preset == null) return 101;
                    tour.spots.add(new int[] {preset, step == null ? 5 : step});
                    return 100;
                case "DeleteTour":
                    if (tour == null || preset == null) return 101;
                    tour.spots.removeIf(s -> s[0] == preset);
                    return 100;
                case "ClearTour":
                    return cam.tours.remove(tourId) == null ? 101 : 100;
                case "StartTour":
                case "StopTour":
                    if (tour == null) return 101;
                    tour.state = command.equals("StartTour") ? "Touring" : "Idle";
                    return 100;
                default:
                    return 101;
            }
        }
    }

    /** Answers NetIP's probe (msg 1530) with msg 1531 naming this camera; see the top comment. */
    void discoveryLoop(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                ByteBuffer h = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                if (p.getLength() < 20 || (buf[0] & 0xFF) != 0xFF || (h.getShort(14) & 0xFFFF) != 1530) continue;
                byte[] ip = InetAddress.getByName(StandInCamera.HOST).getAddress();
                int hostIp = ByteBuffer.wrap(ip).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // The MAC is one fixed value for every instance, where a real camera reports its
                // own interface's address.
                String json = "{\"NetWork.NetCommon\":{\"HostName\":" + quote(cam.name) + ",\"HostIP\":\""
                        + String.format("0x%08X", hostIp) + "\",\"TCPPort\":" + cam.netipPort
                        + ",\"HttpPort\":" + cam.onvifPort + ",\"MAC\":\"00:00:00:00:00:01\"},\"Ret\":100,"
                        + "\"SessionID\":\"0x00000000\"}\n\0";
                byte[] out = packet(0, 0, 1531, json.getBytes(StandardCharsets.UTF_8));
                socket.send(new DatagramPacket(out, out.length,
                        new InetSocketAddress(InetAddress.getByName("127.0.0.2"), p.getPort())));
            } catch (IOException ignored) {
            }
        }
    }

    /** Makes every DatagramSocket the JVM creates from now on reuse its address; see the top comment. */
    static synchronized void enableSharedDiscoveryPort() {
        if (factorySet) return;
        try {
            DatagramSocket.setDatagramSocketImplFactory(ReuseAddressImpl::new);
        } catch (IOException ignored) {
            // already set in this JVM (by another class loader's copy of this class)
        }
        factorySet = true;
    }

    /** A DatagramSocketImpl over an NIO datagram channel whose socket has SO_REUSEADDR on. */
    static final class ReuseAddressImpl extends DatagramSocketImpl {
        private DatagramSocket s;

        @Override
        protected void create() throws SocketException {
            try {
                DatagramChannel channel = DatagramChannel.open();
                channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                s = channel.socket();
            } catch (IOException e) {
                throw new SocketException(e.toString());
            }
        }

        @Override
        protected void bind(int lport, InetAddress laddr) throws SocketException {
            s.bind(new InetSocketAddress(laddr, lport));
            localPort = s.getLocalPort();
        }

        @Override
        protected void connect(InetAddress address, int port) throws SocketException {
            s.connect(address, port);
        }

        @Override
        protected void disconnect() {
            s.disconnect();
        }

        @Override
        protected void send(DatagramPacket p) throws IOException {
            s.send(p);
        }

        @Override
        protected int peek(InetAddress i) throws IOException {
            // Peeking always fails here, unlike the JDK's built-in datagram sockets, so any
            // DatagramSocket call that needs a peek throws SocketException.
            throw new SocketException("peek is not supported");
        }

        @Override
        protected int peekData(DatagramPacket p) throws IOException {
            throw new SocketException("peek is not supported");
        }

        @Override
        protected void receive(DatagramPacket p) throws IOException {
            s.receive(p);
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void setTTL(byte ttl) throws IOException {
            setTimeToLive(ttl & 0xFF);
        }

        @Override
        @SuppressWarnings("deprecation")
        protected byte getTTL() throws IOException {
            return (byte) getTimeToLive();
        }

        @Override
        protected void setTimeToLive(int ttl) throws IOException {
            s.setOption(StandardSocketOptions.IP_MULTICAST_TTL, ttl);
        }

        @Override
        protected int getTimeToLive() throws IOException {
            return s.getOption(StandardSocketOptions.IP_MULTICAST_TTL);
        }

        @Override
        protected void join(InetAddress group) throws IOException {
            joinGroup(new InetSocketAddress(group, 0), null);
        }

        @Override
        protected void leave(InetAddress group) throws IOException {
            leaveGroup(new InetSocketAddress(group, 0), null);
        }

        @Override
        protected void joinGroup(SocketAddress group, NetworkInterface netIf) throws IOException {
            ((MulticastSocket) s).joinGroup(group, netIf);
        }

        @Override
        protected void leaveGroup(SocketAddress group, NetworkInterface netIf) throws IOException {
            ((MulticastSocket) s).leaveGroup(group, netIf);
        }

        @Override
        protected void close() {
            if (s != null) s.close();
        }

        @Override
        public void setOption(int optID, Object value) throws SocketException {
            switch (optID) {
                case SO_TIMEOUT: s.setSoTimeout((Integer) value); break;
                case SO_BROADCAST: s.setBroadcast((Boolean) value); break;
                case SO_REUSEADDR: s.setReuseAddress((Boolean) value); break;
                case SO_SNDBUF: s.setSendBufferSize((Integer) value); break;
                case SO_RCVBUF: s.setReceiveBufferSize((Integer) value); break;
                case IP_TOS: s.setTrafficClass((Integer) value); break;
                case IP_MULTICAST_LOOP: ((MulticastSocket) s).setLoopbackMode((Boolean) value); break;
                case IP_MULTICAST_IF2: ((MulticastSocket) s).setNetworkInterface((NetworkInterface) value); break;
                // Options not listed, such as IP_MULTICAST_IF, throw here, whereas the JDK's
                // built-in implementation accepts them.
                default: throw new SocketException("Option " + optID + " is not supported");
            }
        }

        @Override
        public Object getOption(int optID) throws SocketException {
            switch (optID) {
                case SO_TIMEOUT: return s.getSoTimeout();
                case SO_BINDADDR: return s.getLocalAddress();
                case SO_BROADCAST: return s.getBroadcast();
                case SO_REUSEADDR: return s.getReuseAddress();
                case SO_SNDBUF: return s.getSendBufferSize();
                case SO_RCVBUF: return s.getReceiveBufferSize();
                case IP_TOS: return s.getTrafficClass();
                case IP_MULTICAST_LOOP: return ((MulticastSocket) s).getLoopbackMode();
                case IP_MULTICAST_IF2: return ((MulticastSocket) s).getNetworkInterface();
                default: throw new SocketException("Option " + optID + " is not supported");
            }
        }
    }
}
