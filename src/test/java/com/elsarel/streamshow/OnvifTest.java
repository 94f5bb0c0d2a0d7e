package com.elsarel.streamshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elsarel.streamshow.camera.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Onvif (through the native stand-in library) against the stand-in camera on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class OnvifTest {

    private StandInCamera standIn;
    private final Onvif onvif = new Onvif();
    private Camera cam;

    private Camera camera(String password) {
        Camera camera = new Camera("Yard", standIn.xaddrs());
        camera.username = "admin";
        camera.password = password;
        // Both URLs start blank so the checks see only what parseProfile fills in.
        camera.lowUrl = camera.highUrl = "";
        return camera;
    }

    @Before
    public void setUp() throws Exception {
        standIn = StandInCamera.start("admin", "secret", 0, 0, 0);
        cam = camera("secret");
    }

    @After
    public void tearDown() {
        onvif.release();
        standIn.stop();
    }

    @Test
    public void parsesProfileAndRefusesWrongPassword() {
        // The refused login goes through a separate instance, leaving the shared one unused until
        // the next line.
        assertFalse(new Onvif().parseProfile(camera("wrong")));
        assertTrue(onvif.parseProfile(cam));
        assertTrue(cam.highUrl.startsWith("rtsp://127.0.0.1:") && cam.highUrl.endsWith("/profile_1"));
        assertTrue(cam.lowUrl.endsWith("/profile_2"));
        assertEquals(1920, cam.highWidth);
        assertEquals(360, cam.lowHeight);
        assertTrue(cam.hasPtz && cam.hasHome);
        assertEquals(20, cam.maxPresets);
        assertEquals(4, cam.maxTours);
        assertEquals(-1f, cam.speedXMin, 0);
        assertEquals(1f, cam.speedZMax, 0);
    }

    @Test
    public void setsListsGoesToAndRemovesPresets() {
        assertTrue(onvif.parseProfile(cam));
        assertTrue(onvif.continuousMove(0.5f, 0, 0));
        onvif.moveStop();
        // A null token is passed, leaving the token to the camera; getPresets then reports one
        // preset named Gate.
        assertTrue(onvif.setPreset(new CameraPreset(null, "Gate")));
        List<CameraPreset> presets = onvif.getPresets(cam);
        assertEquals(1, presets.size());
        assertEquals("Gate", presets.get(0).name);
        assertTrue(onvif.gotoPreset(presets.get(0)));
        assertTrue(onvif.removePreset(presets.get(0)));
        assertTrue(onvif.getPresets(cam).isEmpty());
        // The preset object fetched before removal must now be refused.
        assertFalse(onvif.gotoPreset(presets.get(0)));
    }

    @Test
    public void createsModifiesStartsAndRemovesTour() {
        assertTrue(onvif.parseProfile(cam));
        CameraPreset gate = new CameraPreset(null, "Gate");
        CameraPreset door = new CameraPreset(null, "Door");
        assertTrue(onvif.setPreset(gate) && onvif.setPreset(door));
        assertTrue(onvif.createPresetTour("0"));
        CameraTourOptions options = onvif.getPresetTourOptions();
        // Durations use ISO 8601 form, PT10S being ten seconds.
        assertEquals("PT10S", options.recurringDurationMin);
        assertEquals("Backward", options.backwardDirection);

        CameraTour tour = onvif.getPresetTours(cam).get(0);
        // Edits go into the fetched tour, which modifyPresetTour sends back with two spots of 5
        // and 7 seconds.
        tour.name = "Round";
        tour.repeatDuration = "PT30S";
        tour.backward = "Backward";
        assertTrue(onvif.modifyPresetTour(tour, new CameraTourSpot[]{
                new CameraTourSpot(gate.token, "PT5S"), new CameraTourSpot(door.token, "PT7S")}));
        tour = onvif.getPresetTours(cam).get(0);
        assertEquals("Round", tour.name);
        assertEquals("PT30S", tour.repeatDuration);
        assertEquals("Backward", tour.backward);
        // Spot order is kept: index 1 is the second spot passed, door.
        assertEquals(door.token, tour.spotArray[1].token);
        assertEquals("PT7S", tour.spotArray[1].stayTime);

        assertTrue(onvif.operatePresetTour(tour.token, true, null));
        // Starting the tour shows up as the state touring on a fresh listing.
        assertEquals("touring", onvif.getPresetTours(cam).get(0).state);
        assertTrue(onvif.removePresetTour(tour));
        assertTrue(onvif.getPresetTours(cam).isEmpty());
    }

    @Test
    public void takesSnapshotRebootsAndIsDiscovered() {
        assertTrue(onvif.parseProfile(cam));
        assertNotNull(onvif.snapshot());
        assertNotNull(onvif.reboot());
        List<Camera> found = onvif.discovery();
        assertEquals(standIn.xaddrs(), found.get(0).xaddrs);
    }
}
