package com.elsarel.streamshow.xm;

/**
 * The SDK's start parameters, handed to FunSDK.Init as their C struct image (see com.basic.G):
 * the kind of app and its language, zero-terminated.
 */
public class SInitParam {
    public int st_0_nAppType;
    public byte[] st_2_language = new byte[32];
}
