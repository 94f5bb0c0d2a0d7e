package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elsarel.streamshow.camera.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetIPTest {

    private StandInCamera cam;
    /**
     * JUnit builds a new instance per test, so each test starts with a fresh NetIP.
     */
    private NetIP netIP = new NetIP();

    @Before
    public void startCamera() throws Exception {
        cam = StandInCamera.start("admin", "secret", 0, 0, 0);
    }

    @After
    public void stopCamera() {
        netIP.release();
        cam.stop();
    }

    private Camera camera(String password) {
        Camera camera = new Camera("Gate", "xm://127.0.0.1:" + cam.netipPort + "/0");
        camera.username = "admin";
        camera.password = password;
        return camera;
    }

    @Test
    public void discoveryFindsTheCamera() {
        List<Camera> found = netIP.discovery();
        assertEquals(1, found.size());
        assertEquals("StandIn", found.get(0).name);
        assertEquals("xm://127.0.0.1:" + cam.netipPort + "/0", found.get(0).xaddrs);
    }

    @Test
    public void parseProfileFillsRtspUrlsAndPtz() {
        Camera camera = camera("secret");
        assertTrue(netIP.parseProfile(camera));
        String base = "rtsp://127.0.0.1:" + cam.mediaPort + "/user=admin_password=";
        // Only the ends of each URL are checked: stream=1 marks the low one, stream=0 the high
        // one.
        assertTrue(camera.lowUrl, camera.lowUrl.startsWith(base) && camera.lowUrl.endsWith("_channel=0_stream=1.sdp"));
        assertTrue(camera.highUrl, camera.highUrl.startsWith(base) && camera.highUrl.endsWith("_channel=0_stream=0.sdp"));
        assertTrue(camera.hasPtz);
        assertEquals(1, camera.maxTours);
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertFalse(netIP.parseProfile(camera("wrong")));
    }

    @Test
    public void presetIsSetListedAndRemoved() {
        Camera camera = camera("secret");
        assertTrue(netIP.parseProfile(camera));
        // setPreset and removePreset take no camera, so they rely on this NetIP instance having
        // run parseProfile first.
        assertTrue(netIP.setPreset(new CameraPreset("3", "Door")));
        List<CameraPreset> presets = netIP.getPresets(camera);
        assertEquals(1, presets.size());
        assertEquals("3", presets.get(0).token);
        assertEquals("Door", presets.get(0).name);
        assertTrue(netIP.removePreset(presets.get(0)));
        assertTrue(netIP.getPresets(camera).isEmpty());
    }

    @Test
    public void rebootIsAnswered() {
        assertTrue(netIP.login(camera("secret")));
        assertEquals("", netIP.reboot());
        assertEquals(1, cam.reboots);
    }
}
