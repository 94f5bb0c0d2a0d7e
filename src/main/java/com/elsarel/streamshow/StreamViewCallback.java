/*
 * Events a StreamView reports to its owner, each tagged with that view's id.
 */
package com.elsarel.streamshow;

public interface StreamViewCallback {
    boolean onStreamSwitch(int id, boolean left);
    void onPositionChanged(int id, int frame);
    void onStreamClick(int id);
    void onStreamStop(int id);
    void onBitmapChanged(int id);
}
