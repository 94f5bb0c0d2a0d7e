/*
 * Gathers the app's shared constants and stateless helpers: preference keys and defaults with
 * typed load and save wrappers over one private SharedPreferences file, URL parsing and credential
 * encoding, JSON export and import of streams and groups, local IPv4 lookup, slide-in animations
 * and a one-frame FFmpeg snapshot. The only state the helpers share is that preference file, which
 * initDeviceId and isLimited also read through loadSharedPref. createExportJson and loadExportJson
 * use the same keys, so text written by the first can be read back by the second. ffmpegSnapshot
 * is synchronized, so concurrent callers take turns.
 */
package com.elsarel.streamshow;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaMetadataRetriever;

// Collection of helper static fields, classes and methods
public class AppHelper {

    /**
     * The scheme must be http, https, rtsp or rtmp. An optional user:password@ part allows 1 to 40
     * characters per side, and the password may be empty. The host is either four dotted groups of
     * 1 to 3 digits or up to three lowercase labels before a letters-only ending. An optional port
     * of up to five digits and any path may follow.
     */
    static final String URL_REGEX = "^(((http(s)?)|(rtsp)|(rtmp)):\\/\\/)((.{1,40}):(.{1,40})?@)"
            + "?((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|(([a-z0-9-]+\\.)?([a-z0-9-]+\\.)"
            + "?([a-z0-9-]+\\.)?[a-z]+))(:\\d{1,5})?(\\/.*)?$";
    static final String IP_REGEX = "^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$";

    static final String TAG = "streamshow ==>";
    static final String UNKNOWN_URL = "rtsp://localhost:22";
    static final String PREFS = "Prefs";
    /**
     * INTERVAL_DAY is in milliseconds, so this is 345,600,000 ms.
     */
    static final long FULLSCREEN_AD_TIME_AFTER_INSTALL = 4 * AlarmManager.INTERVAL_DAY;
    /**
     * Two days in milliseconds, which is 172,800,000 ms.
     */
    static final long BANNER_AD_TIME_AFTER_INSTALL = 2 * AlarmManager.INTERVAL_DAY;

    // those are saved to preferences
    static final String PREF_COLUMNS = "columns";
    /**
     * These defaults are stored as strings, so "3" columns and the yes/no flags are read through
     * the String overload of loadSharedPref and not the int or boolean ones.
     */
    static final String PREF_COLUMNS_DEFAULT = "3";
    static final String PREF_MAX_STREAMS = "max_streams";
    static final String PREF_MAX_STREAMS_DEFAULT = "9";
    static final String PREF_OPTIMIZE_MAX_STREAMS = "optimize_max_streams";
    static final String PREF_OPTIMIZE_MAX_STREAMS_DEFAULT = "yes";
    static final String PREF_QUALITY = "default_quality";
    static final String PREF_QUALITY_DEFAULT = "low";
    static final String PREF_FIT_VIDEO = "fit_video";
    static final String PREF_FIT_VIDEO_DEFAULT = "yes";
    static final String PREF_START_MONITOR = "start_monitor";
    static final String PREF_START_MONITOR_DEFAULT = "no";
    static final String PREF_BOOT_START = "boot_start";
    static final String PREF_BOOT_START_DEFAULT = "no";
    static final String PREF_DEBUG_TIP = "show_debugtip";
    static final String PREF_DEBUG_TIP_DEFAULT = "noshow";
    static final String PREF_REMOTE_ENABLED = "remote_enabled";
    static final String PREF_REMOTE_ENABLED_DEFAULT = "no";
    static final String PREF_STREAMS_FROM_URL = "streams_from_url";
    static final String PREF_STREAMS_FROM_URL_DEFAULT = "";
    static final String PREF_DARK_MODE = "dark_mode";
    static final String PREF_GROUPED_LIST = "grouped_list";
    static final String PREF_GROUPED_LIST_DEFAULT = "no";
    static final String PREF_GRID_VIEW = "grid_view";
    static final String PREF_DEVICE_ID = "device_id";
    static final String PREF_PROXY_ENABLED = "proxy_enabled";
    static final String PREF_IMPORT_ADDRESS = "pref_import_address";
    static final String PREF_PURCHASED = "p_p";
    static final String PREF_LAST_FULLSCREENAD_TIME = "last_fullscreenad_time";
    static final String PREF_STREAM_GROUPS = "stream_groups";

