/*
 * Stand-in for LibVLC's video output interface (org.videolan.android:libvlc-all can't load its
 * natives on this JVM): the view the player would draw into, and its size. Nothing is drawn.
 */
package org.videolan.libvlc.interfaces;

import android.view.TextureView;

public interface IVLCVout {

    void setVideoView(TextureView view);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
