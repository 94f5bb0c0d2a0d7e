package com.elsarel.streamshow;

/**
 * Callback a fragment uses to report changes to its listener.
 */
public interface OnFragmentInteractionListener {
    /**
     * Passes the new title and subtitle, and the logo resource id; -1 means no logo.
     */
    void onFragmentTitleChanged(String title, String subtitle, int logoResID);
}
