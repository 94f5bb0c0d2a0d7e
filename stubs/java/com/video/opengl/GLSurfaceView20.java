/*
 * Stand-in for the XM device SDK's video surface (a vendor library no registry serves). The SDK
 * stand-in decodes no video, so nothing renders into it.
 */
package com.video.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GLSurfaceView20 extends GLSurfaceView {
    public GLSurfaceView20(Context context) {
        super(context);
    }
}