    static final String ONVIF_PORT = "8899";
    static final String XMEYE_PORT = "34567";

    static final String STREAMSHOW_REMOVE_ADS = "com.elsarel.streamshow.adremoval";
    static final long FULLSCREENAD_TIMEOUT_MILLIS = 20 * 60 * 1000;  // 20 minutes

    static int[] reservedPorts = {23456, 23457, 23458, 23459};

    static boolean xmHasNative;


    static final LinkedList<String> protocols = new LinkedList<String>() {{
        add("RTSP");
        add("IPC");
    }};

    /**
     * LinkedHashMap keeps insertion order, so anything that iterates this map sees the onvif entry
     * before the xm entry.
     */
    static final Map<String, String> brands = new LinkedHashMap<String, String>() {{
        put("onvif", "Onvif");
        put("xm", "XMEye");
    }};

    // characters that make a user name or password need URL encoding
    static final Map<Character, String> passwordSpecialChars = new HashMap<Character, String>() {{
        // encodeUrlCredentials only tests whether these keys appear in a user name or password;
        // the actual escaping is done by Uri.encode, not by these values.
        put('$', "%24");
        put('&', "%26");
        put('+', "%2B");
        put(',', "%2C");
        put('/', "%2F");
        put(':', "%3A");
        put(';', "%3B");
        put('=', "%3D");
        put('?', "%3F");
        put('@', "%40");
        put(' ', "%20");
        put('"', "%22");
        put('<', "%3C");
        put('>', "%3E");
        put('#', "%23");
        put('%', "%25");
        put('{', "%7B");
        put('}', "%7D");
        put('|', "%7C");
        put('\\', "%5C");
        put('^', "%5E");
        put('~', "%7E");
        put('[', "%5B");
        put(']', "%5D");
        put('`', "%60");
        put('!', "%21");
        put('*', "%2A");
        put('\'', "%27");
    }};

    enum AudioState {AUDIO_OFF, AUDIO_ON, AUDIO_ALL}
    enum PreviewType {PREVIEW_NONE, PREVIEW_LOW, PREVIEW_HIGH}
    enum AnimationDir {ANIMATION_NONE, ANIMATION_LEFT, ANIMATION_RIGHT}
    enum ScrollDirection {SCROLL_NONE, SCROLL_LEFT, SCROLL_TOP, SCROLL_RIGHT, SCROLL_BOTTOM}


    /**
     * A stored id is never replaced, so the id stays fixed once created. The new value is a random
     * UUID with its dashes removed, giving 32 hex characters.
     */
    static void initDeviceId(Context context) {
        if (loadSharedPref(context, PREF_DEVICE_ID, null) != null) return;
        saveSharedPref(context, PREF_DEVICE_ID, UUID.randomUUID().toString().replaceAll("-", ""));
    }


