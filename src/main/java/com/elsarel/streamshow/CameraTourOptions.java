/*
 * Collects tour option limits and flags as strings. Each stays null until a caller assigns it, and
 * the constructor adds nothing.
 */
package com.elsarel.streamshow;

public class CameraTourOptions {

    String recurringTimeMax = null;
    String recurringTimeMin = null;
    String autostart = null;
    String recurringDurationMax = null;
    String recurringDurationMin = null;
    String stayTimeMax = null;
    String stayTimeMin = null;
    String backwardDirection = null;
    String forwardDirection = null;

    CameraTourOptions() {
    }
}
