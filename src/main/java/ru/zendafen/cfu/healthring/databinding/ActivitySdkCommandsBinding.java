/*
 * Turns the activity_sdk_commands layout into a typed holder. The inflate overloads build the view
 * tree and pass its root to bind, which finds the recyclerCommands list and the toolbar by id and
 * stores them with the CoordinatorLayout root. Callers use getRoot as the screen's content and
 * reach the two child views through the public fields, so no further id lookups are needed.
 */
package ru.zendafen.cfu.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import ru.zendafen.cfu.healthring.R;

public final class ActivitySdkCommandsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView recyclerCommands;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivitySdkCommandsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView recyclerCommands, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.recyclerCommands = recyclerCommands;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySdkCommandsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySdkCommandsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and adds the view below instead, so parent only supplies
    // layout params; passing true with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_sdk_commands, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySdkCommandsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id keeps the last id tried, so a break out of this block leaves it on the first missing
    // view, and the exception after the block names that view.
    missingId: {
      id = R.id.recyclerCommands;
      RecyclerView recyclerCommands = ViewBindings.findChildViewById(rootView, id);
      if (recyclerCommands == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the bound root is not a CoordinatorLayout, even
      // when both children were found.
      return new ActivitySdkCommandsBinding((CoordinatorLayout) rootView, recyclerCommands,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