    static int pxToDp(int px) {
        // The result uses the system display density and is cut off by the int cast. For example,
        // 100 px at density 2.75 gives 36.36, which becomes 36 dp.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }


    static int dpToPx(int dp) {
        // The cast truncates toward zero, so 10 dp at density 2.75 gives 27.5, which becomes 27
        // px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }


    /**
     * Deletion is depth-first because File.delete fails on a directory that is not empty. Failures
     * on children are ignored; only the result of deleting the top entry is returned.
     */
    static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            // listFiles returns null when the directory cannot be read. In that case the children
            // are skipped and the final delete simply fails.
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        return fileOrDirectory.delete();
    }


    static Animation inFromLeftAnimation() {
        // The animation starts one full parent width to the left of the view's final place and
        // slides in to it over 300 ms with an accelerating speed.
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  -1.0f,
                                                      Animation.RELATIVE_TO_PARENT,  0.0f,
                                                      Animation.RELATIVE_TO_PARENT,  0.0f,
                                                      Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(300);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }


    static Animation inFromRightAnimation() {
        // This mirrors inFromLeftAnimation and starts one parent width to the right.
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  +1.0f,
                                                       Animation.RELATIVE_TO_PARENT,  0.0f,
                                                       Animation.RELATIVE_TO_PARENT,  0.0f,
                                                       Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(300);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }


    static String getIpFromUrl(String url) {
        return url.replaceFirst(".*://", "").replaceFirst("/.*", "").replaceFirst(":.*", "");
    }


    static String getIpPortFromUrl(String url) {
        // The host and any port are kept; only the scheme and path are removed.
        return url.replaceFirst(".*://", "").replaceFirst("/.*", "");
    }


    static String getPortFromUrl(String url, String defaultPort) {
        try {
            return getIpPortFromUrl(url).split(":")[1];
        } catch (Exception ignored) {
        }
        return defaultPort;
    }


    static String urlWithCredentials(String url, String user, String password) {
        try {
            final String[] elements = url.split("://");
            url = String.format("%s://%s:%s@%s",
                    elements[0], Uri.encode(user), Uri.encode(password), elements[1]);
        } catch (Exception ignored) {
        }
        return url;
    }


    static Boolean loadSharedPref(Context context, String changedKey, boolean defaultValue) {
        Boolean value;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // getBoolean throws ClassCastException when the key holds another type. That case and
            // any other failure give the default.
            value = settings.getBoolean(changedKey, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }


    static String loadSharedPref(Context context, String changedKey, String defaultValue) {
        String value;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            value = settings.getString(changedKey, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }


    static int loadSharedPref(Context context, String changedKey, int defaultValue) {
        int value;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            value = settings.getInt(changedKey, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }


    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * load right after this call already sees the new value.
     */
    static void saveSharedPref(Context context, String changedKey, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(changedKey, value);
        editor.apply();
    }


    static void saveSharedPref(Context context, String changedKey, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(changedKey, value);
        editor.apply();
    }


    static void saveSharedPref(Context context, String changedKey, int value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(changedKey, value);
        editor.apply();
    }


    static void removeSharedPref(Context activity, String changedKey) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(changedKey);
        editor.apply();
    }


    static String getIpAddresses() {
        StringBuilder addresses = new StringBuilder();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // Only interfaces that are up, are not loopback and are named wlan, eth or tun are
                // checked. Within them, only IPv4 addresses are collected, one per line. If
                // nothing matches, or the interface list cannot be read, the result is empty.
                if (intf.isUp() && !intf.isLoopback() &&
                        (intf.getName().startsWith("wlan") || intf.getName().startsWith("eth") || intf.getName().startsWith("tun"))) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                            // A line break is added only between addresses, so the text never
                            // starts with a newline.
                            if (!addresses.toString().isEmpty()) addresses.append("\n");
                            addresses.append(inetAddress.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }
        return addresses.toString();
    }


    // non-empty query parameters of the url
    static HashMap<String, String> parseUrl(String url) {
        HashMap<String, String> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            if (name != null && !name.isEmpty()) {
                // getQueryParameter returns the decoded first value of a repeated name. For
                // example, ?a=1&b=&a=2 yields only a=1, because b is empty and is dropped.
                String value = uri.getQueryParameter(name);
                if (value != null && !value.isEmpty())
                    params.put(name, value);
            }
        }
        return params;
    }


    // query string with the parameters sorted by name
    static String composeUrl(HashMap<String, String> params) {
        Uri.Builder builder = Uri.parse("").buildUpon().clearQuery();
        // A TreeMap orders the keys alphabetically, so equal maps always give the same string.
        // appendQueryParameter encodes each name and value.
        Map<String, String> sortedParams = new TreeMap<>(params);
        for (String name : sortedParams.keySet())
            builder.appendQueryParameter(name, sortedParams.get(name));
        return builder.build().toString();
    }


    static String encodeUrlCredentials(String urlString) {
        try {
            final String credentialsLabel = "://";
            // urlCredentials holds the scheme together with "://". If "://" is missing, indexOf
            // gives -1 and this keeps an empty prefix.
            String urlCredentials = urlString.substring(0, urlString.indexOf(credentialsLabel) + credentialsLabel.length());
            String[] credentials =
                    urlString
                            .substring(urlCredentials.length(),
                                       urlString.lastIndexOf("@"))
                            .split(":", 2);
            // The kept remainder starts with the "@" itself, so the format below does not add one.
            String url = urlString.substring(urlString.lastIndexOf("@"));
            String username = credentials[0];
            String password = credentials.length > 1 ? credentials[1] : "";
            for (Character specialChar : passwordSpecialChars.keySet())
                if (username.contains(String.valueOf(specialChar))) {
                    username = Uri.encode(username);
                    break;
                }
            for (Character specialChar : passwordSpecialChars.keySet())
                if (password.contains(String.valueOf(specialChar))) {
                    password = Uri.encode(password);
                    break;
                }
            return String.format("%s%s:%s%s", urlCredentials, username, password, url);

        } catch (Exception ignored) {
        }
        return urlString;
    }


    /**
     * Any exception gives null instead of partial JSON. For example, a stream without an image
     * makes createScaledBitmap throw.
     */
    static String createExportJson(List<StreamItem> streams, List<GroupItem> groups) {
        try {
            JSONObject streamsJson = new JSONObject();

            JSONArray groupsJson = new JSONArray();
            for (GroupItem groupItem : groups) {
                JSONObject groupJson = new JSONObject();
                groupJson.put("id", groupItem.getNum());
                groupJson.put("name", groupItem.getName());
                groupJson.put("proxy", groupItem.getProxy());
                groupsJson.put(groupJson);
            }
            streamsJson.put("groups", groupsJson);
            JSONArray streamsArrayJson = new JSONArray();
            for (StreamItem stream : streams) {
                JSONObject streamJson = new JSONObject();
                streamJson.put("name", stream.getName());
                streamJson.put("group", stream.getGroup());
                streamJson.put("low_quality_url", stream.getLowQualityUrl());
                streamJson.put("high_quality_url", stream.getHighQualityUrl());
                streamJson.put("audio", stream.getAudio());
                streamJson.put("rtsp_over_tcp", stream.getRtspTcp());
                streamJson.put("show_on_monitor", stream.getMonitor());
                streamJson.put("options", stream.getOpts());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Every image is stored as a 200x150 PNG thumbnail in Base64. Base64.DEFAULT
                // inserts line breaks, which decode back without trouble.
                Bitmap.createScaledBitmap(stream.getImage(), 200, 150, false)
                        .compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                streamJson.put("image", Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
                // The xaddrs, username and password keys are written only for streams with a
                // non-empty xaddrs value, and loadExportJson reads them only when xaddrs is
                // present.
                if (!stream.getXaddrs().isEmpty()) {
                    streamJson.put("xaddrs", stream.getXaddrs());
                    streamJson.put("username", stream.getUsername());
                    streamJson.put("password", stream.getPassword());
                }
                streamsArrayJson.put(streamJson);
            }
            streamsJson.put("streams", streamsArrayJson);
            return streamsJson.toString();
        } catch (Exception ignored) {
        }
        return null;
    }


    /**
     * The parsed items are appended to the caller's lists, which are never cleared here. A missing
     * required key throws JSONException to the caller, and any items added before the failure stay
     * in the lists.
     */
    static void loadExportJson(String rawJson, List<StreamItem> streams, List<GroupItem> groups)
            throws Exception {
        List<Integer> importedGroupIds = new ArrayList<>();

        JSONObject json = new JSONObject(rawJson);
        if (json.has("groups")) {
            JSONArray jsonGroups = json.getJSONArray("groups");
            for (int g = 0; g < jsonGroups.length(); g++) {
                JSONObject groupJson = jsonGroups.getJSONObject(g);
                GroupItem groupItem = new GroupItem();
                groupItem.setNum(groupJson.getInt("id"));
                groupItem.setName(groupJson.getString("name"));
                if (groupJson.has("proxy"))
                    groupItem.setProxy(groupJson.getString("proxy"));
                groups.add(groupItem);
                importedGroupIds.add(groupItem.getNum());
            }
        }
        if (json.has("streams")) {
            JSONArray jsonStreams = json.getJSONArray("streams");
            for (int s = 0; s < jsonStreams.length(); s++) {
                JSONObject streamJson = jsonStreams.getJSONObject(s);
                StreamItem stream = new StreamItem();
                stream.setName(streamJson.getString("name"));
                int groupId = streamJson.getInt("group");
                // Group ids are checked only against groups in this same JSON. A stream that
                // points to any other id is set to group -1.
                stream.setGroup(importedGroupIds.contains(groupId) ? groupId : -1);
                stream.setLowQualityUrl(streamJson.getString("low_quality_url"));
                stream.setHighQualityUrl(streamJson.getString("high_quality_url"));
                stream.setAudio(streamJson.getBoolean("audio"));
                stream.setRtspTcp(streamJson.getBoolean("rtsp_over_tcp"));
                stream.setMonitor(streamJson.getBoolean("show_on_monitor"));
                stream.setOpts(streamJson.getString("options"));
                Bitmap streamImage = null;
                if (streamJson.has("image"))
                    try {
                        byte[] decodedByte = Base64.decode(streamJson.getString("image"), Base64.DEFAULT);
                        // On undecodable bytes decodeByteArray returns null, createScaledBitmap
                        // then throws, and the catch leaves streamImage null. That leads to the
                        // black fallback below.
                        streamImage = Bitmap.createScaledBitmap(
                                BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length),
                                200, 150, false);
                    } catch (Exception ignored) {
                    }
                if (streamImage == null) {
                    // Every imported stream gets a 200x150 image, the same size the export writes;
                    // a missing or bad image becomes a solid black one.
                    streamImage = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
                    new Canvas(streamImage).drawColor(Color.BLACK);
                }
                stream.setImage(streamImage);
                if (streamJson.has("xaddrs")) {
                    stream.setXaddrs(streamJson.getString("xaddrs"));
                    stream.setUsername(streamJson.getString("username"));
                    stream.setPassword(streamJson.getString("password"));
                }
                streams.add(stream);
            }
        }
    }


    /**
     * Returns null if the native library cannot load, if the source fails, or if neither an
     * embedded picture nor a video frame can be read.
     */
    public static synchronized Bitmap ffmpegSnapshot(String url) {
        Bitmap frame = null;
        FFmpegMediaMetadataRetriever mmr;
        try {
            mmr = new FFmpegMediaMetadataRetriever();
        } catch (UnsatisfiedLinkError e) {
            return null;
        }
        try {
            Map<String, String> headers = new HashMap<>();
            mmr.setDataSource(url);

            // use this, if stream doesn't have video at all
            byte[] data = mmr.getEmbeddedPicture();
            if (data != null) frame = BitmapFactory.decodeByteArray(data, 0, data.length);

            // getFrameAtTime without arguments is asked for a frame only when no embedded picture
            // could be decoded.
            if (frame == null) frame = mmr.getFrameAtTime();

            // reset the data source before releasing
            mmr.setDataSource("invalid.file");
        } catch (Exception ignored) {
        } finally {
            // release runs in finally, so the native retriever is freed even when setDataSource or
            // a frame read throws.
            mmr.release();
        }
        return frame;
    }


    /**
     * The bounds are parsed once in the constructor, so text that is not a number throws
     * NumberFormatException when the filter is created.
     */
    static class InputFilterMinMax implements InputFilter {

        private final int max;
        private final int min;

        InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }


        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // This rebuilds the text the field would hold after the edit: what comes before
                // the change, then the new text, then what comes after it. For example, with min 1
                // and max 20, typing 5 after "12" gives 125, which is rejected.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length()).toString());
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException ignored) {
                // Text that cannot be parsed, such as an emptied field, is let through, so the
                // user can clear the field and type again.
                return null;
            }
            // Returning an empty string drops the typed characters, while returning null keeps the
            // edit as typed.
            return "";
        }


        private boolean isInRange(int min, int max, int input) {
            // The bounds may be given in either order. For example, min 20 and max 1 still accepts
            // 1 to 20.
            return max > min
                    ? input >= min && input <= max
                    : input >= max && input <= min;
        }
    }


    public static boolean isLimited(Context context) {
        // The result is true unless true is stored under PREF_PURCHASED. A missing or unreadable
        // value counts as false, which means limited.
        return !AppHelper.loadSharedPref(context, AppHelper.PREF_PURCHASED, false);
    }
}
