/*
 * Pairs a preset token with its name; the no-argument form leaves both null.
 */
package com.elsarel.streamshow;

public class CameraPreset {

    String token;
    String name;

    CameraPreset() {
        token = null;
        name = null;
    }

    CameraPreset(String token, String name) {
        this.token = token;
        this.name = name;
    }
}
