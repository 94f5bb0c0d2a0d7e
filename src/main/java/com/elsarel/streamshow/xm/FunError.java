package com.elsarel.streamshow.xm;

import com.elsarel.streamshow.R;

/**
 * Names the error codes FunSDK reports in arg1.
 */
public class FunError {

    /**
     * The string resource for errCode, or null for a code that has none.
     */
    public static Integer getErrStrId(Integer errCode) {
        if (errCode == null) return null;
        switch (errCode) {
            case -1:
                return R.string.EE_CONNECT_FAILED;
            case -2:
                return R.string.EE_LOGIN_REFUSED;
            case -3:
                return R.string.EE_NOT_LOGGED_IN;
            case -4:
                return R.string.EE_DEVICE_ERROR;
            default:
                return null;
        }
    }
}
