/*
 * Pairs a tour spot's token with its stay time, both strings and null by default.
 */
package com.elsarel.streamshow;

public class CameraTourSpot {

    String token;
    String stayTime;

    CameraTourSpot() {
        token = null;
        stayTime = null;
    }

    CameraTourSpot(String token, String stayTime) {
        this.token = token;
        this.stayTime = stayTime;
    }
}
