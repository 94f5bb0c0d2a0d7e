/*
 * Stand-in camera, ONVIF side: SOAP 1.2 over HTTP (device, media and PTZ operations the ONVIF
 * library sends, WS-Security UsernameToken digest checked), the snapshot JPEG, and WS-Discovery
 * ProbeMatch on UDP 3702. The request's operation and arguments are read by element local name.
 */
package com.elsarel.streamshow.camera;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers ONVIF SOAP 1.2 requests over HTTP and WS-Discovery probes over UDP for a simulated
 * camera, keeping pan, tilt and zoom velocities, presets and tours as fields of the shared
 * StandInCamera. handle serves the snapshot JPEG on GET and otherwise passes the body to answer,
 * which takes the operation from the first element inside Body. Only GetSystemDateAndTime is
 * answered before the UsernameToken digest check, and every other operation runs while holding the
 * camera's lock. A Fault becomes a SOAP Fault body sent with the status it carries. discoveryLoop
 * answers each Probe until its socket is closed.
 */
class OnvifResponder {

    static final int DISCOVERY_PORT = 3702;

    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
            + " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
            + " xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\""
            + " xmlns:tt=\"http://www.onvif.org/ver10/schema\""
            + " xmlns:ter=\"http://www.onvif.org/ver10/error\">%s<s:Body>%s</s:Body></s:Envelope>";
    private static final String PAN_TILT_SPACE =
            "http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace";
    private static final String ZOOM_SPACE =
            "http://www.onvif.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace";

    static final class Fault extends Exception {
        final int status;
        final String subcode;

        Fault(int status, String subcode, String text) {
            super(text);
            this.status = status;
            this.subcode = subcode;
        }
    }

    private final StandInCamera cam;

    OnvifResponder(StandInCamera cam) {
        this.cam = cam;
    }

