/*
 * Stand-in for the XM device SDK's result payload (a vendor library no registry serves): who
 * answered (sender), the request's seq echoed, a text, and the result's bytes.
 */
package com.lib;

public class MsgContent {
    public int sender;
    public int seq;
    public String str;
    public int arg3;
    public byte[] pData;
}
