package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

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
}
