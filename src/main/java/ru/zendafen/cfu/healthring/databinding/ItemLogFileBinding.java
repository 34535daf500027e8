/*
 * Binds the item_log_file row layout: a MaterialCardView root holding a share image button and two
 * text views for a log's name and meta line. The inflate overloads create the card and pass it to
 * bind. bind finds the three children by id and throws NullPointerException naming the first one
 * absent, so a returned instance has every field set.
 */
package ru.zendafen.cfu.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.zendafen.cfu.healthring.R;

public final class ItemLogFileBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton buttonShareRow;

  @NonNull
  public final TextView textLogMeta;

  @NonNull
  public final TextView textLogName;

  private ItemLogFileBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageButton buttonShareRow, @NonNull TextView textLogMeta,
      @NonNull TextView textLogName) {
    this.rootView = rootView;
    this.buttonShareRow = buttonShareRow;
    this.textLogMeta = textLogMeta;
    this.textLogName = textLogName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Returns the card itself, typed as MaterialCardView, so click handling or styling for the
    // whole row can be set on it without casting.
    return rootView;
  }

  @NonNull
  public static ItemLogFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the card is added to it below when attachToParent
    // is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_log_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogFileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order buttonShareRow, textLogMeta, textLogName, and the first null breaks
    // out with id still set to that view's id.
    missingId: {
      id = R.id.buttonShareRow;
      ImageButton buttonShareRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonShareRow == null) {
        break missingId;
      }

      id = R.id.textLogMeta;
      TextView textLogMeta = ViewBindings.findChildViewById(rootView, id);
      if (textLogMeta == null) {
        break missingId;
      }

      id = R.id.textLogName;
      TextView textLogName = ViewBindings.findChildViewById(rootView, id);
      if (textLogName == null) {
        break missingId;
      }

      // Reached only when all three children exist; the cast throws ClassCastException if the root
      // is not a MaterialCardView.
      return new ItemLogFileBinding((MaterialCardView) rootView, buttonShareRow, textLogMeta,
          textLogName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
