/*
 * Binds the three child views of activity_logs_browser, namely recyclerLogs, textEmpty and
 * toolbar, under a CoordinatorLayout root. Callers either use an inflate method or pass an
 * existing root to bind. bind looks the views up in that order and throws on the first missing id,
 * so a returned binding always holds all three.
 */
package ru.zendafen.cfu.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import ru.zendafen.cfu.healthring.R;

public final class ActivityLogsBrowserBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView recyclerLogs;

  @NonNull
  public final TextView textEmpty;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Stores the views without checking them; only bind calls it, after each lookup has returned
   * non-null.
   */
  private ActivityLogsBrowserBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView recyclerLogs, @NonNull TextView textEmpty,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.recyclerLogs = recyclerLogs;
    this.textEmpty = textEmpty;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogsBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogsBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root for bind; the root is
    // attached to parent only afterwards, and only when requested.
    View root = inflater.inflate(R.layout.activity_logs_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogsBrowserBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // With recyclerLogs present but textEmpty missing, the block is left with id set to
    // R.id.textEmpty, and toolbar is never searched.
    missingId: {
      id = R.id.recyclerLogs;
      RecyclerView recyclerLogs = ViewBindings.findChildViewById(rootView, id);
      if (recyclerLogs == null) {
        break missingId;
      }

      id = R.id.textEmpty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast demands a CoordinatorLayout root; another root class fails here after all three
      // lookups have succeeded.
      return new ActivityLogsBrowserBinding((CoordinatorLayout) rootView, recyclerLogs, textEmpty,
          toolbar);
    }
    // The resource name makes the exception message readable, for example ending in
    // id/recyclerLogs instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
