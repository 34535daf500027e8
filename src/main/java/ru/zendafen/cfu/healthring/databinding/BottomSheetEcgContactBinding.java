/*
 * Turns the bottom_sheet_ecg_contact layout into a typed holder for its LinearLayout root and the
 * single buttonStopFromSheet text view. The inflate overloads build the tree and pass its root to
 * bind, which checks for that one view before creating the instance.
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

public final class BottomSheetEcgContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buttonStopFromSheet;

  private BottomSheetEcgContactBinding(@NonNull LinearLayout rootView,
      @NonNull TextView buttonStopFromSheet) {
    this.rootView = rootView;
    this.buttonStopFromSheet = buttonStopFromSheet;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetEcgContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetEcgContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; attachToParent is handled by addView below,
    // which throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.bottom_sheet_ecg_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetEcgContactBinding bind(@NonNull View rootView) {
    // With only one required view, a plain if replaces the labelled block; a missing view raises
    // NullPointerException naming its resource id.
    int id = R.id.buttonStopFromSheet;
    TextView buttonStopFromSheet = ViewBindings.findChildViewById(rootView, id);
    if (buttonStopFromSheet == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Throws ClassCastException if the root of the bound tree is not a LinearLayout.
    return new BottomSheetEcgContactBinding((LinearLayout) rootView, buttonStopFromSheet);
  }
}
