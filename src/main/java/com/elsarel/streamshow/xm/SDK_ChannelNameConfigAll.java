package com.elsarel.streamshow.xm;

/**
 * The channel names of a device as FunSDK answers them: 32 names of 64 bytes, zero-terminated.
 * nChnCount is set by the caller from the answer's count.
 */
public class SDK_ChannelNameConfigAll {
    public byte[][] st_0_channelTitle = new byte[32][64];
    public int nChnCount;
}
