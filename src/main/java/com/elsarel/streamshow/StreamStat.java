/*
 * Pairs a URL with a list of client strings that starts empty.
 */
package com.elsarel.streamshow;

import java.util.ArrayList;
import java.util.List;

public class StreamStat {
    String url;
    List<String> clients = new ArrayList<>();

    StreamStat(String url) {
        this.url = url;
    }
}
