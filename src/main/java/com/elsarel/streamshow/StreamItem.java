/*
 * Holds the configuration and runtime attachments of one stream as a plain mutable record:
 * numbering and ordering values, group membership, one URL per quality, credentials, flags for
 * RTSP over TCP, audio and monitoring, a Bitmap image, and references to camera and protocol
 * objects. Setters store whatever they are given without checks, so null strings are possible
 * despite the constructor defaults. The copy constructor makes a separate record that still shares
 * the referenced objects.
 */
package com.elsarel.streamshow;

import android.graphics.Bitmap;

/* Stream data */
class StreamItem {
    private int num;
    private int pos;
    /**
     * Index of the group this item belongs to; the default constructor sets it to -1, and only
     * setGroup changes it.
     */
    private int group;
    private int groupPos;
    private String name;
    private String lowQualityUrl;
    private String highQualityUrl;
    private String opts;
    private String xaddrs;
    private String password;
    private String username;
    private boolean rtspTcp;
    private boolean audio;
    private boolean monitor;
    private Bitmap image;
    Camera camera;
    ProtocolOps proto;
    String snapshotId;

    /**
     * Defaults: every string is empty rather than null, audio and RTSP TCP are off, monitoring is
     * on, and there is no image or proto. num, pos and groupPos stay 0, and camera and snapshotId
     * stay null.
     */
    StreamItem() {
        name = "";
        lowQualityUrl = "";
        highQualityUrl = "";
        opts = "";
        xaddrs = "";
        password = "";
        username = "";
        rtspTcp = false;
        audio = false;
        monitor = true;
        image = null;
        group = -1;
        proto = null;
    }

    /**
     * Copies every field one by one. Strings are immutable, but the Bitmap, camera and proto are
     * shared by reference, so changing the camera object through one item is also seen through the
     * copy.
     */
    StreamItem(StreamItem item) {
        this.num = item.getNum();
        this.pos = item.getPos();
        this.group = item.getGroup();
        this.groupPos = item.getGroupPos();
        this.name = item.getName();
        this.lowQualityUrl = item.getLowQualityUrl();
        this.highQualityUrl = item.getHighQualityUrl();
        this.username = item.getUsername();
        this.password = item.getPassword();
        this.xaddrs = item.getXaddrs();
        this.audio = item.getAudio();
        this.rtspTcp = item.getRtspTcp();
        this.monitor = item.getMonitor();
        this.image = item.getImage();
        this.opts = item.getOpts();
        this.camera = item.camera;
        this.proto = item.proto;
        this.snapshotId = item.snapshotId;
    }

    void setNum(int num) {
        this.num = num;
    }

    void setPos(int pos) {
        this.pos = pos;
    }

    void setGroup(int group) {
        this.group = group;
    }

    void setGroupPos(int pos) {
        groupPos = pos;
    }

    void setName(String name) {
        this.name = name;
    }

    void setLowQualityUrl(String url) {
        this.lowQualityUrl = url;
    }

    void setHighQualityUrl(String url) {
        this.highQualityUrl = url;
    }

    void setAudio(boolean audio) {
        this.audio = audio;
    }

    void setRtspTcp(boolean set) {
        this.rtspTcp = set;
    }

    void setMonitor(boolean monitor) {
        this.monitor = monitor;
    }

    void setImage(Bitmap image) {
        this.image = image;
    }

    void setUsername(String username) {
        this.username = username;
    }

    void setPassword(String password) {
        this.password = password;
    }

    void setXaddrs(String xaddrs) {
        this.xaddrs = xaddrs;
    }

    void setOpts(String opts) {
        this.opts = opts;
    }

    int getNum() {
        return num;
    }

    int getPos() {
        return pos;
    }

    int getGroup() {
        return group;
    }

    int getGroupPos() {
        return groupPos;
    }

    String getName() {
        return name;
    }

    String getLowQualityUrl() {
        return lowQualityUrl;
    }

    String getHighQualityUrl() {
        return highQualityUrl;
    }

    boolean getAudio() { return audio; }

    boolean getRtspTcp() {
        return rtspTcp;
    }

    boolean getMonitor() {
        return monitor;
    }

    Bitmap getImage() {
        return image;
    }

    String getOpts() {
        return opts;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    String getXaddrs() {
        return xaddrs;
    }
}
