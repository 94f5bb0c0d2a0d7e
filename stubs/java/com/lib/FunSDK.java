/*
 * Stand-in for the XM device SDK (com.lib.FunSDK), a closed vendor library with native code that
 * no registry serves. Like the SDK, it talks to the devices themselves, over their own TCP
 * protocol (the one NetIP.java speaks, default port 34567): a 20-byte little-endian header
 * (0xFF, session, seq, message id, length) and a JSON body. It decodes no video. Requests return
 * 0 at once and answer on the main thread through the IFunSDKResult registered for the handle,
 * with the message ids XmSDK and StreamViewXm read:
 * - DevSearchDevice: the discovery probe (message 1530) sent over UDP to port 34569 of the system
 *   property streamshow.discovery.address (broadcast without it); the replies (1531) come back
 *   as 5126, arg2 = count, pData = one SDK_CONFIG_NET_COMMON_V2 image (see com.basic.G) each;
 * - DevLogin: connects to the device's host[:port] and logs in (1000); 5139, arg1 0 or an error;
 * - DevGetChnName: the ChannelTitle list (1046); 5100, arg1 = count (the login's ChannelNum when
 *   the device has no titles), pData = 32 names of 64 bytes;
 * - DevGetConfigByJson: the named config (1042, SystemFunction 1360); 5128, pData = its JSON;
 * - DevCmdGeneral: the given JSON sent under the given message id; 5131, pData = the answer;
 * - DevPTZControl: an OPPTZControl (1400) direction command, or its stop;
 * - MediaRealPlay: a player that keeps the device session alive (KeepAlive, 1006) every second
 *   and reports 5516, 5517, then 5508 each second, or 5513 when the device is lost;
 * - MediaSnapImage: a snapshot (1560) written to the file, then 5507.
 * Errors in arg1 are the negative codes below, which FunError names. The requests to one device
 * are carried out one after another, in the order they were made, and a logout after them.
 * Credentials set with DevSetLocalPwd are kept, like the SDK's password file, and a later request
 * to a device whose session is gone logs in again with them.
 */
