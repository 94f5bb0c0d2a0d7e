package com.elsarel.streamshow;

/**
 * Callback a fragment uses to report changes to its listener.
 */
public interface OnFragmentInteractionListener {
    /**
     * Passes the new title along with selectedTag and handleMap as given.
     */
    void onFragmentTitleChanged(String title, String selectedTag, int handleMap);
}
