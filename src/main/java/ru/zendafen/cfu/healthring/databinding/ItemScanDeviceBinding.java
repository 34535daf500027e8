/*
 * Binds the item_scan_device row: a MaterialCardView root holding three text views for MAC
 * address, name and RSSI. The inflate overloads create the card and pass it to bind. bind finds
 * the three views in the order textMac, textName, textRssi and throws NullPointerException naming
 * the first one absent, so a returned instance always has every field set.
 */
package ru.zendafen.cfu.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.zendafen.cfu.healthring.R;

public final class ItemScanDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView textMac;

  @NonNull
  public final TextView textName;

  @NonNull
  public final TextView textRssi;

  private ItemScanDeviceBinding(@NonNull MaterialCardView rootView, @NonNull TextView textMac,
      @NonNull TextView textName, @NonNull TextView textRssi) {
    this.rootView = rootView;
    this.textMac = textMac;
    this.textName = textName;
    this.textRssi = textRssi;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemScanDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemScanDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and then adds to parent only when attachToParent is true, so that
    // case needs a non-null parent.
    View root = inflater.inflate(R.layout.item_scan_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemScanDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If, say, textMac is present but textName is not, the break leaves id on textName and the
    // exception below reports that name.
    missingId: {
      id = R.id.textMac;
      TextView textMac = ViewBindings.findChildViewById(rootView, id);
      if (textMac == null) {
        break missingId;
      }

      id = R.id.textName;
      TextView textName = ViewBindings.findChildViewById(rootView, id);
      if (textName == null) {
        break missingId;
      }

      id = R.id.textRssi;
      TextView textRssi = ViewBindings.findChildViewById(rootView, id);
      if (textRssi == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the card layout's top view is not a
      // MaterialCardView.
      return new ItemScanDeviceBinding((MaterialCardView) rootView, textMac, textName, textRssi);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
