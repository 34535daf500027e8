/*
 * Gives typed access to the ring status card: a MaterialCardView root holding title, subtitle and
 * detail text, a status indicator, a connecting progress bar, a scan section with a device list
 * and hint texts, and five action buttons. inflate builds view_ring_status_card and hands its root
 * to bind, which resolves all sixteen child views by id in a fixed order and stops at the first
 * one missing. The binding holds no behavior beyond returning these references; whoever owns it
 * sets their text, visibility and listeners.
 */
package ru.zendafen.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import ru.zendafen.healthring.R;

public final class ViewRingStatusCardBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot. Its type matches the cast in bind, so the layout's
     * root must be a MaterialCardView.
     */
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Each public field is set once in the constructor and never reassigned, so a binding stays
     * tied to the views found at bind time.
     */
    @NonNull
    public final MaterialButton buttonChangeDevice;

    @NonNull
    public final MaterialButton buttonDisconnect;

    @NonNull
    public final MaterialButton buttonReconnect;

    @NonNull
    public final MaterialButton buttonScanStart;

    @NonNull
    public final MaterialButton buttonScanStop;

    /**
     * The buttons are found by searching from the card root, not from these layouts, so lookups
     * only depend on the ids lying somewhere under the card.
     */
    @NonNull
    public final LinearLayout layoutConnectedActions;

    @NonNull
    public final LinearLayout layoutScanSection;

    @NonNull
    public final ProgressBar progressConnecting;

    /**
     * Only the RecyclerView reference is bound here; no adapter or layout manager is set by this
     * class.
     */
    @NonNull
    public final RecyclerView recyclerDevices;

    @NonNull
    public final TextView textConnectionHint;

    @NonNull
    public final TextView textScanEmpty;

    @NonNull
    public final TextView textScanHint;

    @NonNull
    public final TextView textStatusDetail;

    @NonNull
    public final TextView textStatusSubtitle;

    @NonNull
    public final TextView textStatusTitle;

    /**
     * Typed as plain View, so any view class works for this id, and only View methods are
     * available through the field.
     */
    @NonNull
    public final View viewStatusIndicator;

    /**
     * Private so that instances come only from bind, which has checked every argument for null
     * before this runs.
     */
    private ViewRingStatusCardBinding(@NonNull MaterialCardView rootView,
            @NonNull MaterialButton buttonChangeDevice, @NonNull MaterialButton buttonDisconnect,
            @NonNull MaterialButton buttonReconnect, @NonNull MaterialButton buttonScanStart,
            @NonNull MaterialButton buttonScanStop, @NonNull LinearLayout layoutConnectedActions,
            @NonNull LinearLayout layoutScanSection, @NonNull ProgressBar progressConnecting,
            @NonNull RecyclerView recyclerDevices, @NonNull TextView textConnectionHint,
            @NonNull TextView textScanEmpty, @NonNull TextView textScanHint,
            @NonNull TextView textStatusDetail, @NonNull TextView textStatusSubtitle,
            @NonNull TextView textStatusTitle, @NonNull View viewStatusIndicator) {
        this.rootView = rootView;
        this.buttonChangeDevice = buttonChangeDevice;
        this.buttonDisconnect = buttonDisconnect;
        this.buttonReconnect = buttonReconnect;
        this.buttonScanStart = buttonScanStart;
        this.buttonScanStop = buttonScanStop;
        this.layoutConnectedActions = layoutConnectedActions;
        this.layoutScanSection = layoutScanSection;
        this.progressConnecting = progressConnecting;
        this.recyclerDevices = recyclerDevices;
        this.textConnectionHint = textConnectionHint;
        this.textScanEmpty = textScanEmpty;
        this.textScanHint = textScanHint;
        this.textStatusDetail = textStatusDetail;
        this.textStatusSubtitle = textStatusSubtitle;
        this.textStatusTitle = textStatusTitle;
        this.viewStatusIndicator = viewStatusIndicator;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewRingStatusCardBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated card gets no parent-derived layout parameters. The
        // three-argument overload covers cards placed into a known container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewRingStatusCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates detached; when attachToParent is true the root is added afterwards, so
        // bind sees the same root in both cases. A non-null parent still lets the inflater build
        // layout parameters for the card.
        View root = inflater.inflate(R.layout.view_ring_status_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewRingStatusCardBinding bind(@NonNull View rootView) {
        // On the first missing child, leave the block with id holding its resource id.
        int id;
        // Lookups run top to bottom and stop at the first null, so only one missing id is reported
        // per failure even if several are absent.
        missingId: {
            id = R.id.buttonChangeDevice;
            // The generic result is cast to the declared type at this assignment. A view of
            // another class under this id therefore fails with ClassCastException rather than
            // reaching the null check.
            MaterialButton buttonChangeDevice = ViewBindings.findChildViewById(rootView, id);
            if (buttonChangeDevice == null) {
                break missingId;
            }

            id = R.id.buttonDisconnect;
            MaterialButton buttonDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (buttonDisconnect == null) {
                break missingId;
            }

            id = R.id.buttonReconnect;
            MaterialButton buttonReconnect = ViewBindings.findChildViewById(rootView, id);
            if (buttonReconnect == null) {
                break missingId;
            }

            id = R.id.buttonScanStart;
            MaterialButton buttonScanStart = ViewBindings.findChildViewById(rootView, id);
            if (buttonScanStart == null) {
                break missingId;
            }

            id = R.id.buttonScanStop;
            MaterialButton buttonScanStop = ViewBindings.findChildViewById(rootView, id);
            if (buttonScanStop == null) {
                break missingId;
            }

            id = R.id.layoutConnectedActions;
            LinearLayout layoutConnectedActions = ViewBindings.findChildViewById(rootView, id);
            if (layoutConnectedActions == null) {
                break missingId;
            }

            id = R.id.layoutScanSection;
            LinearLayout layoutScanSection = ViewBindings.findChildViewById(rootView, id);
            if (layoutScanSection == null) {
                break missingId;
            }

            id = R.id.progressConnecting;
            ProgressBar progressConnecting = ViewBindings.findChildViewById(rootView, id);
            if (progressConnecting == null) {
                break missingId;
            }

            id = R.id.recyclerDevices;
            RecyclerView recyclerDevices = ViewBindings.findChildViewById(rootView, id);
            if (recyclerDevices == null) {
                break missingId;
            }

            id = R.id.textConnectionHint;
            TextView textConnectionHint = ViewBindings.findChildViewById(rootView, id);
            if (textConnectionHint == null) {
                break missingId;
            }

            id = R.id.textScanEmpty;
            TextView textScanEmpty = ViewBindings.findChildViewById(rootView, id);
            if (textScanEmpty == null) {
                break missingId;
            }

            id = R.id.textScanHint;
            TextView textScanHint = ViewBindings.findChildViewById(rootView, id);
            if (textScanHint == null) {
                break missingId;
            }

            id = R.id.textStatusDetail;
            TextView textStatusDetail = ViewBindings.findChildViewById(rootView, id);
            if (textStatusDetail == null) {
                break missingId;
            }

            id = R.id.textStatusSubtitle;
            TextView textStatusSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (textStatusSubtitle == null) {
                break missingId;
            }

            id = R.id.textStatusTitle;
            TextView textStatusTitle = ViewBindings.findChildViewById(rootView, id);
            if (textStatusTitle == null) {
                break missingId;
            }

            id = R.id.viewStatusIndicator;
            View viewStatusIndicator = ViewBindings.findChildViewById(rootView, id);
            if (viewStatusIndicator == null) {
                break missingId;
            }

            // This cast throws ClassCastException if the layout root is not a MaterialCardView. It
            // runs only after all sixteen lookups have succeeded.
            return new ViewRingStatusCardBinding((MaterialCardView) rootView, buttonChangeDevice,
                    buttonDisconnect, buttonReconnect, buttonScanStart, buttonScanStop,
                    layoutConnectedActions, layoutScanSection, progressConnecting, recyclerDevices,
                    textConnectionHint, textScanEmpty, textScanHint, textStatusDetail,
                    textStatusSubtitle, textStatusTitle, viewStatusIndicator);
        }
        // Example: if the first seven lookups succeed and progressConnecting is absent, id holds
        // R.id.progressConnecting. The exception message then ends with that view's resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