    void handle(HttpExchange ex) throws IOException {
        try (HttpExchange e = ex) {
            if ("GET".equals(e.getRequestMethod())
                    && e.getRequestURI().getPath().equals("/snapshot.jpg")) {
                e.getResponseHeaders().set("Content-Type", "image/jpeg");
                reply(e, 200, cam.jpeg);
                return;
            }
            String request = new String(readAll(e.getRequestBody()), StandardCharsets.UTF_8);
            int status = 200;
            String body;
            try {
                body = answer(request);
            } catch (Fault f) {
                status = f.status;
                body = String.format("<s:Fault><s:Code><s:Value>s:%s</s:Value><s:Subcode>"
                        + "<s:Value>ter:%s</s:Value></s:Subcode></s:Code><s:Reason>"
                        + "<s:Text xml:lang=\"en\">%s</s:Text></s:Reason></s:Fault>",
                        status == 400 ? "Sender" : "Receiver", f.subcode, xml(f.getMessage()));
            }
            e.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            reply(e, status, String.format(ENVELOPE, "", body).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange e, int status, byte[] data) throws IOException {
        e.sendResponseHeaders(status, data.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(data);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The text of the first element with this local name, or null. */
    static String arg(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</")
                .matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String attr(String xml, String element, String attribute) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + element + "\\s[^>]*?\\b" + attribute
                + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** The whole first element with this local name, or "". */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "\\b.*?</(?:[\\w.-]+:)?" + name
                + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group() : "";
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String unxml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private void authorize(String request) throws Fault {
        String token = element(request, "UsernameToken");
        String username = arg(token, "Username");
        String digest = arg(token, "Password");
        String nonce = arg(token, "Nonce");
        String created = arg(token, "Created");
        if (username != null && digest != null && nonce != null && created != null
                && username.equals(cam.user)) {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(Base64.getDecoder().decode(nonce));
                sha1.update(created.getBytes(StandardCharsets.UTF_8));
                sha1.update(cam.password.getBytes(StandardCharsets.UTF_8));
                if (Base64.getEncoder().encodeToString(sha1.digest()).equals(digest)) return;
            } catch (Exception ignored) {
                // a malformed nonce is refused below
            }
        }
        throw new Fault(400, "NotAuthorized", "Sender not authorized");
    }

    private static int token(String request, String name) throws Fault {
        String value = arg(request, name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Fault(400, "InvalidArgVal", "No such " + name + ": " + value);
        }
    }

    private static float velocity(String request, String element) throws Fault {
        String v = attr(request, element, "x");
        float f = v == null ? 0 : Float.parseFloat(v);
        if (Math.abs(f) > 1) throw new Fault(400, "InvalidArgVal", "Velocity out of range");
        return f;
    }

    static int seconds(String duration) throws Fault {
        Matcher m = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.\\d*)?S)?)?")
                .matcher(duration.trim());
        if (!m.matches() || duration.trim().equals("P") || duration.trim().endsWith("T"))
            throw new Fault(400, "InvalidArgVal", "Bad duration: " + duration);
        int[] unit = {86400, 3600, 60, 1};
        int s = 0;
        for (int i = 0; i < 4; i++) if (m.group(i + 1) != null) s += unit[i] * Integer.parseInt(m.group(i + 1));
        return s;
    }

    private static String response(String prefix, String op, String content) {
        return content.isEmpty() ? "<" + prefix + ":" + op + "Response/>"
                : "<" + prefix + ":" + op + "Response>" + content + "</" + prefix + ":" + op + "Response>";
    }

    String answer(String request) throws Fault {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?(\\w+)")
                .matcher(request);
        if (!m.find()) throw new Fault(400, "InvalidArgVal", "No operation");
        String op = m.group(1);
        String base = "http://" + StandInCamera.HOST + ":" + cam.onvifPort + "/onvif/";
        if (op.equals("GetSystemDateAndTime")) {
            ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
            return response("tds", op, String.format("<tds:SystemDateAndTime>"
                    + "<tt:DateTimeType>Manual</tt:DateTimeType><tt:DaylightSavings>false</tt:DaylightSavings>"
                    + "<tt:UTCDateTime><tt:Time><tt:Hour>%d</tt:Hour><tt:Minute>%d</tt:Minute>"
                    + "<tt:Second>%d</tt:Second></tt:Time><tt:Date><tt:Year>%d</tt:Year>"
                    + "<tt:Month>%d</tt:Month><tt:Day>%d</tt:Day></tt:Date></tt:UTCDateTime>"
                    + "</tds:SystemDateAndTime>", t.getHour(), t.getMinute(), t.getSecond(),
                    t.getYear(), t.getMonthValue(), t.getDayOfMonth()));
        }
        authorize(request);
        synchronized (cam) {
            switch (op) {
                case "GetCapabilities":
                    return response("tds", op, "<tds:Capabilities><tt:Device><tt:XAddr>" + base
                            + "device_service</tt:XAddr></tt:Device><tt:Media><tt:XAddr>" + base
                            + "media_service</tt:XAddr></tt:Media><tt:PTZ><tt:XAddr>" + base
                            + "ptz_service</tt:XAddr></tt:PTZ></tds:Capabilities>");
                case "GetServices":
                    return response("tds", op,
                            service("http://www.onvif.org/ver10/device/wsdl", base + "device_service")
                            + service("http://www.onvif.org/ver10/media/wsdl", base + "media_service")
                            + service("http://www.onvif.org/ver20/ptz/wsdl", base + "ptz_service"));
                case "GetDeviceInformation":
                    return response("tds", op, "<tds:Manufacturer>StandIn</tds:Manufacturer>"
                            + "<tds:Model>StandIn</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion>"
                            + "<tds:SerialNumber>1</tds:SerialNumber><tds:HardwareId>1</tds:HardwareId>");
                case "SystemReboot":
                    cam.reboot();
                    return response("tds", op, "<tds:Message>Rebooting in 2 seconds</tds:Message>");
                case "GetProfiles":
                    return response("trt", op, profile(true) + profile(false));
                case "GetStreamUri":
                case "GetSnapshotUri": {
                    String profile = arg(request, "ProfileToken");
                    if (!"profile_1".equals(profile) && !"profile_2".equals(profile))
                        throw new Fault(400, "InvalidArgVal", "No such profile: " + profile);
                    String uri = op.equals("GetSnapshotUri") ? cam.snapshotUri()
                            : cam.streamUri(profile.equals("profile_1"));
                    return response("trt", op, "<trt:MediaUri><tt:Uri>" + xml(uri) + "</tt:Uri>"
                            + "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>"
                            + "<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>"
                            + "<tt:Timeout>PT0S</tt:Timeout></trt:MediaUri>");
                }
                // Any node token sent with GetNode is ignored, and both operations return the one
                // node0, whereas an ONVIF device looks up the node named by the token it is given.
                case "GetNodes":
                case "GetNode":
                    return response("tptz", op, node());
                // Any configuration token sent with GetConfiguration is ignored, and both
                // operations return the one ptz0 configuration, whereas an ONVIF device looks up
                // the configuration it is asked for.
                case "GetConfigurations":
                case "GetConfiguration":
                    return response("tptz", op, ptzConfiguration("tptz:PTZConfiguration"));
                case "GetConfigurationOptions":
                    return response("tptz", op, "<tptz:PTZConfigurationOptions><tt:Spaces>"
                            + spaces() + "</tt:Spaces><tt:PTZTimeout><tt:Min>PT1S</tt:Min>"
                            + "<tt:Max>PT60S</tt:Max></tt:PTZTimeout></tptz:PTZConfigurationOptions>");
                // The request's Timeout is never read, so these velocities stay set until Stop or
                // another ContinuousMove, whereas an ONVIF device ends a continuous move when its
                // timeout runs out. Tilt is parsed without the range check that pan and zoom get.
                case "ContinuousMove":
                    cam.panVelocity = velocity(request, "PanTilt");
                    String y = attr(request, "PanTilt", "y");
                    cam.tiltVelocity = y == null ? 0 : Float.parseFloat(y);
                    cam.zoomVelocity = velocity(request, "Zoom");
                    return response("tptz", op, "");
                case "Stop":
                    cam.panVelocity = cam.tiltVelocity = cam.zoomVelocity = 0;
                    return response("tptz", op, "");
                // Both home operations only send an empty response: no home position is stored and
                // nothing moves, unlike an ONVIF device, which saves or returns to a pan, tilt and
                // zoom position.
                case "SetHomePosition":
                case "GotoHomePosition":
                    return response("tptz", op, "");
                case "GetPresets": {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<Integer, String> p : cam.presets.entrySet())
                        sb.append("<tptz:Preset token=\"").append(p.getKey()).append("\"><tt:Name>")
                                .append(xml(p.getValue())).append("</tt:Name></tptz:Preset>");
                    return response("tptz", op, sb.toString());
                }
                // Only a name is kept for each preset token, whereas an ONVIF device also stores
                // the current pan, tilt and zoom position with the preset.
                case "SetPreset": {
                    String name = arg(request, "PresetName");
                    int token;
                    if (arg(request, "PresetToken") != null) {
                        token = presetToken(request);
                    } else {
                        token = StandInCamera.freeKey(cam.presets, 1, StandInCamera.MAX_PRESETS);
                        if (token < 0) throw new Fault(500, "TooManyPresets", "No free preset");
                    }
                    cam.presets.put(token, name == null ? "Preset " + token : unxml(name));
                    return response("tptz", op, "<tptz:PresetToken>" + token + "</tptz:PresetToken>");
                }
                // GotoPreset only checks the token and replies, so nothing moves, unlike an ONVIF
                // device, which drives to the preset's stored position.
                case "GotoPreset":
                    presetToken(request);
                    return response("tptz", op, "");
                case "RemovePreset": {
                    int token = presetToken(request);
                    cam.presets.remove(token);
                    for (StandInCamera.Tour tour : cam.tours.values())
                        tour.spots.removeIf(spot -> spot[0] == token);
                    return response("tptz", op, "");
                }
                case "GetPresetTours": {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<Integer, StandInCamera.Tour> t : cam.tours.entrySet())
                        sb.append(tour(t.getKey(), t.getValue()));
                    return response("tptz", op, sb.toString());
                }
                case "GetPresetTour": {
                    int token = tourToken(request);
                    return response("tptz", op, tour(token, cam.tours.get(token)));
                }
                case "GetPresetTourOptions": {
                    StringBuilder sb = new StringBuilder();
                    for (int token : cam.presets.keySet())
                        sb.append("<tt:PresetToken>").append(token).append("</tt:PresetToken>");
                    return response("tptz", op, "<tptz:Options><tt:AutoStart>true</tt:AutoStart>"
                            + "<tt:StartingCondition><tt:RecurringTime><tt:Min>1</tt:Min>"
                            + "<tt:Max>10</tt:Max></tt:RecurringTime><tt:RecurringDuration>"
                            + "<tt:Min>PT10S</tt:Min><tt:Max>PT10M</tt:Max></tt:RecurringDuration>"
                            + "<tt:Direction>Forward</tt:Direction><tt:Direction>Backward</tt:Direction>"
                            + "</tt:StartingCondition><tt:TourSpot><tt:PresetDetail>" + sb
                            + "<tt:Home>true</tt:Home></tt:PresetDetail><tt:StayTime><tt:Min>PT1S</tt:Min>"
                            + "<tt:Max>PT5M</tt:Max></tt:StayTime></tt:TourSpot></tptz:Options>");
                }
                case "CreatePresetTour": {
                    int token = StandInCamera.freeKey(cam.tours, 0, StandInCamera.MAX_TOURS - 1);
                    if (token < 0) throw new Fault(500, "TooManyPresetTours", "No free tour");
                    StandInCamera.Tour tour = new StandInCamera.Tour();
                    tour.name = "Tour " + token;
                    cam.tours.put(token, tour);
                    return response("tptz", op, "<tptz:PresetTourToken>" + token
                            + "</tptz:PresetTourToken>");
                }
                case "ModifyPresetTour":
                    modifyTour(element(request, "PresetTour"));
                    return response("tptz", op, "");
                // A tour operation only changes the State text that GetPresetTour reports. No spot
                // is visited, so a started tour stays Touring without moving, unlike an ONVIF
                // device, which steps through its presets.
                case "OperatePresetTour": {
                    StandInCamera.Tour tour = cam.tours.get(tourToken(request));
                    String operation = String.valueOf(arg(request, "Operation"));
                    switch (operation) {
                        case "Start": tour.state = "Touring"; break;
                        case "Stop": tour.state = "Idle"; break;
                        case "Pause": tour.state = "Paused"; break;
                        default: throw new Fault(400, "InvalidArgVal", "Bad operation " + operation);
                    }
                    return response("tptz", op, "");
                }
                case "RemovePresetTour":
                    cam.tours.remove(tourToken(request));
                    return response("tptz", op, "");
                default:
                    throw new Fault(400, "ActionNotSupported", "Not supported: " + op);
            }
        }
    }

    private int presetToken(String request) throws Fault {
        int token = token(request, "PresetToken");
        if (!cam.presets.containsKey(token) && arg(request, "PresetName") == null
                || token < 1 || token > StandInCamera.MAX_PRESETS)
            throw new Fault(400, "NoToken", "No such preset: " + token);
        return token;
    }

    private int tourToken(String request) throws Fault {
        int token = token(request, "PresetTourToken");
        if (!cam.tours.containsKey(token)) throw new Fault(400, "NoToken", "No such tour: " + token);
        return token;
    }

    private void modifyTour(String xml) throws Fault {
        String t = attr(xml, "PresetTour", "token");
        if (t == null || !t.matches("\\d+") || !cam.tours.containsKey(Integer.parseInt(t)))
            throw new Fault(400, "NoToken", "No such tour: " + t);
        StandInCamera.Tour tour = cam.tours.get(Integer.parseInt(t));
        StandInCamera.Tour next = new StandInCamera.Tour();
        next.state = tour.state;
        String name = arg(xml, "Name");
        next.name = name == null ? tour.name : unxml(name);
        String auto = arg(xml, "AutoStart");
        next.autoStart = auto == null ? tour.autoStart : Boolean.parseBoolean(auto);
        String times = arg(xml, "RecurringTime");
        next.recurringTime = times == null ? tour.recurringTime : Integer.parseInt(times);
        String duration = arg(xml, "RecurringDuration");
        next.recurringDuration = duration == null ? tour.recurringDuration : seconds(duration);
        String direction = arg(xml, "Direction");
        next.direction = direction == null ? tour.direction : direction;
        Matcher spot = Pattern.compile("<(?:[\\w.-]+:)?TourSpot\\b.*?</(?:[\\w.-]+:)?TourSpot>",
                Pattern.DOTALL).matcher(xml);
        while (spot.find()) {
            int preset = token(spot.group(), "PresetToken");
            if (!cam.presets.containsKey(preset))
                throw new Fault(400, "InvalidPresetTour", "No such preset: " + preset);
            String stay = arg(spot.group(), "StayTime");
            next.spots.add(new int[] {preset, stay == null ? 5 : seconds(stay)});
        }
        cam.tours.put(Integer.parseInt(t), next);
    }

    private static String service(String namespace, String xaddr) {
        return "<tds:Service><tds:Namespace>" + namespace + "</tds:Namespace><tds:XAddr>" + xaddr
                + "</tds:XAddr><tds:Version><tt:Major>2</tt:Major><tt:Minor>0</tt:Minor>"
                + "</tds:Version></tds:Service>";
    }

    private static String range(String min, String max) {
        return "<tt:Min>" + min + "</tt:Min><tt:Max>" + max + "</tt:Max>";
    }

    private static String spaces() {
        return "<tt:ContinuousPanTiltVelocitySpace><tt:URI>" + PAN_TILT_SPACE + "</tt:URI>"
                + "<tt:XRange>" + range("-1", "1") + "</tt:XRange><tt:YRange>" + range("-1", "1")
                + "</tt:YRange></tt:ContinuousPanTiltVelocitySpace><tt:ContinuousZoomVelocitySpace>"
                + "<tt:URI>" + ZOOM_SPACE + "</tt:URI><tt:XRange>" + range("-1", "1")
                + "</tt:XRange></tt:ContinuousZoomVelocitySpace>";
    }

    private static String node() {
        return "<tptz:PTZNode token=\"node0\" FixedHomePosition=\"false\"><tt:Name>PTZ</tt:Name>"
                + "<tt:SupportedPTZSpaces>" + spaces() + "</tt:SupportedPTZSpaces>"
                + "<tt:MaximumNumberOfPresets>" + StandInCamera.MAX_PRESETS
                + "</tt:MaximumNumberOfPresets><tt:HomeSupported>true</tt:HomeSupported>"
                + "<tt:Extension><tt:SupportedPresetTour><tt:MaximumNumberOfPresetTours>"
                + StandInCamera.MAX_TOURS + "</tt:MaximumNumberOfPresetTours>"
                + "<tt:PTZPresetTourOperation>Start</tt:PTZPresetTourOperation>"
                + "<tt:PTZPresetTourOperation>Stop</tt:PTZPresetTourOperation>"
                + "<tt:PTZPresetTourOperation>Pause</tt:PTZPresetTourOperation>"
                + "</tt:SupportedPresetTour></tt:Extension></tptz:PTZNode>";
    }

    private static String ptzConfiguration(String element) {
        return "<" + element + " token=\"ptz0\"><tt:Name>PTZ</tt:Name><tt:UseCount>2</tt:UseCount>"
                + "<tt:NodeToken>node0</tt:NodeToken>"
                + "<tt:DefaultContinuousPanTiltVelocitySpace>" + PAN_TILT_SPACE
                + "</tt:DefaultContinuousPanTiltVelocitySpace><tt:DefaultContinuousZoomVelocitySpace>"
                + ZOOM_SPACE + "</tt:DefaultContinuousZoomVelocitySpace>"
                + "<tt:DefaultPTZTimeout>PT10S</tt:DefaultPTZTimeout><tt:PanTiltLimits><tt:Range>"
                + "<tt:URI>http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace</tt:URI>"
                + "<tt:XRange>" + range("-1", "1") + "</tt:XRange><tt:YRange>" + range("-1", "1")
                + "</tt:YRange></tt:Range></tt:PanTiltLimits><tt:ZoomLimits><tt:Range>"
                + "<tt:URI>http://www.onvif.org/ver10/tptz/ZoomSpaces/PositionGenericSpace</tt:URI>"
                + "<tt:XRange>" + range("0", "1") + "</tt:XRange></tt:Range></tt:ZoomLimits>"
                + "</" + element + ">";
    }

    private String profile(boolean high) {
        String token = high ? "profile_1" : "profile_2";
        int w = high ? 1920 : 640, h = high ? 1080 : 360;
        return "<trt:Profiles token=\"" + token + "\" fixed=\"true\"><tt:Name>" + token + "</tt:Name>"
                + "<tt:VideoSourceConfiguration token=\"vsc\"><tt:Name>vsc</tt:Name><tt:UseCount>2"
                + "</tt:UseCount><tt:SourceToken>vs</tt:SourceToken><tt:Bounds x=\"0\" y=\"0\""
                + " width=\"1920\" height=\"1080\"/></tt:VideoSourceConfiguration>"
                + "<tt:VideoEncoderConfiguration token=\"vec_" + token + "\"><tt:Name>vec_" + token
                + "</tt:Name><tt:UseCount>1</tt:UseCount><tt:Encoding>H264</tt:Encoding>"
                + "<tt:Resolution><tt:Width>" + w + "</tt:Width><tt:Height>" + h + "</tt:Height>"
                + "</tt:Resolution><tt:Quality>5</tt:Quality><tt:RateControl><tt:FrameRateLimit>25"
                + "</tt:FrameRateLimit><tt:EncodingInterval>1</tt:EncodingInterval><tt:BitrateLimit>"
                + (high ? 4096 : 512) + "</tt:BitrateLimit></tt:RateControl>"
                + "<tt:SessionTimeout>PT60S</tt:SessionTimeout></tt:VideoEncoderConfiguration>"
                + ptzConfiguration("tt:PTZConfiguration") + "</trt:Profiles>";
    }

    private static String tour(int token, StandInCamera.Tour tour) {
        StringBuilder spots = new StringBuilder();
        for (int[] spot : tour.spots)
            spots.append("<tt:TourSpot><tt:PresetDetail><tt:PresetToken>").append(spot[0])
                    .append("</tt:PresetToken></tt:PresetDetail><tt:StayTime>PT").append(spot[1])
                    .append("S</tt:StayTime></tt:TourSpot>");
        return "<tptz:PresetTour token=\"" + token + "\"><tt:Name>" + xml(tour.name) + "</tt:Name>"
                + "<tt:Status><tt:State>" + tour.state + "</tt:State></tt:Status><tt:AutoStart>"
                + tour.autoStart + "</tt:AutoStart><tt:StartingCondition><tt:RecurringTime>"
                + tour.recurringTime + "</tt:RecurringTime><tt:RecurringDuration>PT"
                + tour.recurringDuration + "S</tt:RecurringDuration><tt:Direction>" + tour.direction
                + "</tt:Direction></tt:StartingCondition>" + spots + "</tptz:PresetTour>";
    }

    /** WS-Discovery: each Probe gets a ProbeMatch naming the device service address. */
    void discoveryLoop(DatagramSocket socket) {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String probe = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                // Every Probe is answered, because its Types and Scopes are never compared with
                // the device's. Under WS-Discovery a target replies only to probes that they
                // match.
                if (!Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?Probe\\b")
                        .matcher(probe).find()) continue;
                String messageId = arg(probe, "MessageID");
                String header = "<s:Header><a:MessageID>uuid:" + UUID.randomUUID() + "</a:MessageID>"
                        + (messageId == null ? "" : "<a:RelatesTo>" + xml(messageId) + "</a:RelatesTo>")
                        + "<a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To>"
                        + "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action>"
                        + "</s:Header>";
                String body = "<d:ProbeMatches><d:ProbeMatch><a:EndpointReference><a:Address>urn:uuid:"
                        + UUID.nameUUIDFromBytes(cam.xaddrs().getBytes(StandardCharsets.UTF_8))
                        + "</a:Address></a:EndpointReference><d:Types>dn:NetworkVideoTransmitter</d:Types>"
                        + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/"
                        + URLEncoder.encode(cam.name, "UTF-8") + " onvif://www.onvif.org/hardware/StandIn"
                        + "</d:Scopes><d:XAddrs>" + cam.xaddrs() + "</d:XAddrs>"
                        + "<d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches>";
                String envelope = String.format(ENVELOPE, header, body).replace("<s:Envelope ",
                        "<s:Envelope xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                        + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                        + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\" ");
                byte[] out = envelope.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }
    }
}
