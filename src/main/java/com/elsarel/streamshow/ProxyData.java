/*
 * Holds a proxy's address, port, id and name, plus start times keyed by integer.
 */
package com.elsarel.streamshow;

import java.util.HashMap;
import java.util.Map;

public class ProxyData {
    int port;
    String id;
    String ip;
    String name;
    Map<Integer, Long> startTimes = new HashMap<>();

    ProxyData(String ip) {
        this.ip = ip;
        port = 0;
    }
}
