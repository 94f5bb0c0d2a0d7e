/*
 * Groups a tour's token, name, state, repeat and direction settings, all held as strings, with its
 * spots. Neither constructor sets state or spotArray, so both start null.
 */
package com.elsarel.streamshow;

public class CameraTour {

    String state;
    String token;
    String name;
    String repeatDuration;
    String repeatTimes;
    String backward;
    String autostart;
    CameraTourSpot [] spotArray;

    CameraTour() {
        token = null;
        name = null;
        repeatDuration = null;
        repeatTimes = null;
        backward = null;
        autostart = null;
    }

    CameraTour(String token, String name) {
        this.token = token;
        this.name = name;
        repeatDuration = null;
        repeatTimes = null;
        backward = null;
        autostart = null;
    }
}
