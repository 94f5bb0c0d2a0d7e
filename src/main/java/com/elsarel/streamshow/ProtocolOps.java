/*
 * Declares the camera operations that each protocol backend implements: discovery, profile
 * parsing, pan-tilt-zoom movement and stop, preset and preset-tour management, snapshots and
 * reboot. Most operations return a boolean for success, lookups return lists or options, and
 * release frees the backend.
 */
package com.elsarel.streamshow;

import android.graphics.Bitmap;

import java.util.List;

public abstract class ProtocolOps {
    abstract List<Camera> discovery();

    abstract boolean parseProfile(Camera camera);

    abstract void release();

    abstract boolean continuousMove(float x, float y, float zoom);

    abstract void moveStop();

    abstract boolean gotoPreset(CameraPreset cameraPreset);

    abstract boolean setPreset(CameraPreset cameraPreset);

    abstract boolean removePreset(CameraPreset cameraPreset);

    abstract boolean setPresetName(CameraPreset cameraPreset);

    abstract Bitmap snapshot();

    abstract String reboot();

    abstract List<CameraPreset> getPresets(Camera camera);

    abstract List<CameraTour> getPresetTours(Camera camera);

    abstract boolean operatePresetTour(String id, boolean start, String dir);

    abstract boolean createPresetTour(String id);

    abstract boolean removePresetTour(CameraTour tour);

    abstract boolean modifyPresetTour(CameraTour tour, CameraTourSpot[] spot);

    abstract CameraTourOptions getPresetTourOptions();
}
