/*
 * Talks to network cameras over a binary TCP protocol that carries JSON: each frame is a 20-byte
 * little-endian header (marker, version, session id, sequence number, message id, body length)
 * followed by JSON text and a trailing newline and NUL. discovery broadcasts a UDP probe and
 * builds cameras from the JSON replies. login opens the TCP socket, sends the hashed credentials,
 * stores the session id and starts a keep-alive thread. Later commands build a JSON object named
 * after a command, look up its message id in the code tables and pass it through send, which holds
 * a lock so the keep-alive thread and callers take turns on the socket. snapshot reads a
 * multi-packet reply through reassemblePayload, and release stops the keep-alive thread and closes
 * the socket.
 */
package com.elsarel.streamshow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetIP extends ProtocolOps {

    /**
     * Ret values that login accepts as a successful reply; any other value leaves the session
     * closed.
     */
    List<Integer> okCodes = Arrays.asList(100, 515);
    /**
     * Human-readable text for Ret values, keyed by the same numbers that okCodes uses.
     */
    Map<Integer, String> codes = new HashMap<Integer, String>() {
        {
            put(100, "OK");
            put(101, "Unknown error");
            put(102, "Unsupported version");
            put(103, "Request not permitted");
            put(104, "User already logged in");
            put(105, "User is not logged in");
            put(106, "Username or password is incorrect");
            put(107, "User does not have necessary permissions");
            put(203, "Password is incorrect");
            put(511, "Start of upgrade");
            put(512, "Upgrade was not started");
            put(513, "Upgrade data errors");
            put(514, "Upgrade error");
            put(515, "Upgrade successful");
        }
    };

    /**
     * Maps a command name to the message id written into the header's msg field. setCommand and
     * getCommand fall back to it after opFeedQCodes, and the keep-alive loop and snapshot read it
     * directly. Some names share an id, such as General and NetWork.NetCommon at 1042.
     */
    Map<String, Integer> qCodes = new HashMap<String, Integer>() {
        {
            put("AuthorityList", 1470);
            put("Users", 1472);
            put("Groups", 1474);
            put("AddGroup", 1476);
            put("ModifyGroup", 1478);
            put("DelGroup", 1480);
            put("AddUser", 1482);
            put("ModifyUser", 1484);
            put("DelUser", 1486);
            put("ModifyPassword", 1488);
            put("AlarmInfo", 1504);
            put("AlarmSet", 1500);
            put("ChannelTitle", 1046);
            put("EncodeCapability", 1360);
            put("General", 1042);
            put("KeepAlive", 1006);
            put("OPMachine", 1450);
            put("OPMailTest", 1636);
            put("OPMonitor", 1413);
            put("OPNetKeyboard", 1550);
            put("OPPTZControl", 1400);
            put("OPSNAP", 1560);
            put("OPSendFile", 1522);
            put("OPSystemUpgrade", 1525);
            put("OPTalk", 1434);
            put("OPTimeQuery", 1452);
            put("OPTimeSetting", 1450);
            put("NetWork.NetCommon", 1042);
            put("OPNetAlarm", 1506);
            put("SystemFunction", 1360);
            put("SystemInfo", 1020);
        }
    };

    /**
     * Commands whose SET and GET use different message ids. setCommand and getCommand check this
     * table first and only fall through to qCodes when the requested direction is missing, as GET
     * is for OPFeedManual.
     */
    Map<String, Map<String, Integer>> opFeedQCodes = new HashMap<String, Map<String, Integer>>() {
        {
            put("OPFeedBook", new HashMap<String, Integer>() {
                {
                    put("SET", 2300);
                    put("GET", 2302);
                }});

            put("OPFeedManual", new HashMap<String, Integer>() {
                {
                    put("SET", 2304);
                }});

            put("OPFeedHistory", new HashMap<String, Integer>() {
                {
                    put("GET", 2306);
                    put("SET", 2308);
                }});
        }
    };

    /**
     * In seconds; used as the TCP read timeout in login and as the overall deadline in
     * reassemblePayload.
     */
    private static final int timeout = 5;
    /**
     * Session id from the login reply, written into every header and as the SessionID JSON string;
     * reset to 0 before each login.
     */
    private int sessionId;
    /**
     * Sequence number for the next request; send only accepts a reply whose seq equals it and then
     * increments it.
     */
    private int packetCount;
    /**
     * AliveInterval in seconds from the login reply; the keep-alive loop sleeps one second less
     * than this.
     */
    private int aliveTime;
    private Socket socket;
    private Thread keepAliveThread;
    /**
     * True only between a successful login and release; parseProfile logs in when it is false.
     */
    private boolean inUse;
    /**
     * Monitor held by send and snapshot so that one request and its reply finish before another
     * thread uses the socket.
     */
    private final Object lock = new Object();

    /**
     * Runs on keepAliveThread: sends a KeepAlive message, waits for its reply through send, then
     * sleeps. It stops when release clears or interrupts keepAliveThread; an interrupt during the
     * sleep or any send failure lands in the catch and ends the thread. With aliveTime 1 the sleep
     * is zero, and a smaller value gives a negative sleep, which throws IllegalArgumentException
     * and also ends the loop.
     */
    private final Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            Thread currentThread = keepAliveThread;
            try {
                while (true) {
                    // Re-reads the field each round because release sets it to null from another
                    // thread.
                    Thread thread = keepAliveThread;
                    if (thread == null || thread.isInterrupted()) {
                        break;
                    }
                    JSONObject param = new JSONObject();
                    param.put("Name", "KeepAlive");
                    param.put("SessionID", String.format("0x%08x", sessionId));

                    Integer q = qCodes.get("KeepAlive");
                    if (q != null) {
                        send(q, param.toString().getBytes(), true);
                    }

                    // Example: an AliveInterval of 20 gives a 19000 ms sleep.
                    Thread.sleep((aliveTime - 1) * 1000L);
                }
            } catch (Exception ignored) {
            }
        }
    };

    static int packData(byte[] outBuff, String fmt, Object[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(outBuff);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        int j = 0;
        for (int i = 0; i < fmt.length(); i++) {
            switch (fmt.charAt(i)) {
                case 'x':
                    byteBuffer.put((byte)0);
                    break;
                case 'B':
                    byteBuffer.put((byte)(int) data[j++]);
                    break;
                case 'H':
                    byteBuffer.putShort((short)(int) data[j++]);
                    break;
                case 'I':
                    byteBuffer.putInt((int) data[j++]);
                    break;
            }
        }

        return byteBuffer.position();
    }

    /**
     * Reads one field with unpackData and returns it; fmt must hold exactly one B, H or I, since
     * with none the missing key fails on unboxing.
     */
    static int unpackDataSingle(String fmt, byte[] data) {
        Map<String, Integer> result = unpackData(fmt, data, new String[]{"value"});
        return result.get("value");
    }

    static Map<String, Integer> unpackData(String fmt, byte[] data, String[] keys) {
        Boolean le = true;
        for (int i = 0; i < fmt.length(); i++) {
            if (fmt.charAt(i) == 'x' || fmt.charAt(i) == '<') {
                continue;
            }
            if (fmt.charAt(i) == '>') {
                le = false;
            }
        }

        Map<String, Integer> resMap = new HashMap<>();
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int j = 0;
        for (int i = 0; i < fmt.length(); i++) {
            switch (fmt.charAt(i)) {
                case 'x':
                    byteBuffer.get();
                    break;
                case '>':
                    byteBuffer.order(ByteOrder.BIG_ENDIAN);
                    break;
                case '<':
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    break;
                case 'B':
                    resMap.put(keys[j++], byteBuffer.get() & 0xFF);
                    break;
                case 'H':
                    resMap.put(keys[j++], byteBuffer.getShort() & 0xFFFF);
                    break;
                case 'I':
                    resMap.put(keys[j++], byteBuffer.getInt());
                    break;
            }
        }

        return resMap;
    }

    /**
     * Formats at most size bytes of v as hex text such as "[ 0x0A 0xFF ]".
     */
    private static String print(byte[] v, int size) {
        int cnt = 0;
        StringBuilder s = new StringBuilder("[ ");
        for (byte b : v) {
            s.append(String.format("0x%02X ", b));
            if (++cnt >= size) {
                break;
            }
        }
        s.append("]");

        return s.toString();
    }

    /**
     * Reads up to length bytes, looping because one read may return fewer. It stops early at end
     * of stream, so the result can be shorter than length, and callers compare its size to detect
     * a closed connection. A read that waits past the socket timeout throws SocketTimeoutException
     * instead. A length of 0 returns an empty array.
     */
    private static byte[] readPayload(InputStream is, int length) throws IOException {
        // Caps the scratch buffer at 64 KiB so a large length field does not allocate its whole
        // size up front.
        int chunkSize = Math.min(length, 65536);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int bufLen = is.read(chunk, 0, Math.min(chunk.length, remaining));
            if (bufLen < 0) {
                break;
            }
            out.write(chunk, 0, bufLen);
            remaining -= bufLen;
        }
        return out.toByteArray();
    }

    /**
     * Converts a hex address string to dotted form. The value is parsed unsigned and packed
     * little-endian, so its lowest byte comes first: "0x0100A8C0" becomes bytes C0 A8 00 01, which
     * is 192.168.0.1.
     */
    private static String getIp(String hex) throws Exception {
        int ip = Integer.parseUnsignedInt(hex.replaceFirst("0x", ""), 16);

        byte[] buf = new byte[4];
        packData(buf, "I", new Object[] {ip});

        InetAddress inetAddress = InetAddress.getByAddress(buf);
        return inetAddress.getHostAddress();
    }

    @Override
    List<Camera> discovery() {
        List<Camera> list = new ArrayList<>();
        List<String> ips = new ArrayList<>();
        DatagramSocket socket = null;
        try {
            // The same buffer serves for the probe and for every reply.
            byte[] msg = new byte[2048];
            // A 20-byte header with marker 255, message id 1530 and no body.
            int msgLen = packData(
                    msg,
                    "BBHIIHHI",
                    new Object[]{255, 0, 0, 0, 0, 0, 1530, 0}
            );

            // Binds the same port the probe is sent to; a bind failure lands in the outer catch
            // and yields an empty list.
            socket = new DatagramSocket(34569);
            socket.setBroadcast(true);
            // Each receive waits at most one second; the timeout exception is swallowed by the
            // inner catch and the loop re-checks the four-second deadline.
            socket.setSoTimeout(1000);

            // The target address can be overridden through the streamshow.discovery.address system
            // property.
            InetAddress broadcastAddress = InetAddress.getByName(System.getProperty("streamshow.discovery.address", "255.255.255.255"));
            DatagramPacket sendPacket = new DatagramPacket(msg, msgLen, broadcastAddress, 34569);
            DatagramPacket receivePacket = new DatagramPacket(msg, 2048);

            socket.send(sendPacket);

            long startTime = System.currentTimeMillis();
            while (startTime + 4000 > System.currentTimeMillis()) {
                try {
                    socket.receive(receivePacket);

                    String[] keys = new String[] {"head", "version", "type", "session", "packet", "info", "msg", "length"};
                    byte[] data = receivePacket.getData();
                    Map<String, Integer> hdrData = unpackData("BBHIIHHI", Arrays.copyOf(data, 20), keys);

                    // Only message 1531 with a non-empty body counts as a discovery reply.
                    if (hdrData.get("msg") != 1531 || hdrData.get("length") <= 0) {
                        continue;
                    }

                    JSONObject jsonData = new JSONObject(new String(Arrays.copyOfRange(data, 20, data.length - 20)));
                    JSONObject networkCommon = jsonData.getJSONObject("NetWork.NetCommon");

                    // Replies missing any of these three fields are ignored.
                    if (networkCommon.has("HostName") &&
                            networkCommon.has("HostIP") &&
                            networkCommon.has("TCPPort")) {

                        String ip = getIp(networkCommon.getString("HostIP"));
                        // A camera that answers more than once is added only once, keyed by its
                        // IP.
                        if (!ips.contains(ip)) {
                            ips.add(ip);
                            // The URL ends in channel "/0"; parseProfile reads the channel back
                            // from the last path segment.
                            list.add(
                                    new Camera(
                                            networkCommon.getString("HostName"),
                                            "xm://" + ip + ":" + networkCommon.getString("TCPPort") + "/0"
                                    )
                            );
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            socket.close();
        } catch (Exception e) {
            if (socket != null) {
                socket.close();
            }
        }

        return list;
    }

    /**
     * Hashes the password with MD5 and folds the 16-byte digest into 8 characters: each pair of
     * unsigned bytes is summed modulo 62 and used as an index into the 62-character table.
     * Example: bytes 0xFF and 0x01 sum to 256, and 256 % 62 = 8, giving '8'. The same text is sent
     * as PassWord at login and placed in the RTSP URLs. pass.getBytes uses the platform default
     * charset.
     */
    private String getPassword(String pass) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder();

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(pass.getBytes());

        byte[] c = md.digest();
        String s = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

        for (int i = 0; i < c.length; i += 2) {
            int m = (Byte.toUnsignedInt(c[i]) +Byte.toUnsignedInt(c[i + 1])) % 62;
            result.append(s.charAt(m));
        }

        return result.toString();
    }

    /**
     * Opens a fresh TCP session to the host and port in camera.xaddrs and logs in. Any earlier
     * socket is closed first, and the counters are reset so the login request goes out with
     * session 0 and sequence 0. On an accepted Ret it stores the session id and alive interval and
     * starts the keep-alive thread. Every failure is logged and swallowed; the result is the inUse
     * flag.
     */
    boolean login(Camera camera) {
        try {
            AppHelper.getIpPortFromUrl(camera.xaddrs);
            String ip = AppHelper.getIpPortFromUrl(camera.xaddrs).split(":")[0];
            int port = Integer.parseInt(AppHelper.getIpPortFromUrl(camera.xaddrs).split(":")[1]);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            socket = new Socket(ip, port);
            socket.setSoTimeout(timeout * 1000);
            packetCount = 0;
            sessionId = 0;

            JSONObject param =  new JSONObject();
            param.put("EncryptType", "MD5");
            param.put("LoginType", "DVRIP-Web");
            param.put("PassWord", getPassword(camera.password));
            param.put("UserName", camera.username);

            // Message id 1000 is the login request; send blocks until the reply with sequence 0
            // arrives or the 5-second read timeout throws.
            byte[] buffer = send(1000, param.toString().getBytes(), true);
            JSONObject jBuffer = new JSONObject(new String(buffer));

            if (okCodes.contains(jBuffer.getInt("Ret"))) {
                // SessionID arrives as hex text such as "0x0000001a"; values above 0x7FFFFFFF do
                // not fit parseInt and throw NumberFormatException, which lands in the catch.
                sessionId = Integer.parseInt(jBuffer.getString("SessionID").replaceFirst("0x", ""),16);
                aliveTime = jBuffer.getInt("AliveInterval");

                // Started only after sessionId and aliveTime are set, because the runnable reads
                // both.
                keepAliveThread = new Thread(keepAliveRunnable);
                keepAliveThread.start();
                inUse = true;
            }
        } catch (Exception e) {
            Log.e("streamshow ==>", "connect: " + e);
        }
        return inUse;
    }

    @Override
    void release() {
        if (inUse) {
            try {
                if (keepAliveThread != null) {
                    keepAliveThread.interrupt();
                    keepAliveThread = null;
                }
                socket.close();
            } catch (Exception e) {
                Log.d("streamshow ==>", "release " + e);
            }
            socket = null;
            inUse = false;
        }
    }

    /**
     * Sends one framed request and, when responded is true, reads replies until one carries the
     * current sequence number; replies with another seq are read and dropped. Returns null if a
     * reply header is cut short, "{}" if its body is cut short, otherwise the body plus one
     * trailing zero byte. With responded false it returns null right after writing and leaves
     * packetCount unchanged.
     */
    private byte[] send(int msg, byte[] data, boolean responded) throws Exception {

        int totalSize = 20 + data.length + 2;
        byte[] buffer = new byte[totalSize];

        // Holding the lock across the write and the read keeps the keep-alive thread from taking
        // another caller's reply.
        synchronized(lock) {
            String[] keys = new String[] {"head", "version", "session", "seq", "msg", "length"};
            // Header layout "BBxxIIxxHI": marker 255, version 0, two pad bytes, session, sequence,
            // two pad bytes, message id, length. Example: a 30-byte body gives a 52-byte frame
            // with length 32.
            packData(buffer, "BBxxIIxxHI", new Object[]{255, 0, sessionId, packetCount, msg, data.length + 2});

            System.arraycopy(data, 0, buffer, 20, data.length);
            // The frame ends in a newline and a NUL, which the +2 in the length field counts.
            System.arraycopy("\n\0".getBytes(), 0, buffer, totalSize - 2, 2);
            socket.getOutputStream().write(buffer);

            while (responded) {
                InputStream is = socket.getInputStream();
                byte[] header = readPayload(is, 20);
                if (header.length < 20) {
                    return null;
                }

                Map<String, Integer> headerFields = unpackData("BBxxIIxxHI", header, keys);
                int recLen = headerFields.get("length");

                if (recLen < 0) {
                    return null;
                }

                byte[] received = readPayload(is, recLen);

                if (received.length < recLen) {
                    return "{}".getBytes();
                }

                // Appends one zero byte after the body in the returned copy.
                byte[] finalBuffer = Arrays.copyOf(received, recLen + 1);
                finalBuffer[recLen] = 0;

                if (headerFields.get("seq") == packetCount) {
                    packetCount += 1;

                    return finalBuffer;
                }
            }
        }
        return null;
    }


    /**
     * Builds {"Name": command, "SessionID": "0x%08x", command: parameter} and sends it, returning
     * the raw reply. The message id is q if given, else the SET entry in opFeedQCodes, else the
     * qCodes entry; with none found it returns null without sending. parameter must be JSON object
     * text or the JSONObject constructor throws. Example: sessionId 26 is written as "0x0000001a".
     */
    private byte[] setCommand(String command, String parameter, Integer q) throws Exception {
        if (q == null) {
            Map<String, Integer> opFeed = opFeedQCodes.get(command);
            if (opFeed != null) {
                q = opFeed.get("SET");
            }
        }

        if (q == null) {
            q = qCodes.get(command);
        }

        if (q == null) {
            return null;
        }

        JSONObject param = new JSONObject();
        param.put("Name", command);
        param.put("SessionID", String.format("0x%08x",sessionId));
        param.put(command,  new JSONObject(parameter));

        return send(q, param.toString().getBytes(), true);
    }

    /**
     * Same id lookup as setCommand but with the GET entry, and the request carries only Name and
     * SessionID.
     */
    private byte[] getCommand(String command, Integer q) throws Exception {
        if (q == null) {
            Map<String, Integer> opFeed = opFeedQCodes.get(command);
            if (opFeed != null) {
                q = opFeed.get("GET");
            }
        }

        if (q == null) {
            q = qCodes.get(command);
        }

        if (q == null) {
            return null;
        }

        JSONObject param = new JSONObject();
        param.put("Name", command);
        param.put("SessionID", String.format("0x%08x",sessionId));

        return send(q, param.toString().getBytes(), true);
    }

    @Override
    String reboot() {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("Action","Reboot");
            setCommand("OPMachine", parameter.toString(), null);
            return "";
        } catch (Exception e) {
            Log.e("streamshow ==>", "reboot: " + e);
        }
        return null;
    }

    @Override
    boolean parseProfile(Camera camera) {
        try {
            if (!inUse) {
                login(camera);
            }

            if (inUse) {
                String channel = camera.xaddrs.substring(
                        camera.xaddrs.lastIndexOf("/") + 1);
                String port = getRtspPort();
                if (port != null) {
                    camera.lowUrl = String.format(
                            Locale.ROOT,
                            "rtsp://%s:%s/user=%s_password=%s_channel=%s_stream=%d.sdp",
                            AppHelper.getIpFromUrl(camera.xaddrs),
                            port,
                            camera.username,
                            getPassword(camera.password),
                            channel,
                            1
                    );
                    camera.highUrl = String.format(
                            Locale.ROOT,
                            "rtsp://%s:%s/user=%s_password=%s_channel=%s_stream=%d.sdp",
                            AppHelper.getIpFromUrl(camera.xaddrs),
                            port,
                            camera.username,
                            getPassword(camera.password),
                            channel,
                            0
                    );
                }

                boolean[] res = hasPtzAndTour(camera);
                if (res[0]) {
                    camera.hasPtz = true;
                    // Matches the Id limit of 50 that getPresets and getPresetTours apply.
                    camera.maxPresets = 50;

                    // At most one tour is offered, and only when SupportPTZTour is true.
                    camera.maxTours = res[1] ? 1 : 0;
                }
                return true;
            }
        }catch (Exception e) {
            Log.e("streamshow ==>", "parseProfile: " + e);
        }

        return inUse;
    }

    /**
     * Reads SystemFunction.OtherFunction: result[0] is true if direction control or tours are
     * supported, result[1] only for tours. Missing keys, a null reply (new String on null throws)
     * or bad JSON leave both false.
     */
    private boolean[] hasPtzAndTour(Camera camera) {
        boolean[] result = new boolean[] {false, false}; // [0] has_ptz, [1] has_tour

        try {
            byte[] buffer = getCommand("SystemFunction", null);

            JSONObject jBuffer = new JSONObject(new String(buffer));
            if (jBuffer.has("SystemFunction")) {
                JSONObject systemFunction = jBuffer.getJSONObject("SystemFunction");

                if (systemFunction.has("OtherFunction")) {
                    JSONObject otherFunction = systemFunction.getJSONObject("OtherFunction");

                    boolean hasPtz = false;
                    if (otherFunction.has("SupportPTZDirectionControl")) {
                        hasPtz = otherFunction.getBoolean("SupportPTZDirectionControl");
                    }

                    boolean hasTour = false;
                    if (otherFunction.has("SupportPTZTour")) {
                        hasTour = otherFunction.getBoolean("SupportPTZTour");
                    }

                    result[0] = hasTour || hasPtz;
                    result[1] = hasTour;
                }
            }
        } catch (Exception e) {
            Log.e("streamshow ==>", "hasPtzAndTour: " + e);
        }

        return result;
    }

    @Override
    Bitmap snapshot() {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("Name", "OPSNAP");
            parameter.put("SessionID", String.format("0x%08x", sessionId));
            parameter.put("OPSNAP", new JSONObject("{\"Channel\" : 0}"));

            byte[] buffer = null;
            Integer q = qCodes.get("OPSNAP");
            if (q != null) {
                synchronized(lock) {
                    send(q, parameter.toString().getBytes(), false);
                    buffer = reassemblePayload(new HashMap<>());
                }
            }

            if (buffer != null) {
                return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            Log.e("streamshow ==>", "snapshot: " + e);
        }

        return null;
    }

    /**
     * Reads packets with header "BBxxIIBBHI" (marker, version, padding, session, sequence, two
     * one-byte fields, message id, length) and joins their bodies into one media payload. The
     * first body starts with a big-endian type word that selects a media header of 16 or 8 bytes
     * holding the total length; later bodies are appended whole until that length is used up.
     * Details go into metadata. Returns null on a short read or past the 5-second deadline; throws
     * DataFormatException on a negative length or unknown type.
     */
    private byte[] reassemblePayload(Map<String, Object> metadata) throws Exception{
        int bytesLeft = 0;
        byte[] assembled = new byte[0];

        int headerSize = 20;
        long startTime = System.currentTimeMillis();
        while (true) {
            InputStream is = socket.getInputStream();
            byte[] buffer = readPayload(is, headerSize);
            if (buffer.length < headerSize) {
                return null;
            }

            String[] keys = new String[]{"head", "version", "session", "seq", "total", "cur", "msg", "length"};
            Map<String, Integer> headerFields = unpackData("BBxxIIBBHI", buffer, keys);
            int payLoadLen = headerFields.get("length");
            if (payLoadLen < 0) {
                throw new DataFormatException(String.format("Invalid payload length: %d", payLoadLen));
            }

            byte payLoad[] = readPayload(is, payLoadLen);

            if (payLoad.length < payLoadLen) {
                return null;
            }

            // size of the media header in front of the first chunk
            int dataHeaderSize = 0;
            // bytesLeft is 0 only before the first body, so only that body is parsed for a media
            // header.
            if (bytesLeft == 0) {
                // The type word is read big-endian and compared as a signed int, so 0xFFD8FFE0
                // below matches its own bit pattern.
                int dataType = unpackDataSingle(">I", payLoad);

                int infoType = 0;
                if (dataType == 0x1FC || dataType == 0x1FE) {
                    dataHeaderSize = 16;
                    // Bytes 4 to 15 hold a media byte, a metadata byte, width and height in units
                    // of 8 pixels, a packed time and the payload length. Example: w 80 and h 45
                    // give 640 by 360.
                    Map<String, Integer> info = unpackData("BBBBII", Arrays.copyOfRange(payLoad, 4, 16),
                            new String[]{"media", "metadata", "w", "h", "dt", "length"});
                    bytesLeft = info.get("length");
                    metadata.put("fps", info.get("metadata"));
                    metadata.put("width", info.get("w") * 8);
                    metadata.put("height", info.get("h") * 8);

                    int dt = info.get("dt");
                    // dt packs six fields: bits 26-31 the year offset from 2000, 22-25 the month
                    // (1-based, hence -1 for Calendar), 17-21 the day, 12-16 the hour, 6-11 the
                    // minute and 0-5 the second. Milliseconds keep the current clock value, since
                    // this set call leaves them.
                    Calendar c = Calendar.getInstance();
                    c.set(
                            ((dt & 0xFC000000) >> 26) + 2000,
                            ((dt & 0x03C00000) >> 22) - 1,
                            ((dt & 0x003E0000) >> 17),
                            ((dt & 0x0001F000) >> 12),
                            ((dt & 0x00000FC0) >> 6),
                            dt & 0x0000003F
                    );
                    metadata.put("datetime", c.getTime());

                    if (dataType == 0x1FC) {
                        metadata.put("frame", "I");
                    }
                } else if (dataType == 0x1FD) {
                    // An eight-byte header: the type word, then a four-byte length read
                    // little-endian.
                    dataHeaderSize = 8;
                    bytesLeft = unpackDataSingle("I", Arrays.copyOfRange(payLoad, 4, 8));
                    metadata.put("frame", "P");
                } else if (dataType == 0x1FA) {
                    dataHeaderSize = 8;
                    // An eight-byte header: the type word, a media byte, one more byte and a
                    // two-byte length.
                    Map<String, Integer> info = unpackData("BBH", Arrays.copyOfRange(payLoad, 4, 8),
                            new String[]{"media", "samp_rate", "length"});
                    infoType = info.get("media");
                    bytesLeft = info.get("length");
                } else if (dataType == 0x1F9) {
                    dataHeaderSize = 8;
                    Map<String, Integer> info = unpackData("BBH", Arrays.copyOfRange(payLoad, 4, 8),
                            new String[]{"media", "n", "length"});
                    infoType = info.get("media");
                    bytesLeft = info.get("length");
                } else if (dataType == 0xFFD8FFE0) {
                    // A body starting with this word is returned as it is, without a media header
                    // or length check.
                    return payLoad;
                } else {
                    throw new DataFormatException(String.format("Invalid data type: %08x", dataType));
                }

                // Tags metadata "type": 0x1F9 with media 1 or 6 as info, 0x1FA with media 14 as
                // g711a, and 0x1FE with infoType 0 as jpeg.
                if (infoType != 0 || dataType == 0x1FE) {
                    if (dataType == 0x1FC || dataType == 0x1FD) {
                        if (infoType == 1) {
                            metadata.put("type", "mpeg4");
                        } else if (infoType == 2) {
                            metadata.put("type", "h264");
                        } else if (infoType == 3) {
                            metadata.put("type", "h265");
                        }
                    } else if (dataType == 0x1F9) {
                        if (infoType == 1 || infoType == 6) {
                            metadata.put("type", "info");
                        }
                    } else if (dataType == 0x1FA) {
                        if (infoType == 14) {
                            metadata.put("type", "g711a");
                        }
                    } else if (dataType == 0x1FE && infoType == 0) {
                        metadata.put("type", "jpeg");
                    }
                }
            }

            // Example: a total length of 3000 and a first body of 1400 with a 16-byte header leave
            // 1616; a second body of 1400 leaves 216; a 216-byte body brings bytesLeft to 0 and
            // the payload is returned.
            int chunkLen = payLoad.length - dataHeaderSize;
            byte[] newBuffer = new byte[assembled.length + chunkLen];
            System.arraycopy(assembled, 0, newBuffer, 0, assembled.length);
            System.arraycopy(payLoad, dataHeaderSize, newBuffer, assembled.length, chunkLen);

            bytesLeft -= chunkLen;
            if (bytesLeft == 0) {
                return newBuffer;
            }
            // The deadline is checked only after a full packet has been read; a stalled read is
            // bounded by the socket timeout instead.
            if ((System.currentTimeMillis() - startTime) > (timeout*1000)) {
                return null;
            }
            assembled = newBuffer;
        }
    }

    /**
     * Fetches a configuration section by name with message id 1042 whatever the name; logs and
     * returns null on failure.
     */
    private byte[] getInfo(String command) {
        try {
            return getCommand(command, 1042);
        } catch (Exception e) {
            Log.e("streamshow ==>", "getInfo: " + e);
        }

        return null;
    }

    /**
     * Follows NetWork.RTSP to Server.Port when IsServer is true and returns the port as text, or
     * null if any key is missing or the request fails.
     */
    private String getRtspPort() {
        try {
            byte buffer[] = getInfo("NetWork");

            JSONObject jBuffer = new JSONObject(new String(buffer));
            if (jBuffer.has("NetWork")) {
                JSONObject network = jBuffer.getJSONObject("NetWork");

                if (network.has("RTSP")) {
                    JSONObject rtsp = network.getJSONObject("RTSP");
                    if (rtsp.has("IsServer") && rtsp.getBoolean("IsServer") && rtsp.has("Server")) {

                        JSONObject server = rtsp.getJSONObject("Server");
                        if(server.has("Port")) {
                            return server.getString("Port");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("streamshow ==>", "getRtspPort: " + e);
        }

        return null;
    }

    @Override
    boolean continuousMove(float x, float y, float z) {
        String command = "Direction";
        if (x != 0) {
            command += x < 0 ? "Left" : "Right";
        }

        if (y != 0) {
            command += y < 0 ? "Down" : "Up";
        }

        try {
            JSONObject params = new JSONObject();
            params.put("AUX", new JSONObject("{\"Number\": 0, \"Status\": \"On\"}"));
            params.put("Channel",0);
            params.put("Preset",65535);
            params.put("Step",(int)z);

            JSONObject parameters = new JSONObject();
            parameters.put("Command", command);
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "continuousMove: " + e);
        }

        return false;
    }

    @Override
    void moveStop() {
        try {
            String command = "DirectionLeft";

            JSONObject params = new JSONObject();
            params.put("AUX", new JSONObject("{\"Number\": 0, \"Status\": \"On\"}"));
            params.put("Channel",0);
            params.put("Preset",-1);
            params.put("Step",5);

            JSONObject parameters = new JSONObject();
            parameters.put("Command", command);
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);
        } catch (Exception e) {
            Log.e("streamshow ==>", "stopMove: " + e);
        }
    }

    @Override
    List<CameraPreset> getPresets(Camera camera) {
        List<CameraPreset> presets = new ArrayList<>();
        try {
            byte[] buffer = getInfo("Uart");

            JSONObject jBuffer = new JSONObject(new String(buffer));
            JSONObject uart = jBuffer.getJSONObject("Uart");
            if (uart.has("PTZPreset")) {
                JSONArray presetsInfo = uart.getJSONArray("PTZPreset").getJSONArray(0);

                for (int i=0; i<presetsInfo.length(); i++) {
                    JSONObject presetInfo = presetsInfo.getJSONObject(i);
                    if (presetInfo.has("Id")) {
                        String id = String.valueOf(presetInfo.getInt("Id"));
                        if (Integer.parseInt(id) <= 50) {
                            String name = "";
                            if (presetInfo.has("PresetName")) {
                                name = presetInfo.getString("PresetName");
                            }
                            presets.add(new CameraPreset(id, name));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("streamshow ==>", "getPresets: " + e);
        }
        return presets;
    }

    @Override
    boolean setPreset(CameraPreset preset) {
        try {
            JSONObject params = new JSONObject();
            params.put("AUX", new JSONObject("{\"Number\": 0, \"Status\": \"On\"}"));
            params.put("Channel",0);
            params.put("Preset",Integer.parseInt(preset.token));
            params.put("Step",-1);
            params.put("PresetName", preset.name);

            JSONObject parameters = new JSONObject();
            parameters.put("Command", "SetPreset");
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "setPreset: " + e);
        }

        return false;
    }

    @Override
    boolean setPresetName(CameraPreset preset) {
        try {
            JSONObject params = new JSONObject();
            params.put("AUX", new JSONObject("{\"Number\": 0, \"Status\": \"On\"}"));
            params.put("Channel",0);
            params.put("Preset",Integer.parseInt(preset.token));
            params.put("PresetName", preset.name);

            JSONObject parameters = new JSONObject();
            parameters.put("Command", "SetPresetName");
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "setPresetName: " + e);
        }

        return false;
    }

    @Override
    boolean gotoPreset(CameraPreset preset) {
        try {
            JSONObject params = new JSONObject();
            params.put("AUX", new JSONObject("{\"Number\": 0, \"Status\": \"On\"}"));
            params.put("Channel",0);
            params.put("Preset",Integer.parseInt(preset.token));

            JSONObject parameters = new JSONObject();
            parameters.put("Command", "GotoPreset");
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "gotoPreset: " + e);
        }

        return false;
    }

    @Override
    boolean removePreset(CameraPreset preset) {
        List<CameraTour> presetTours = getPresetTours(null);

        if (presetTours != null) {
            for (CameraTour tour : presetTours) {
                if (tour.spotArray != null) {
                    for(CameraTourSpot spot : tour.spotArray) {
                        if (spot.token.equals(preset.token)) {
                            if (!deletePresetTour(tour.token, spot.token)) {
                                return false;
                            }
                            break;
                        }
                    }
                }
            }
        }

        try {
            JSONObject params = new JSONObject();
            params.put("AUX", new JSONObject("{\"Number\": 0, \"Status\": \"On\"}"));
            params.put("Channel",0);
            params.put("Preset",Integer.parseInt(preset.token));

            JSONObject parameters = new JSONObject();
            parameters.put("Command", "ClearPreset");
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "removePreset: " + e);
        }

        return false;
    }

    @Override
    CameraTourOptions getPresetTourOptions() {

        CameraTourOptions tourOptions = new CameraTourOptions();
        tourOptions.stayTimeMin = "1";
        tourOptions.stayTimeMax = "300";
        tourOptions.recurringTimeMin = "0";
        tourOptions.recurringTimeMax = "1";

        return tourOptions;
    }

    @Override
    List<CameraTour> getPresetTours(Camera camera) {
        List<CameraTour> tours = new ArrayList<>();
        try {
            byte[] buffer = getInfo("Uart");

            JSONObject jBuffer = new JSONObject(new String(buffer));
            JSONObject uart = jBuffer.getJSONObject("Uart");

            if (uart.has("PTZTour")) {
                JSONArray toursInfo = uart.getJSONArray("PTZTour").getJSONArray(0);
                if (toursInfo == null) {
                    return null;
                }

                for (int i=0; i<toursInfo.length(); i++) {
                    JSONObject tourInfo = toursInfo.getJSONObject(i);
                    if (tourInfo.has("Id")) {
                        String id = String.valueOf(tourInfo.getInt("Id"));
                        String name = "";
                        if (tourInfo.has("Name")) {
                            name = tourInfo.getString("Name");
                        }
                        CameraTour tour = new CameraTour(id, name);
                        tours.add(tour);

                        List<CameraTourSpot> spots = new ArrayList<>();
                        if (tourInfo.has("Tour")) {

                            JSONArray spotsInfo = tourInfo.getJSONArray("Tour");
                            for (int j=0; j<spotsInfo.length(); j++) {
                                JSONObject spotInfo = spotsInfo.getJSONObject(j);
                                if (spotInfo.has("Id")) {

                                    String sId = spotInfo.getString("Id");
                                    if (Integer.parseInt(sId) <= 50) {
                                        String sTime = "";
                                        if (spotInfo.has("Time")) {
                                            sTime = spotInfo.getString("Time");
                                        }
                                        spots.add(new CameraTourSpot(sId, sTime));
                                    }
                                }
                            }
                        }

                        tour.spotArray = new CameraTourSpot[spots.size()];
                        spots.toArray(tour.spotArray);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("streamshow ==>", "getPresetTours: " + e);
        }

        return tours;
    }

    @Override
    boolean createPresetTour(String id) {
        try {
            JSONObject params = new JSONObject();
            params.put("Tour", Integer.parseInt(id));
            params.put("Preset", 255);
            params.put("Step", 3);

            JSONObject parameters = new JSONObject();
            parameters.put("Command", "AddTour");
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            parameters.put("Command", "DeleteTour");
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "createPresetTour: " + e);
        }

        return false;
    }

    /**
     * Removes one preset from one tour with DeleteTour; false if either id is not an integer or
     * the request throws.
     */
    private boolean deletePresetTour(String tourId,  String presetId) {
        try {
            JSONObject params = new JSONObject();
            params.put("Tour", Integer.parseInt(tourId));
            params.put("Preset", Integer.parseInt(presetId));

            JSONObject parameters = new JSONObject();
            parameters.put("Command", "DeleteTour");
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "deletePresetTour: " + e);
        }

        return false;
    }

    @Override
    boolean modifyPresetTour(CameraTour tour, CameraTourSpot[] spots) {
        try {
            JSONObject params = new JSONObject();
            params.put("Tour", Integer.parseInt(tour.token));

            JSONObject parameters = new JSONObject();
            parameters.put("Command", "ClearTour");
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            for (CameraTourSpot spot : spots) {
                params = new JSONObject();
                params.put("Tour", Integer.parseInt(tour.token));
                params.put("Preset", Integer.parseInt(spot.token));
                params.put("Step", Integer.parseInt(spot.stayTime == null || spot.stayTime.isEmpty() ? "5" : spot.stayTime));

                parameters = new JSONObject();
                parameters.put("Command", "AddTour");
                parameters.put("Parameter", params);

                setCommand("OPPTZControl", parameters.toString(), null);
            }

            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "modifyPresetTour: " + e);
        }

        return false;
    }

    @Override
    boolean operatePresetTour(String tourid, boolean isOperation, String repeatCount) {
        try {
            JSONObject params = new JSONObject();
            params.put("Tour", Integer.parseInt(tourid));
            params.put("TourTimes", Integer.parseInt(repeatCount == null ? "-1" : repeatCount));

            JSONObject parameters = new JSONObject();
            parameters.put("Command", isOperation ? "StartTour" : "StopTour");
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "operatePresetTour: " + e);
        }

        return false;
    }

    @Override
    boolean removePresetTour(CameraTour tour) {
        try {
            JSONObject params = new JSONObject();
            params.put("Tour", Integer.parseInt(tour.token));

            JSONObject parameters = new JSONObject();
            parameters.put("Command", "ClearTour");
            parameters.put("Parameter", params);

            setCommand("OPPTZControl", parameters.toString(), null);

            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "removePresetTour: " + e);
        }

        return false;
    }

}
