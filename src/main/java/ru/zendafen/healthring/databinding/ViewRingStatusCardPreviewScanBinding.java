/*
 * Wraps the preview scan card layout, exposing only its MaterialCardView root and no child
 * references. inflate creates view_ring_status_card_preview_scan and passes the root to bind,
 * which checks for null and casts.
 */
package ru.zendafen.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

import ru.zendafen.healthring.R;

public final class ViewRingStatusCardPreviewScanBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    private ViewRingStatusCardPreviewScanBinding(@NonNull MaterialCardView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewRingStatusCardPreviewScanBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewRingStatusCardPreviewScanBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_ring_status_card_preview_scan, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewRingStatusCardPreviewScanBinding bind(@NonNull View rootView) {
        // Casting null does not throw, so without this check a null root would be stored and later
        // returned by getRoot.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the layout root is not a MaterialCardView.
        return new ViewRingStatusCardPreviewScanBinding((MaterialCardView) rootView);
    }
}
