/*
 * Finds cameras on the local network by sending a multicast XML probe carrying a fresh random
 * UUID, then collecting matching replies for about four seconds. parseProfile builds RTSP stream
 * addresses from a camera's xaddrs. discovery is static and blocking, and it runs its socket work
 * on the calling thread.
 */
package com.elsarel.streamshow;

import android.os.StrictMode;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Hikvision {

    /**
     * Each reply must echo the probe's UUID, and replies are deduplicated by IPv4 address. A reply
     * that fails to parse or lacks a Uuid throws and is skipped. Setup errors are logged, and
     * whatever was found is returned, possibly an empty array.
     */
    static Camera[] discovery() {
        List<Camera> devices = new ArrayList<>();
        List<String> ips = new ArrayList<>();
        String uuid = UUID.randomUUID().toString();
        String probe = String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><Probe><Uuid>%s</Uuid><Types>inquiry</Types></Probe>",
                uuid
        );
        // Permits network calls on the current thread so that the blocking socket calls below are
        // not flagged; the policy stays in effect for that thread after return.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Bound to the same port the probe is sent to; try-with-resources closes it on every exit.
        try (DatagramSocket c = new DatagramSocket(DISCOVERY_PORT)) {
            c.setBroadcast(true);
            // Each receive waits at most one second, so the loop checks its four-second deadline
            // even when nothing arrives; the timeout exception lands in the inner catch.
            c.setSoTimeout(1000);
            byte[] sendData = probe.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(
                    sendData,
                    sendData.length,
                    InetAddress.getByName("239.255.255.250"),
                    DISCOVERY_PORT
            );
            c.send(sendPacket);
            // One buffer is reused for every reply, and only the first getLength bytes of each are
            // parsed.
            byte[] recvBuf = new byte[10000];
            long time = System.currentTimeMillis();
            while (4000 + time > System.currentTimeMillis()) {
                try {
                    DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                    c.receive(receivePacket);
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    dbFactory.setNamespaceAware(true);
                    // Reject DOCTYPE declarations where the parser supports it
                    try {
                        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) { }
                    DocumentBuilder builder = dbFactory.newDocumentBuilder();
                    Document doc = builder.parse(new ByteArrayInputStream(recvBuf, 0, receivePacket.getLength()));
                    XPathFactory xPathfactory = XPathFactory.newInstance();
                    XPath xpath = xPathfactory.newXPath();
                    String[] patterns = new String[]{"Uuid", "DeviceDescription", "IPv4Address", "CommandPort", "EZVIZCode"};
                    String[] result = new String[patterns.length];
                    int idx = 0;
                    for (String pattern : patterns) {
                        // Takes the text of the first matching element, or null when the reply has
                        // none.
                        Node node = ((NodeList) xpath.compile("//ProbeMatch/" + pattern).evaluate(doc, XPathConstants.NODESET)).item(0);
                        result[idx++] = node == null ? null : node.getTextContent();
                    }
                    if (result[0].equals(uuid) && !ips.contains(result[2])) {
                        ips.add(result[2]);
                        String protocol = "hikvision";
                        if (result[4] != null && result[4].equalsIgnoreCase("true"))
                            protocol = "ezviz";
                        devices.add(new Camera(result[1], protocol + "://" + result[2] + ":" + result[3] + "/"));
                    }
                } catch (Exception ignored) { }
            }
        } catch(Exception e) {
            Log.e("streamshow ==>", "Exception: " + e);
        }
        return devices.toArray(new Camera[0]);
    }

    /**
     * Both URLs use only the host taken from xaddrs and fixed channel-1 paths, with the sub stream
     * as low and the main stream as high. The method returns false only if building them throws.
     */
    boolean parseProfile(Camera camera) {
        try {
            camera.lowUrl = String.format(
                    Locale.getDefault(),
                    "rtsp://%s/h264/ch1/sub/av_stream",
                    AppHelper.getIpFromUrl(camera.xaddrs)
            );
            camera.highUrl = String.format(
                    Locale.getDefault(),
                    "rtsp://%s/h264/ch1/main/av_stream",
                    AppHelper.getIpFromUrl(camera.xaddrs)
            );
            return true;
        } catch (Exception e) {
            Log.e("streamshow ==>", "parseProfile: " + e);
        }
        return false;
    }

    void release() {
    }

    private static final int DISCOVERY_PORT = 37020;
}
