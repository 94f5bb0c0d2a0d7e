/*
 * Stand-in for the XM device SDK's result callback (a vendor library no registry serves): see
 * com.lib.FunSDK.
 */
package com.lib;

import android.os.Message;

public interface IFunSDKResult {
    int OnFunSDKResult(Message msg, MsgContent ex);
}
