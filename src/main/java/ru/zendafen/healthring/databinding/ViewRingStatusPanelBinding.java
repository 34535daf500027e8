/*
 * Binds the status panel layout, whose FrameLayout root also serves as the container for the
 * status card. inflate builds view_ring_status_panel, and bind casts the root without any child
 * lookup.
 */
package ru.zendafen.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.zendafen.healthring.R;

public final class ViewRingStatusPanelBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Refers to the same object as rootView, so views added here become direct children of the
     * panel root.
     */
    @NonNull
    public final FrameLayout statusCardContainer;

    private ViewRingStatusPanelBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout statusCardContainer) {
        this.rootView = rootView;
        this.statusCardContainer = statusCardContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewRingStatusPanelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewRingStatusPanelBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_ring_status_panel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewRingStatusPanelBinding bind(@NonNull View rootView) {
        // Casting null would succeed silently, so this check makes a null root fail here with the
        // message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The root is reused as the container instead of being searched for. A root that is not a
        // FrameLayout throws ClassCastException here.
        FrameLayout statusCardContainer = (FrameLayout) rootView;

        return new ViewRingStatusPanelBinding((FrameLayout) rootView, statusCardContainer);
    }
}
