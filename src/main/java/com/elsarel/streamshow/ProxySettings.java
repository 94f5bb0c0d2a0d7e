/*
 * Plain holder for a proxy's settings, with empty or zero defaults.
 */
package com.elsarel.streamshow;

import java.util.Date;

public class ProxySettings {
    String name = "";
    String id = "";
    int streams = 0;
    String ticket = "";
    Date validTill = new Date();

    ProxySettings() {}
}
