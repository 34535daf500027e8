/*
 * Binds the item_heart_history row layout, giving its LinearLayout root and three text views named
 * for bpm, source and time as public fields. inflate builds the row and passes it to bind, which
 * finds each view by id in a fixed order and throws before any instance exists if one is absent. A
 * list adapter can keep one instance per row, so it does not repeat id lookups when refreshing
 * text.
 */
package ru.zendafen.cfu.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.zendafen.cfu.healthring.R;

public final class ItemHeartHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textBpm;

  @NonNull
  public final TextView textSource;

  @NonNull
  public final TextView textTime;

  private ItemHeartHistoryBinding(@NonNull LinearLayout rootView, @NonNull TextView textBpm,
      @NonNull TextView textSource, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.textBpm = textBpm;
    this.textSource = textSource;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHeartHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHeartHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Adds the row to parent only when asked; passing true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_heart_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHeartHistoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break leaves id on the first absent view; for example, if textSource is absent, the
    // message names textSource and textTime is never looked up.
    missingId: {
      id = R.id.textBpm;
      TextView textBpm = ViewBindings.findChildViewById(rootView, id);
      if (textBpm == null) {
        break missingId;
      }

      id = R.id.textSource;
      TextView textSource = ViewBindings.findChildViewById(rootView, id);
      if (textSource == null) {
        break missingId;
      }

      id = R.id.textTime;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the row's top view is not a LinearLayout.
      return new ItemHeartHistoryBinding((LinearLayout) rootView, textBpm, textSource, textTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