package com.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.opengl.GLSurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FunSDK {

    /** The device can't be reached, or was lost. */
    static final int EE_CONNECT_FAILED = -1;
    /** The device refused the user name or password. */
    static final int EE_LOGIN_REFUSED = -2;
    /** No login was made for the device. */
    static final int EE_NOT_LOGGED_IN = -3;
    /** The device answered the request with an error, or without what was asked. */
    static final int EE_DEVICE_ERROR = -4;

    private static final int DEFAULT_PORT = 34567;
    private static final int DISCOVERY_PORT = 34569;
    private static final List<Integer> OK_CODES = Arrays.asList(100, 515);
    private static final String[] DIRECTIONS = {"DirectionUp", "DirectionDown", "DirectionLeft", "DirectionRight",
            "DirectionLeftUp", "DirectionLeftDown", "DirectionRightUp", "DirectionRightDown"};

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, IFunSDKResult> users = new ConcurrentHashMap<>();
    private static final Map<String, String[]> passwords = new ConcurrentHashMap<>();
    private static final Map<String, Device> devices = new ConcurrentHashMap<>();
    private static final Map<Integer, Player> players = new ConcurrentHashMap<>();
    private static final Map<String, Executor> queues = new ConcurrentHashMap<>();

    public static int Init(int type, byte[] param) {
        return 0;
    }

    public static void MyInitNetSDK() {
    }

    /** Closes every device session and player. */
    public static void MyUnInitNetSDK() {
        for (Device device : devices.values()) device.close();
        devices.clear();
        for (Player player : players.values()) player.stopped = true;
        players.clear();
    }

    // The folders, files and cloud keys the SDK would keep; this stand-in keeps nothing on disk.
    public static void SetFunStrAttr(int attr, String value) {
    }

    public static void SetFunIntAttr(int attr, int value) {
    }

    public static void SysInitNet(String server, int port) {
    }

    public static void SysInitLocal(String dbPath) {
    }

    public static void XMCloundPlatformInit(String uuid, String appKey, String appSecret, int movedCard) {
    }

    public static void LogInit(int user, String server, int port, String file, int level) {
    }

    public static int RegUser(IFunSDKResult result) {
        int handle = nextHandle.getAndIncrement();
        users.put(handle, result);
        return handle;
    }

    public static void UnRegUser(int user) {
        users.remove(user);
    }

    public static void DevSetLocalPwd(String devId, String user, String password) {
        passwords.put(devId, new String[]{user, password});
    }

    public static int DevSearchDevice(int user, int timeoutMs, int seq) {
        new Thread(() -> {
            ByteArrayOutputStream found = new ByteArrayOutputStream();
            int count = 0;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                byte[] probe = header(0, 0, 1530, 0);
                InetAddress address = InetAddress.getByName(System.getProperty("streamshow.discovery.address", "255.255.255.255"));
                socket.send(new DatagramPacket(probe, probe.length, address, DISCOVERY_PORT));
                long end = System.currentTimeMillis() + timeoutMs;
                byte[] buffer = new byte[2048];
                while (System.currentTimeMillis() < end) {
                    socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    ByteBuffer reply = ByteBuffer.wrap(buffer, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                    int length = packet.getLength() >= 20 ? reply.getInt(16) : 0;
                    if (length <= 0 || (reply.getShort(14) & 0xffff) != 1531) continue;
                    try {
                        JSONObject common = json(Arrays.copyOfRange(buffer, 20, Math.min(20 + length, packet.getLength())))
                                .getJSONObject("NetWork.NetCommon");
                        found.write(searchResult(common));
                        count++;
                    } catch (Exception ignored) {
                    }
                }
            } catch (IOException ignored) {
            }
            answer(user, 5126, 0, count, seq, null, found.toByteArray());
        }).start();
        return 0;
    }

    public static int DevLogin(int user, String devId, String username, String password, int seq) {
        request(user, 5139, seq, devId, () -> {
            Device device = new Device(devId);
            try {
                device.login(username, password);
            } catch (Exception e) {
                device.close();
                throw e;
            }
            Device old = devices.put(devId, device);
            if (old != null) old.close();
            return null;
        });
        return 0;
    }

    public static void DevLogout(int user, String devId, int seq) {
        queue(devId).execute(() -> {
            Device device = devices.remove(devId);
            if (device != null) device.close();
        });
    }

    public static int DevGetChnName(int user, String devId, String username, String password, int seq) {
        queue(devId).execute(() -> {
            try {
                Device device = device(devId);
                JSONArray titles = device.answer(1046, new JSONObject().put("Name", "ChannelTitle")).optJSONArray("ChannelTitle");
                int count = titles != null ? titles.length() : device.channels;
                if (count <= 0) throw new Failure(EE_DEVICE_ERROR);
                byte[] names = new byte[32 * 64];
                for (int i = 0; titles != null && i < titles.length() && i < 32; i++) {
                    byte[] name = titles.getString(i).getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(name, 0, names, i * 64, Math.min(name.length, 63));
                }
                answer(user, 5100, count, 0, seq, devId, names);
            } catch (Exception e) {
                answer(user, 5100, code(e), 0, seq, devId, null);
            }
        });
        return 0;
    }

    public static int DevGetConfigByJson(int user, String devId, String name, int bufSize, int channel, int timeoutMs, int seq) {
        request(user, 5128, seq, devId, () -> {
            JSONObject reply = device(devId).get(name, name.equals("SystemFunction") ? 1360 : 1042);
            return new JSONObject().put("Name", name).put(name, reply.get(name)).toString().getBytes(StandardCharsets.UTF_8);
        });
        return 0;
    }

    public static int DevCmdGeneral(int user, String devId, int cmdReq, String cmd, int isBinary, int timeoutMs, byte[] data, int inLen, int seq) {
        request(user, 5131, seq, devId, () -> {
            JSONObject body = data != null ? json(data) : new JSONObject().put("Name", cmd);
            return device(devId).send(cmdReq, body).toString().getBytes(StandardCharsets.UTF_8);
        });
        return 0;
    }

    public static int DevPTZControl(int user, String devId, int channel, int command, int stop, int speed, int seq) {
        if (command < 0 || command >= DIRECTIONS.length) return EE_DEVICE_ERROR;
        request(user, 5131, seq, devId, () -> {
            JSONObject parameter = new JSONObject().put("Channel", channel).put("Preset", stop != 0 ? -1 : 65535).put("Step", speed);
            JSONObject body = new JSONObject().put("Name", "OPPTZControl")
                    .put("OPPTZControl", new JSONObject().put("Command", DIRECTIONS[command]).put("Parameter", parameter));
            return device(devId).send(1400, body).toString().getBytes(StandardCharsets.UTF_8);
        });
        return 0;
    }

    public static int MediaRealPlay(int user, String devId, int channel, int streamType, GLSurfaceView view, int seq) {
        Player player = new Player(user, devId, channel);
        int handle = nextHandle.getAndIncrement();
        players.put(handle, player);
        new Thread(() -> {
            answer(user, 5516, 0, 0, seq, devId, null);
            boolean first = true;
            try {
                while (!player.stopped) {
                    device(devId).send(1006, new JSONObject().put("Name", "KeepAlive"));
                    if (first) answer(user, 5517, 0, 0, seq, devId, null);
                    first = false;
                    answer(user, 5508, 0, 0, seq, devId, null);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ignored) {
            } catch (Exception e) {
                if (!player.stopped) answer(user, 5513, code(e), 0, seq, devId, null);
            }
            players.remove(handle);
        }).start();
        return handle;
    }

    public static void MediaStop(int player) {
        Player p = players.remove(player);
        if (p != null) {
            p.stopped = true;
            p.close();
        }
    }

    public static void MediaSetSound(int player, int volume, int seq) {
        Player p = players.get(player);
        if (p != null) p.volume = volume;
    }

    /** Records what the player receives into file; it asks the device for no video, so that is nothing. */
    public static int MediaStartRecord(int player, String file, int seq) {
        Player p = players.get(player);
        if (p == null || p.recording != null) return EE_DEVICE_ERROR;
        try {
            p.recording = new FileOutputStream(file);
            return 0;
        } catch (IOException e) {
            return EE_DEVICE_ERROR;
        }
    }

    public static int MediaStopRecord(int player, int seq) {
        Player p = players.get(player);
        if (p == null || p.recording == null) return EE_DEVICE_ERROR;
        p.close();
        return 0;
    }

    public static int MediaSnapImage(int player, String file, int seq) {
        Player p = players.get(player);
        if (p == null) return EE_DEVICE_ERROR;
        request(p.user, 5507, seq, p.devId, () -> {
            byte[] image = device(p.devId).snapshot(p.channel);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(image);
            }
            return null;
        });
        return 0;
    }

    private interface Request {
        byte[] run() throws Exception;
    }

    /**
     * Runs the request off the calling thread, after the requests made earlier to the same device,
     * and answers what with its data, or an error in arg1.
     */
    private static void request(int user, int what, int seq, String devId, Request request) {
        queue(devId).execute(() -> {
            try {
                answer(user, what, 0, 0, seq, devId, request.run());
            } catch (Exception e) {
                answer(user, what, code(e), 0, seq, devId, null);
            }
        });
    }

    /** The device's requests, one at a time in the order made; its thread ends when idle. */
    private static Executor queue(String devId) {
        return queues.computeIfAbsent(devId, id -> {
            ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            queue.allowCoreThreadTimeOut(true);
            return queue;
        });
    }

    private static void answer(int user, int what, int arg1, int arg2, int seq, String str, byte[] data) {
        mainHandler.post(() -> {
            IFunSDKResult result = users.get(user);
            if (result == null) return;
            MsgContent content = new MsgContent();
            content.sender = user;
            content.seq = seq;
            content.str = str;
            content.pData = data;
            result.OnFunSDKResult(Message.obtain(null, what, arg1, arg2), content);
        });
    }

    private static int code(Exception e) {
        return e instanceof Failure ? ((Failure) e).code : e instanceof IOException ? EE_CONNECT_FAILED : EE_DEVICE_ERROR;
    }

    /** The session of a logged-in device; a lost one is logged in again with the kept password. */
    private static Device device(String devId) throws Exception {
        Device device = devices.get(devId);
        if (device != null && device.isOpen()) return device;
        String[] password = passwords.get(devId);
        if (password == null) throw new Failure(device == null ? EE_NOT_LOGGED_IN : EE_CONNECT_FAILED);
        device = new Device(devId);
        device.login(password[0], password[1]);
        devices.put(devId, device);
        return device;
    }

    /** A search reply's NetWork.NetCommon as the SDK_CONFIG_NET_COMMON_V2 image. */
    private static byte[] searchResult(JSONObject common) {
        ByteBuffer image = ByteBuffer.allocate(64 + 4 + 4 + 32 + 64 + 4).order(ByteOrder.LITTLE_ENDIAN);
        byte[] name = common.optString("HostName").getBytes(StandardCharsets.UTF_8);
        image.put(Arrays.copyOf(name, 64)).put(63, (byte) 0);
        image.putInt(64, (int) Long.parseLong(common.optString("HostIP", "0x0").replaceFirst("0x", ""), 16));
        image.putInt(68, Integer.parseInt(common.optString("TCPPort", String.valueOf(DEFAULT_PORT))));
        image.position(72);
        image.put(Arrays.copyOf(common.optString("MAC").getBytes(StandardCharsets.UTF_8), 31)).put((byte) 0);
        image.put(Arrays.copyOf(common.optString("SN").getBytes(StandardCharsets.UTF_8), 63)).put((byte) 0);
        image.putInt(common.optInt("DeviceType", 0));
        return image.array();
    }

    private static byte[] header(int session, int seq, int msg, int length) {
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xff).put((byte) 0).putShort((short) 0)
                .putInt(session).putInt(seq).putShort((short) 0).putShort((short) msg).putInt(length).array();
    }

    private static JSONObject json(byte[] data) throws Exception {
        return new JSONObject(new String(data, StandardCharsets.UTF_8).replaceAll("[\\x00\\s]+$", ""));
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    private static class Device {
        private final Socket socket = new Socket();
        private final String host;
        private final int port;
        private int session, seq;
        int channels;

        Device(String devId) {
            String[] hostPort = devId.split(":");
            host = hostPort[0];
            port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : DEFAULT_PORT;
        }

        synchronized void login(String user, String password) throws Exception {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(5000);
            StringBuilder hash = new StringBuilder();
            byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            for (int i = 0; i < md5.length; i += 2) hash.append(chars.charAt(((md5[i] & 0xff) + (md5[i + 1] & 0xff)) % 62));
            JSONObject reply = json(exchange(1000, new JSONObject().put("EncryptType", "MD5").put("LoginType", "DVRIP-Web")
                    .put("PassWord", hash.toString()).put("UserName", user)));
            if (!OK_CODES.contains(reply.optInt("Ret"))) throw new Failure(EE_LOGIN_REFUSED);
            session = Integer.parseInt(reply.getString("SessionID").replaceFirst("0x", ""), 16);
            channels = reply.optInt("ChannelNum");
        }

        /** Connected, and not closed by the device (it sends nothing between its answers). */
        synchronized boolean isOpen() {
            if (!socket.isConnected() || socket.isClosed()) return false;
            try {
                socket.setSoTimeout(1);
                if (socket.getInputStream().read() >= 0) return true;
            } catch (SocketTimeoutException e) {
                return true;
            } catch (IOException ignored) {
            } finally {
                try {
                    socket.setSoTimeout(5000);
                } catch (IOException ignored) {
                }
            }
            close();
            return false;
        }

        /** Sends body (with this session's id) under message msg and returns the device's answer. */
        JSONObject send(int msg, JSONObject body) throws Exception {
            JSONObject reply = answer(msg, body);
            if (reply.has("Ret") && !OK_CODES.contains(reply.getInt("Ret"))) throw new Failure(EE_DEVICE_ERROR);
            return reply;
        }

        synchronized JSONObject answer(int msg, JSONObject body) throws Exception {
            return json(exchange(msg, body.put("SessionID", String.format("0x%08X", session))));
        }

        /** The config name, or for "A.B" the part B of config A when the device only knows A. */
        JSONObject get(String name, int msg) throws Exception {
            JSONObject reply = answer(msg, new JSONObject().put("Name", name));
            if (reply.has(name)) return reply;
            int dot = name.lastIndexOf('.');
            if (dot < 0) throw new Failure(EE_DEVICE_ERROR);
            JSONObject parent = get(name.substring(0, dot), msg);
            Object part = parent.getJSONObject(name.substring(0, dot)).opt(name.substring(dot + 1));
            if (part == null) throw new Failure(EE_DEVICE_ERROR);
            return new JSONObject().put(name, part);
        }

        synchronized byte[] snapshot(int channel) throws Exception {
            return exchange(1560, new JSONObject().put("Name", "OPSNAP").put("SessionID", String.format("0x%08X", session))
                    .put("OPSNAP", new JSONObject().put("Channel", Math.max(channel, 0))));
        }

        /** A session whose connection fails is closed, so the next request logs in again. */
        private byte[] exchange(int msg, JSONObject body) throws IOException {
            try {
                return transfer(msg, body);
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        private byte[] transfer(int msg, JSONObject body) throws IOException {
            byte[] data = (body.toString() + "\n\0").getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(header(session, seq, msg, data.length));
            out.write(data);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] head = new byte[20];
                in.readFully(head);
                ByteBuffer reply = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                byte[] payload = new byte[reply.getInt(16)];
                in.readFully(payload);
                if (reply.getInt(8) == seq) {
                    seq++;
                    return payload;
                }
            }
        }

        synchronized void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static class Player {
        final int user, channel;
        final String devId;
        volatile boolean stopped;
        OutputStream recording;
        int volume = 100;

        Player(int user, String devId, int channel) {
            this.user = user;
            this.devId = devId;
            this.channel = channel;
        }

        synchronized void close() {
            try {
                if (recording != null) recording.close();
            } catch (IOException ignored) {
            }
            recording = null;
        }
    }
}
