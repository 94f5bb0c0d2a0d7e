/*
 * Stand-in for the view binding runtime (androidx.viewbinding), which no registry here serves:
 * the interface that the binding classes in databinding/ implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
