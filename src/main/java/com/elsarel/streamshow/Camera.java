/*
 * Holds one camera's credentials, stream URLs and sizes, pan-tilt-zoom capabilities and speed
 * ranges. Classifies the camera by the scheme prefix of its xaddrs. Each classification has a
 * static form taking a StreamItem, a private form taking the string and an instance form on the
 * camera's own xaddrs. All forms answer false for a null xaddrs. Cameras sort by the host and port
 * taken from xaddrs.
 */
package com.elsarel.streamshow;

public class Camera implements Comparable<Camera> {

    String name;
    String xaddrs;
    String username;
    String password;
    int lowWidth;
    int lowHeight;
    int highWidth;
    int highHeight;
    String lowUrl;
    String highUrl;
    boolean hasPtz;
    boolean hasHome;
    int maxPresets;
    int maxTours;
    float speedXMin;
    float speedXMax;
    float speedYMin;
    float speedYMax;
    float speedZMin;
    float speedZMax;

    Camera() {
        // empty
    }

    Camera(String name, String xaddrs) {
        this.name = name;
        this.xaddrs = xaddrs;
    }

    /**
     * Copies only identity and credentials. Both stream URLs become empty strings rather than
     * null, and sizes and capabilities keep their defaults of zero and false.
     */
    Camera(StreamItem item) {
        this.name = item.getName();
        this.xaddrs = item.getXaddrs();
        this.username = item.getUsername();
        this.password = item.getPassword();
        this.highUrl = "";
        this.lowUrl = "";
    }

    /**
     * Copies every field of the source into a new object.
     */
    Camera(Camera camera) {
        this.name = camera.name;
        this.xaddrs = camera.xaddrs;
        this.username = camera.username;
        this.password = camera.password;
        this.lowUrl = camera.lowUrl;
        this.lowWidth = camera.lowWidth;
        this.lowHeight = camera.lowHeight;
        this.highUrl = camera.highUrl;
        this.highWidth = camera.highWidth;
        this.highHeight = camera.highHeight;
        this.hasPtz = camera.hasPtz;
        this.hasHome = camera.hasHome;
        this.maxPresets = camera.maxPresets;
        this.maxTours = camera.maxTours;
        this.speedXMin = camera.speedXMin;
        this.speedXMax = camera.speedXMax;
        this.speedYMin = camera.speedYMin;
        this.speedYMax = camera.speedYMax;
        this.speedZMin = camera.speedZMin;
        this.speedZMax = camera.speedZMax;
    }

    static boolean isOnvif(StreamItem item) {
        return isOnvif(item.getXaddrs());
    }

    /**
     * Also matches "https" addresses, since only the "http" prefix is tested.
     */
    private static boolean isOnvif(String xaddrs) {
        return xaddrs != null && xaddrs.startsWith("http");
    }

    boolean isOnvif() {
        return isOnvif(xaddrs);
    }

    static boolean isXmNative(StreamItem item) {
        return isXmNative(item.getXaddrs());
    }

    private static boolean isXmNative(String xaddrs) {
        if (isXm(xaddrs)) {
            //xm://HOSTORIP:PORT/: -> ":"
            String tmp = xaddrs.substring(xaddrs.lastIndexOf("/") + 1);
            return tmp.startsWith(":");
        }
        return false;
    }

    boolean isXmNative() {
        return isXmNative(xaddrs);
    }

    static boolean isXm(StreamItem item) {
        return isXm(item.getXaddrs());
    }

    private static boolean isXm(String xaddrs) {
        return xaddrs != null && xaddrs.startsWith("xm://");
    }

    boolean isXm() {
        return isXm(xaddrs);
    }

    static boolean isHikvision(StreamItem item) {
        return isHikvision(item.getXaddrs());
    }

    private static boolean isHikvision(String xaddrs) {
        return xaddrs != null && xaddrs.startsWith("hikvision://");
    }

    boolean isHikvision() {
        return isHikvision(xaddrs);
    }

    static boolean isEzviz(StreamItem item) {
        return isEzviz(item.getXaddrs());
    }

    private static boolean isEzviz(String xaddrs) {
        return xaddrs != null && xaddrs.startsWith("ezviz://");
    }

    boolean isEzviz() {
        return isEzviz(xaddrs);
    }

    @Override
    public int compareTo(Camera c) {
        // order by host and port of xaddrs
        String thisHostPort = AppHelper.getIpPortFromUrl(xaddrs);
        // String.compareTo orders the extracted strings character by character, not by numeric
        // port value.
        String thatHostPort = AppHelper.getIpPortFromUrl(c.xaddrs);
        return thisHostPort.compareTo(thatHostPort);
    }
}
