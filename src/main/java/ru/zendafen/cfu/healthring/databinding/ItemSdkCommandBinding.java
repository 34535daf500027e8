/*
 * Binds the item_sdk_command row: a LinearLayout root with one MaterialButton and a text view for
 * that command's result. inflate builds the row and passes it to bind, which checks for
 * buttonCommand and then textResult, throwing NullPointerException naming the first absent one. A
 * holder can then set the button's action and show its result in the same row.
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

import com.google.android.material.button.MaterialButton;

import ru.zendafen.cfu.healthring.R;

public final class ItemSdkCommandBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonCommand;

  @NonNull
  public final TextView textResult;

  private ItemSdkCommandBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonCommand, @NonNull TextView textResult) {
    this.rootView = rootView;
    this.buttonCommand = buttonCommand;
    this.textResult = textResult;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSdkCommandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSdkCommandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the row is added to parent below, which throws NullPointerException
    // if parent is null.
    View root = inflater.inflate(R.layout.item_sdk_command, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSdkCommandBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id follows each lookup, so a break leaves it on the missing view; that id is turned into a
    // readable name for the message after the block.
    missingId: {
      id = R.id.buttonCommand;
      MaterialButton buttonCommand = ViewBindings.findChildViewById(rootView, id);
      if (buttonCommand == null) {
        break missingId;
      }

      id = R.id.textResult;
      TextView textResult = ViewBindings.findChildViewById(rootView, id);
      if (textResult == null) {
        break missingId;
      }

      // Throws ClassCastException if the row's root is not a LinearLayout, even when both children
      // were found.
      return new ItemSdkCommandBinding((LinearLayout) rootView, buttonCommand, textResult);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
