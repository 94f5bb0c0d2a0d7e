/*
 * Stand-in for LibVLC of org.videolan.android:libvlc-all, whose native libraries are Android
 * builds that can't load on this JVM. It keeps the options it was made with; the players made
 * from it read their connect timeout there (see MediaPlayer).
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {

    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    /** The "--ipv4-timeout=" option in ms, 5000 without it. */
    int connectTimeout() {
        for (String option : options) {
            if (option.startsWith("--ipv4-timeout=")) return Integer.parseInt(option.substring(15));
        }
        return 5000;
    }

    public void release() {
        options.clear();
    }
}
