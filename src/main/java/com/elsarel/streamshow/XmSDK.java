/*
 * Wraps a native camera SDK in a singleton that turns its asynchronous callbacks into blocking
 * calls. Each request stores a key, the device id's hash code, in a shared map and passes the same
 * value to the native call as its sequence number. It then polls with stopWait until
 * OnFunSDKResult fills or removes that entry, or a timeout passes. Discovery works the same way
 * through a static device list that the search callback replaces. init must run first, because
 * sdkHandle stays -1 until RegUser returns and every request passes it.
 */
package com.elsarel.streamshow;

import android.content.Context;
import android.os.Message;

import com.basic.G;
import com.elsarel.streamshow.xm.DevCmdGeneral;
import com.elsarel.streamshow.xm.FunError;
import com.elsarel.streamshow.xm.SDK_ChannelNameConfigAll;
import com.elsarel.streamshow.xm.SInitParam;
import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.lib.sdk.struct.SDK_CONFIG_NET_COMMON_V2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class XmSDK implements IFunSDKResult {

    /**
     * Maps resolution names to pixel sizes, built by double-brace initialization (an anonymous
     * HashMap subclass); for example "720P" gives 1280 by 720.
     */
    static Map<String, Resolution> resolutionMap =  new HashMap<String, Resolution>() {{
        put("D1", new Resolution(704, 576));
        put("HD1", new Resolution(704, 288));
        put("BCIF", new Resolution(352, 576));
        put("CIF", new Resolution(352, 288));
        put("QCIF", new Resolution(176, 144));
        put("VGA", new Resolution(640, 480));
        put("QVGA", new Resolution(320, 240));
        put("SVCD", new Resolution(480, 480));
        put("QQVGA", new Resolution(160, 128));
        put("ND1", new Resolution(240, 192));
        put("650TVL", new Resolution(928, 576));
        put("720P", new Resolution(1280, 720));
        put("1_3M", new Resolution(1280, 960));
        put("UXGA", new Resolution(1600, 1200));
        put("1080P", new Resolution(1920, 1080));
        put("WUXGA", new Resolution(1920, 1200));
        put("2_5M", new Resolution(1872, 1408));
        put("3M", new Resolution(2048, 1536));
        put("5M", new Resolution(2560, 1920));
        put("1080N", new Resolution(944, 1080));
        put("4M", new Resolution(2560, 1440));
        put("6M", new Resolution(3072, 2048));
        put("8M", new Resolution(3264, 2448));
        put("12M", new Resolution(4000, 3000));
        put("4K", new Resolution(3840, 2160));
        put("720N", new Resolution(640, 720));
        put("WSVGA", new Resolution(1024, 576));
        put("NHD", new Resolution(640, 360));
        put("3M_N", new Resolution(1024, 1536));
        put("4M_N", new Resolution(1280, 1440));
        put("5M_N", new Resolution(1280, 1920));
        put("4K_N", new Resolution(1920, 2160));
    }};

    private static final String APP_UUID    = "YOUR_APP_UUID";
    private static final String APP_KEY     = "YOUR_APP_KEY";
    private static final String APP_SECRET  = "YOUR_APP_SECRET";

    private static XmSDK mInstance = null;

    /**
     * Creates the instance lazily; synchronized so that two threads calling at once cannot each
     * create their own instance.
     */
    public static synchronized XmSDK getInstance() {
        if (mInstance == null)
            mInstance = new XmSDK();
        return mInstance;
    }

    private XmSDK() { }

    /**
     * -1 means not registered. init sets it from RegUser and term resets it, so that callbacks for
     * requests made with it reach this object's OnFunSDKResult.
     */
    protected int sdkHandle = -1;

    /**
     * Holds the hash codes of logins still in progress; the login callback removes a key to signal
     * that the answer has arrived. loggedSet holds the device ids whose login succeeded.
     */
    private final Map<Integer, String> loggingMap = new HashMap<>();
    private final Set<String> loggedSet = new HashSet<>();

    /**
     * Both maps hold a null placeholder under the key while a request waits. The callback replaces
     * it with the result only if the key is present.
     */
    private final Map<Integer, Object> configMap = new HashMap<>();
    private final Map<Integer, Object> chnNameMap = new HashMap<>();
    /**
     * Also used as the lock between discovery and the search callback, which clears and refills
     * the list.
     */
    private static final List<Device> deviceList = new ArrayList<>();

    /**
     * IPs already added during the current search callback, used to skip repeated entries for the
     * same host.
     */
    private static final List<String> hosts = new ArrayList<>();

    private static final int APP_MOVECARD = 2;

    private Context mContext;

    /**
     * Runs the native setup in order: core init, network SDK, directories, cloud platform, user
     * registration, handle attribute, logging, password file path and local database. It returns
     * false only when the native library cannot load; the later calls are not checked.
     */
    public boolean init(Context context) {
        this.mContext = context;
        // The trailing slash lets each subpath below be appended directly.
        String sdDir = context.getFilesDir().getAbsolutePath() + "/";

        SInitParam param = new SInitParam();
        param.st_0_nAppType = 5;
        G.SetValue(param.st_2_language, "us");
        try {
            FunSDK.Init(0, G.ObjToBytes(param));
        } catch (NoClassDefFoundError | UnsatisfiedLinkError er) {
            return false;
        }
        FunSDK.MyInitNetSDK();

        //设置工作目录
        FunSDK.SetFunStrAttr(1, sdDir);
        FunSDK.SetFunStrAttr(3, sdDir + "UpgradeFiles/");

        FunSDK.SetFunStrAttr(2, sdDir + "devSDK/");

        FunSDK.SysInitNet("", 0);

        FunSDK.XMCloundPlatformInit(APP_UUID, APP_KEY, APP_SECRET, APP_MOVECARD);

        // Registers this object as the result listener; the returned handle is used by every later
        // request.
        sdkHandle = FunSDK.RegUser(this);

        FunSDK.SetFunIntAttr(6, sdkHandle);

        FunSDK.LogInit(sdkHandle, "", 1, "", 1);
        //配置密码本存储路径
        FunSDK.SetFunStrAttr(10, sdDir + "ConfigPath/password.txt");
        FunSDK.SysInitLocal(sdDir + "DBFile.db");

        return true;
    }

    /**
     * Unregisters only when a handle is held and then resets it, so a second call skips UnRegUser,
     * but MyUnInitNetSDK runs on every call.
     */
    public void term() {
        if (sdkHandle >= 0) {
            FunSDK.UnRegUser(sdkHandle);
            sdkHandle = -1;
        }
        FunSDK.MyUnInitNetSDK();
    }

    /**
     * Returns true once more than timeout ms have passed since start; otherwise it sleeps step ms
     * and returns false so the caller polls again. For example, a timeout of 6000 with a step of
     * 300 gives about 20 polls. An interrupt is swallowed.
     */
    private  boolean stopWait(long start, long timeout, long step) {
        if (System.currentTimeMillis() - start > timeout)
            return true;
        try {
            Thread.sleep(step);
        } catch (Exception ignored) { }
        return false;
    }


    /**
     * Starts one search and polls every 300 ms for up to 6000 ms. It stops as soon as the callback
     * has stored at least one device, so it returns the first batch reported, or an empty list on
     * timeout.
     */
    List<Camera> discovery() {
        List<Camera> r = new ArrayList<>();
        long start = System.currentTimeMillis();
        List<Device> localList;
        boolean search = true;
        // Devices found by an earlier search are dropped, so only those answering now are listed.
        synchronized (deviceList) {
            deviceList.clear();
        }
        while (true) {
            localList = deviceList;
            synchronized (localList) {
                if (deviceList.size() > 0) {
                    break;
                }
                if (search) {
                    // The search is issued once, under the lock; the flag is cleared so that later
                    // loop passes only wait.
                    FunSDK.DevSearchDevice(sdkHandle, 5000, 0);
                    search = false;
                }
            }
            if (stopWait(start, 6000, 300))
                break;
        }
        synchronized (deviceList) {
            for (Device dev: localList)
                r.add(new Camera(dev.name, "xm://" + dev.ip + ":" + dev.port + "/:0"));
        }
        return r;
    }

    /**
     * Returns true at once for a device already in loggedSet. Otherwise it stores the password,
     * sends the login and, if the call returns 0, waits up to 2000 ms in 500 ms steps for the
     * callback to remove the key. The result comes from loggedSet, so a rejected, failed or
     * timed-out login gives false.
     */
    boolean login(String devId, String username, String password) {
        int hashCode = devId.hashCode();
        if (loggedSet.contains(devId))
            return true ;
        long startTime = System.currentTimeMillis();
        synchronized (loggingMap) {
            loggingMap.put(hashCode, devId);
        }
        FunSDK.DevSetLocalPwd(devId, username, password);
        if (FunSDK.DevLogin(sdkHandle, devId, username, password, devId.hashCode()) == 0) {
            while (true) {
                synchronized (loggingMap) {
                    if (!loggingMap.containsKey(hashCode))
                        break;
                }
                if (stopWait(startTime, 2000, 500))
                    break;
            }
        }
        synchronized (loggedSet) {
            return loggedSet.contains(devId);
        }
    }

    /**
     * Removing the id means the next login call contacts the device again instead of returning
     * early.
     */
    void logout(String devId) {
        synchronized (loggedSet) {
            if (loggedSet.contains(devId)) {
                FunSDK.DevLogout(sdkHandle, devId, devId.hashCode());
                loggedSet.remove(devId);
            }
        }
    }

    /**
     * Puts a null placeholder so the callback will accept the reply, then waits up to 3000 ms in
     * 200 ms steps. The entry is removed in every case, and the method returns null if the call is
     * rejected or no reply arrives.
     */
    public SDK_ChannelNameConfigAll getChannelName(String devId) {
        int hashCode = devId.hashCode();
        long startTime = System.currentTimeMillis();
        SDK_ChannelNameConfigAll cc = null;
        synchronized (chnNameMap) {
            chnNameMap.put(hashCode, null);
        }
        if (FunSDK.DevGetChnName(sdkHandle, devId, "", "", hashCode) == 0) {
            while (chnNameMap.get(hashCode) == null) {
                if (stopWait(startTime, 3000, 200))
                    break;
            }
            synchronized (chnNameMap) {
                cc = (SDK_ChannelNameConfigAll) chnNameMap.get(hashCode);
                chnNameMap.remove(hashCode);
            }
        }
        return cc;
    }

    /**
     * Same wait pattern as getChannelName; the result is the reply bytes converted to a string, or
     * null on rejection or timeout.
     */
    public String getConfigJson(String devId, String configName, int nChn) {
        int hashCode = devId.hashCode();
        long startTime = System.currentTimeMillis();
        String s = null;
        synchronized (configMap) {
            configMap.put(hashCode, null);
        }
        if (FunSDK.DevGetConfigByJson(sdkHandle, devId, configName, 4096, nChn, 5000, devId.hashCode()) == 0) {
            while (configMap.get(hashCode) == null) {
                if (stopWait(startTime, 3000, 200))
                    break;
            }
            synchronized (configMap) {
                s = (String) configMap.get(hashCode);
                configMap.remove(hashCode);
            }
        }
        return s;
    }

    /**
     * stop true is sent as 1. The method returns whether the native call returned 0 and does not
     * wait for any callback.
     */
    public boolean requestDevicePTZControl(String devId, int channel, boolean stop, int speed, int command) {
        return FunSDK.DevPTZControl(sdkHandle, devId, command, channel, stop ? 1 : 0, speed, devId.hashCode()) == 0;
    }

    public boolean requestDeviceCmdGeneral(String devId, DevCmdGeneral cmdGeneral) {
        return FunSDK.DevCmdGeneral(sdkHandle, devId,
                cmdGeneral.getJsonID(), cmdGeneral.getConfigName(), 0, 10000,
                cmdGeneral.getSendMsg() != null ? cmdGeneral.getSendMsg().getBytes() : null, -1, devId.hashCode()) == 0;
    }

    /**
     * Device types kept by the search callback; devices of any other type are left out of the
     * discovery list.
     */
    private static final List<Integer> cameraTypes = Arrays.asList(0, 5, 6, 7, 9, 10, 11, 21);


    private static class Device {
        Device(String ip, String name, int port) {
            this.ip = ip;
            this.name = name;
            this.port = port;
        }
        String ip;
        String name;
        int port;
    }

    static class Resolution {

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        int width, height;
    }

    /**
     * Builds an object holding Name, SessionID and the payload under the key mName, indented by 2.
     * For example, "OPMachine" with {"Action":"Reboot"} gives Name "OPMachine", SessionID as
     * given, and OPMachine {"Action":"Reboot"}. It returns "" if a put fails.
     */
    public static String getSendData(String mName, String sessionID, Object obj) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Name", mName);
            jsonObject.put("SessionID", sessionID);
            jsonObject.put(mName, obj);
            return jsonObject.toString(2);
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * 重启设备
     */
    public boolean reboot(String devId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Action", "Reboot");
            // Sends the command under JSON id 1450 and config name OPMachine; any exception while
            // building it gives false.
            return execGeneralCmd(devId, 1450, "OPMachine", jsonObject);
        } catch (Exception e) {
            return false;
        }
    }

    // execute ipc command common method
    public boolean execGeneralCmd(String devId, int nJsonID, String mConfigName, Object obj) {
        // Stays -1 if the native call throws, so the method then returns false.
        int iRet = -1;
        try {
            iRet = FunSDK.DevCmdGeneral(sdkHandle, devId, nJsonID, mConfigName, 1024, 5000,
                    getSendData(mConfigName, "0x1", obj).getBytes(), -1, devId.hashCode());
        } catch (Exception e) {
        }

        return iRet == 0;
    }

    @Override
    public int OnFunSDKResult(Message message, MsgContent msgContent) {
        // Dispatches on message.what. msgContent.seq carries the value passed as the last argument
        // of the request, which matches the waiting key.
        switch(message.what) {
            // config json received
            case 5128:
                if (msgContent == null || msgContent.pData == null)
                    break;
                int seq = msgContent.seq;
                synchronized (configMap) {
                    // Only a pending key is filled, so a reply arriving after the caller has
                    // removed its entry is dropped.
                    if (configMap.containsKey(seq))
                        configMap.put(seq, G.ToString(msgContent.pData));
                }
            break;
            // login result
            case 5139:
                if (msgContent == null)
                    break;
                int hashCode = msgContent.seq;
                String devId = msgContent.str;
                if (loggingMap.containsKey(hashCode)) {
                    synchronized (loggedSet) {
                        // arg1 of 0 means the login succeeded. Removing the key afterwards ends
                        // the wait loop in login.
                        if (message.arg1 == 0)
                            loggedSet.add(devId);
                        else
                            loggedSet.remove(devId);
                    }
                    synchronized (loggingMap) {
                        loggingMap.remove(hashCode);
                    }
                }
                break;
            // channel names received
            case 5100:
                if (msgContent == null || msgContent.pData == null)
                    break;

                seq = msgContent.seq;
                synchronized (chnNameMap) {
                    if (chnNameMap.containsKey(seq)) {
                        SDK_ChannelNameConfigAll cc = new SDK_ChannelNameConfigAll();
                        G.BytesToObj(cc, msgContent.pData);
                        // After the reply bytes are decoded into the structure, the channel count
                        // is taken from arg1.
                        cc.nChnCount = message.arg1;
                        chnNameMap.put(seq, cc);
                    }
                }

                break;
            // devices found by search
            case 5126:
                // arg2 gives the number of records; the array is filled with empty structures
                // first so that BytesToObj can decode into each one.
                int found = message.arg2;
                if (found <= 0 || msgContent == null) break;
                SDK_CONFIG_NET_COMMON_V2[] data = new SDK_CONFIG_NET_COMMON_V2[found];
                for (int i = 0; i < found; i++)
                    data[i] = new SDK_CONFIG_NET_COMMON_V2();
                G.BytesToObj(data, msgContent.pData);


                synchronized (deviceList) {
                    // Each callback replaces the list, and hosts is cleared with it, so repeated
                    // IPs are filtered only within one callback.
                    deviceList.clear();
                    hosts.clear();
                    for (int i = 0; i < found; i++) {
                        SDK_CONFIG_NET_COMMON_V2 dev = data[i];
                        String ip = dev.st_01_HostIP.getIp();
                        int deviceType = dev.st_15_DeviceType;
                        G.ToString(dev.st_14_sSn);
                        G.ToString(dev.st_13_sMac);
                        if (hosts.contains(ip))
                            continue;
                        // Only search for supported devices
                        if (cameraTypes.contains(deviceType)) {
                            if (dev.st_15_DeviceType == -1)
                                dev.st_15_DeviceType = 0;
                            String name = G.ToString(dev.st_00_HostName);
                            // HTML entities in the name are unescaped; a null name is kept as
                            // null.
                            if (name != null)
                                name = G.UnescapeHtml3(name);
                            int port = dev.st_05_TCPPort;
                            deviceList.add(new Device(ip, name, port));
                            hosts.add(ip);
                        }
                    }
                }
                break;
        }

        return 0;
    }

    /**
     * Looks up a string resource for the code. With no mapping, a code of 42 gives "Unknown Error
     * [42]".
     */
    public static String getErrorStr(Context context, Integer errCode) {
        Integer strId = FunError.getErrStrId(errCode);
        if (strId != null)
            return context.getString(strId);
        else
            return "Unknown Error [" + errCode + "]";
    }
}
