/*
 * Gives typed access to the scan-result row, whose three text views show a device's MAC, name and
 * RSSI. Either inflate overload builds item_ring_scan_device and passes the root to bind. bind
 * looks up each child by id once and keeps the references in final fields, so callers read the
 * views without repeated lookups.
 */
package ru.zendafen.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.zendafen.healthring.R;

public final class ItemRingScanDeviceBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView textMac;

    @NonNull
    public final TextView textName;

    @NonNull
    public final TextView textRssi;

    private ItemRingScanDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView textMac,
            @NonNull TextView textName, @NonNull TextView textRssi) {
        this.rootView = rootView;
        this.textMac = textMac;
        this.textName = textName;
        this.textRssi = textRssi;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemRingScanDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemRingScanDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching, so a given parent only supplies layout parameters.
        // Attachment happens separately below, so the returned root is the same view either way.
        View root = inflater.inflate(R.layout.item_ring_scan_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemRingScanDeviceBinding bind(@NonNull View rootView) {
        // On the first missing child, leave the block with id holding its resource id.
        int id;
        missingId: {
            id = R.id.textMac;
            // findChildViewById searches below rootView, so the three ids must belong to
            // descendants of the LinearLayout root, not the root itself.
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

            return new ItemRingScanDeviceBinding((LinearLayout) rootView, textMac, textName,
                    textRssi);
        }
        // Example: if textMac is found but textName is not, id still holds R.id.textName here. The
        // message names that view, and textRssi is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
