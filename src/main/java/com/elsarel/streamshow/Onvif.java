/*
 * Bridges camera control to a native library loaded as "Onvif". Discovery needs no state, while
 * parseProfile obtains a native handle that each call other than discovery passes back to the
 * library. The handle is kept in pData, and inUse records that one was obtained, so parseProfile
 * keeps returning true without asking again until release frees it. Native array results become
 * lists, and a null or empty array becomes a new empty ArrayList.
 */
package com.elsarel.streamshow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Onvif extends ProtocolOps {

    /**
     * Native handle; zero from onvifParseProfile means no profile was obtained.
     */
    private long pData;
    private boolean inUse;

    static {
        // Runs once when the class is initialized, so the native methods are bound before any
        // instance can call them; a missing library fails initialization with
        // UnsatisfiedLinkError.
        System.loadLibrary("Onvif");
    }

    @Override
    List<Camera> discovery() {
        Camera[] camlist = onvifDiscovery();
        // Arrays.asList gives a fixed-size list backed by the native array, so callers cannot add
        // to it; the null case returns a growable empty list instead.
        return camlist == null ? new ArrayList<>() : Arrays.asList(camlist);
    }

    @Override
    boolean parseProfile(Camera cam) {
        return parseProfile(cam, false);
    }

    boolean parseProfile(Camera cam, boolean forced) {
        // A request is sent only while no handle is held; once one is held, further calls return
        // true without reparsing, even with forced set.
        if (!inUse) {
            pData = onvifParseProfile(cam, forced);
            if (pData != 0) inUse = true;
        }
        return inUse;
    }

    @Override
    void release() {
        // Guarded so the handle is freed at most once per successful parseProfile.
        if (inUse) {
            onvifRelease(pData);
            inUse = false;
        }
    }

    @Override
    boolean continuousMove(float x, float y, float z) {
        return onvifContinuousMove(pData, x, y, z);
    }

    @Override
    void moveStop() {
        onvifMoveStop(pData);
    }

    void goHome() {
        onvifGoHome(pData);
    }

    boolean setHome() {
        return onvifSetHome(pData);
    }

    @Override
    String reboot() {
        return onvifReboot(pData);
    }

    @Override
    Bitmap snapshot() {
        // The snapshot URI comes from the native side; the image is then fetched directly over
        // that URL with Java networking.
        String url = onvifGetSnapshotUri(pData);
        if (url != null)
            try {
                try (InputStream in = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Exception ignore) {}
        return null;
    }

    @Override
    List<CameraPreset> getPresets(Camera cam) {
        CameraPreset[] presets = onvifGetPresets(pData, cam);
        return presets == null || presets.length <= 0 ? new ArrayList<>() : Arrays.asList(presets);
    }

    @Override
    boolean setPreset(CameraPreset cp) {
        return onvifSetPreset(pData, cp);
    }

    @Override
    boolean setPresetName(CameraPreset cp) {
        // Renaming uses the same native call as saving a preset, so the name travels inside cp.
        return setPreset(cp);
    }

    @Override
    boolean gotoPreset(CameraPreset cp) {
        return onvifGotoPreset(pData, cp);
    }

    @Override
    boolean removePreset(CameraPreset cp) {
        return onvifRemovePreset(pData, cp);
    }

    @Override
    List<CameraTour> getPresetTours(Camera cam) {
        CameraTour[] tours = onvifGetPresetTours(pData, cam);
        return tours == null || tours.length <= 0 ? new ArrayList<>() : Arrays.asList(tours);
    }

    @Override
    CameraTourOptions getPresetTourOptions() {
        return onvifGetPresetTourOptions(pData);
    }

    @Override
    boolean createPresetTour(String name) {
        return onvifCreatePresetTour(pData);
    }

    @Override
    boolean modifyPresetTour(CameraTour tour, CameraTourSpot[] spots) {
        return onvifModifyPresetTour(pData, tour, spots);
    }

    @Override
    boolean operatePresetTour(String token, boolean start, String profile) {
        // The direction flag becomes the operation string passed to the native call.
        return onvifOperatePresetTour(pData, token, start ? "Start" : "Stop");
    }

    @Override
    boolean removePresetTour(CameraTour tour) {
        return onvifRemovePresetTour(pData, tour);
    }

    /**
     * Implemented in the native library; all but discovery and profile parsing take the handle
     * held in pData.
     */
    private native Camera[] onvifDiscovery();
    private native long onvifParseProfile(Camera cam, boolean forced);
    private native boolean onvifRelease(long pData);
    private native boolean onvifContinuousMove(long pData, float x, float y, float z);
    private native boolean onvifMoveStop(long pData);
    private native boolean onvifGoHome(long pData);
    private native boolean onvifSetHome(long pData);
    private native String onvifReboot(long pData);
    private native String onvifGetSnapshotUri(long pData);
    private native CameraPreset[] onvifGetPresets(long pData, Camera cam);
    private native boolean onvifSetPreset(long pData, CameraPreset cp);
    private native boolean onvifGotoPreset(long pData, CameraPreset cp);
    private native boolean onvifRemovePreset(long pData, CameraPreset cp);
    private native CameraTour[] onvifGetPresetTours(long pData, Camera cam);
    private native CameraTourOptions onvifGetPresetTourOptions(long pData);
    private native boolean onvifCreatePresetTour(long pData);
    private native boolean onvifModifyPresetTour(long pData, CameraTour tour, CameraTourSpot[] spots);
    private native boolean onvifOperatePresetTour(long pData, String token, String operation);
    private native boolean onvifRemovePresetTour(long pData, CameraTour tour);
}
