/*
 * Inflates or wraps the tv_stream_list layout and collects its named child views into final
 * fields, so callers can reach each view without calling findViewById themselves. Both inflate
 * overloads build the view tree and pass its root to bind. bind checks each required child in
 * alphabetical order of field name and either returns a fully filled binding or throws, naming the
 * first id it could not find. The root LinearLayout also serves as mainLayout, and each field is
 * set once, in the private constructor.
 */
package com.elsarel.streamshow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elsarel.streamshow.R;

public final class TvStreamListBinding implements ViewBinding {
  /**
   * The inflated root and the value getRoot returns; bind stores the same object in mainLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView archive;

  @NonNull
  public final TextView groups;

  @NonNull
  public final RecyclerView items;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final LinearLayout menu;

  @NonNull
  public final TextView monitor;

  @NonNull
  public final TextView settings;

  @NonNull
  public final TextView streams;

  @NonNull
  public final TextView text;

  private TvStreamListBinding(@NonNull LinearLayout rootView, @NonNull TextView archive,
      @NonNull TextView groups, @NonNull RecyclerView items, @NonNull LinearLayout mainLayout,
      @NonNull LinearLayout menu, @NonNull TextView monitor, @NonNull TextView settings,
      @NonNull TextView streams, @NonNull TextView text) {
    this.rootView = rootView;
    this.archive = archive;
    this.groups = groups;
    this.items = items;
    this.mainLayout = mainLayout;
    this.menu = menu;
    this.monitor = monitor;
    this.settings = settings;
    this.streams = streams;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvStreamListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root element's layout_ attributes are not turned into LayoutParams,
    // so use the three-argument form when the container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvStreamListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that inflate returns the layout's own root rather than parent, with
    // parent used only for layout params. When attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.tv_stream_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvStreamListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so when a lookup returns null the break leaves id naming the
    // view that is missing. For example, if groups is absent, id holds R.id.groups when control
    // reaches the throw, and later views are never checked.
    missingId: {
      id = R.id.archive;
      // findChildViewById searches only below rootView. The typed assignment casts its result, so
      // a view with this id but a different class throws ClassCastException instead of breaking
      // out.
      TextView archive = ViewBindings.findChildViewById(rootView, id);
      if (archive == null) {
        break missingId;
      }

      id = R.id.groups;
      TextView groups = ViewBindings.findChildViewById(rootView, id);
      if (groups == null) {
        break missingId;
      }

      id = R.id.items;
      RecyclerView items = ViewBindings.findChildViewById(rootView, id);
      if (items == null) {
        break missingId;
      }

      // Cast rather than looked up, because the child search never matches rootView itself; a root
      // that is not a LinearLayout throws ClassCastException here.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.menu;
      LinearLayout menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.monitor;
      TextView monitor = ViewBindings.findChildViewById(rootView, id);
      if (monitor == null) {
        break missingId;
      }

      id = R.id.settings;
      TextView settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.streams;
      TextView streams = ViewBindings.findChildViewById(rootView, id);
      if (streams == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      return new TvStreamListBinding((LinearLayout) rootView, archive, groups, items, mainLayout,
          menu, monitor, settings, streams, text);
    }
    // getResourceName returns the full package:type/entry form, so a missing menu produces a
    // message ending in id/menu.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
