/*
 * Stand-in for the XM device SDK's search result struct (a vendor library no registry serves):
 * the fields XmSDK reads of a device found by a search, in G's field order.
 */
package com.lib.sdk.struct;

public class SDK_CONFIG_NET_COMMON_V2 {
    public byte[] st_00_HostName = new byte[64];
    public CONFIG_IPAddress st_01_HostIP = new CONFIG_IPAddress();
    public int st_05_TCPPort;
    public byte[] st_13_sMac = new byte[32];
    public byte[] st_14_sSn = new byte[64];
    public int st_15_DeviceType;
}
