/*
 * Stand-in for the XM device SDK's IPv4 address struct (a vendor library no registry serves):
 * four bytes, first byte first.
 */
package com.lib.sdk.struct;

public class CONFIG_IPAddress {
    public byte[] st_0_ip = new byte[4];

    public String getIp() {
        return (st_0_ip[0] & 0xff) + "." + (st_0_ip[1] & 0xff) + "." + (st_0_ip[2] & 0xff) + "." + (st_0_ip[3] & 0xff);
    }
}
