package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Test
    public void exportServerServesConfigOverHttps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int port = AppHelper.reservedPorts[0];
        ExportServer server = new ExportServer(context, port, "{\"streams\":[]}");
        try {
            HttpsConnection connection = new HttpsConnection(context);
            assertEquals("{\"streams\":[]}", connection.get("https://127.0.0.1:" + port + "/get_config"));
            assertNull(connection.get("https://127.0.0.1:" + port + "/get_device"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void proxyServerAnswersDeviceAndSetsUpUrlStream() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHelper.initDeviceId(context);
        String id = AppHelper.loadSharedPref(context, "device_id", null);
        int port = AppHelper.reservedPorts[1];
        ProxyServer server = new ProxyServer(context, port);
        try {
            HttpsConnection connection = new HttpsConnection(context);
            String base = "https://127.0.0.1:" + port;
            JSONObject device = new JSONObject(connection.get(base + "/get_device"));
            assertEquals(id, device.getString("id"));
            assertEquals(Build.MANUFACTURER + " " + Build.MODEL, device.getString("name"));

            JSONObject stream = new JSONObject().put("id", 3).put("url", "http://127.0.0.1:1/cam.mjpg")
                    .put("qualityLow", false).put("rtspTcp", false);
            JSONObject request = new JSONObject().put("clientId", "client").put("clientName", "Phone")
                    .put("proxyId", id).put("stream", stream);
            JSONObject answer = new JSONObject(connection.post(base + "/setup_stream", request.toString()));
            assertEquals(3, answer.getJSONObject("stream").getInt("id"));
            assertTrue(answer.getJSONObject("stream").getInt("port") > 0);
            request.put("proxyId", "other");
            assertNull(connection.post(base + "/setup_stream", request.toString()));
        } finally {
            server.stop();
        }
    }
}
