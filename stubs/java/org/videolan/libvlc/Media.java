/*
 * Stand-in for LibVLC's Media (org.videolan.android:libvlc-all can't load its natives on this
 * JVM): the source's Uri and the options added to it, read by MediaPlayer.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {

    final LibVLC libVlc;
    final Uri uri;
    private final List<String> options = new ArrayList<>();

    public Media(LibVLC libVlc, Uri uri) {
        this.libVlc = libVlc;
        this.uri = uri;
    }

    /** Nothing is decoded here, so there is no decoder to choose. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** The value of the last option starting with prefix, or null. */
    String option(String prefix) {
        String value = null;
        for (String option : options) {
            if (option.startsWith(prefix)) value = option.substring(prefix.length());
        }
        return value;
    }

    /** A player that was given this media keeps it; only this handle is let go. */
    public void release() {
    }
}
