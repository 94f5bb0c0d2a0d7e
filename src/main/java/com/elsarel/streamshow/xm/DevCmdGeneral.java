package com.elsarel.streamshow.xm;

/**
 * A device command for FunSDK.DevCmdGeneral: its message id, its name and the JSON it sends.
 */
public abstract class DevCmdGeneral {
    public abstract int getJsonID();

    public abstract String getConfigName();

    public abstract String getSendMsg();
}
