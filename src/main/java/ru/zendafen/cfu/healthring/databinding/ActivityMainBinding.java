/*
 * Holds typed references to the eleven child views of the activity_main layout, whose root is a
 * LinearLayout. inflate creates the view tree without attaching it during inflation, optionally
 * adds it to a parent, and then calls bind. bind can also be called on a root inflated elsewhere.
 * It searches for each id in a fixed order, builds the binding only when all of them are found,
 * and otherwise throws a NullPointerException naming the first missing id.
 */
package ru.zendafen.cfu.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.zendafen.cfu.healthring.R;
import ru.zendafen.healthring.ui.RingStatusPanelView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout rather than a button class, so callers get ViewGroup access but no
   * button-specific methods; the same holds for the other button-named fields except
   * buttonSettings.
   */
  @NonNull
  public final LinearLayout buttonEcgHrv;

  @NonNull
  public final LinearLayout buttonHeartMonitor;

  @NonNull
  public final LinearLayout buttonRingChangeDevice;

  @NonNull
  public final LinearLayout buttonRingDisconnect;

  @NonNull
  public final LinearLayout buttonRingReconnect;

  /**
   * The only button-named field with an actual button type, ImageButton.
   */
  @NonNull
  public final ImageButton buttonSettings;

  /**
   * RingStatusPanelView is imported from ru.zendafen.healthring.ui, not from the package of R, so
   * the class named for this id in the layout must be that one for the cast in bind to succeed.
   */
  @NonNull
  public final RingStatusPanelView ringStatusPanel;

  /**
   * The banner is a LinearLayout; its title and body text views are bound separately as their own
   * fields.
   */
  @NonNull
  public final LinearLayout setupWarningBanner;

  @NonNull
  public final TextView textRingConnectionHint;

  @NonNull
  public final TextView textSetupWarningBody;

  @NonNull
  public final TextView textSetupWarningTitle;

  /**
   * Private, so instances come only from bind, which has already checked each of the eleven views
   * against null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout buttonEcgHrv,
      @NonNull LinearLayout buttonHeartMonitor, @NonNull LinearLayout buttonRingChangeDevice,
      @NonNull LinearLayout buttonRingDisconnect, @NonNull LinearLayout buttonRingReconnect,
      @NonNull ImageButton buttonSettings, @NonNull RingStatusPanelView ringStatusPanel,
      @NonNull LinearLayout setupWarningBanner, @NonNull TextView textRingConnectionHint,
      @NonNull TextView textSetupWarningBody, @NonNull TextView textSetupWarningTitle) {
    this.rootView = rootView;
    this.buttonEcgHrv = buttonEcgHrv;
    this.buttonHeartMonitor = buttonHeartMonitor;
    this.buttonRingChangeDevice = buttonRingChangeDevice;
    this.buttonRingDisconnect = buttonRingDisconnect;
    this.buttonRingReconnect = buttonRingReconnect;
    this.buttonSettings = buttonSettings;
    this.ringStatusPanel = ringStatusPanel;
    this.setupWarningBanner = setupWarningBanner;
    this.textRingConnectionHint = textRingConnectionHint;
    this.textSetupWarningBody = textSetupWarningBody;
    this.textSetupWarningTitle = textSetupWarningTitle;
  }

  /**
   * Returns the same LinearLayout that bind received, even when inflate also added it to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, because addView is called on it without a
   * check.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, because true would make the inflater return the parent, while
    // bind needs the layout root itself; passing parent still lets the root's layout params be
    // built for that container.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Each lookup runs only if every earlier view was found, so the order of the blocks decides
    // which missing id gets reported.
    missingId: {
      id = R.id.buttonEcgHrv;
      LinearLayout buttonEcgHrv = ViewBindings.findChildViewById(rootView, id);
      if (buttonEcgHrv == null) {
        break missingId;
      }

      id = R.id.buttonHeartMonitor;
      LinearLayout buttonHeartMonitor = ViewBindings.findChildViewById(rootView, id);
      if (buttonHeartMonitor == null) {
        break missingId;
      }

      id = R.id.buttonRingChangeDevice;
      LinearLayout buttonRingChangeDevice = ViewBindings.findChildViewById(rootView, id);
      if (buttonRingChangeDevice == null) {
        break missingId;
      }

      id = R.id.buttonRingDisconnect;
      LinearLayout buttonRingDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (buttonRingDisconnect == null) {
        break missingId;
      }

      id = R.id.buttonRingReconnect;
      LinearLayout buttonRingReconnect = ViewBindings.findChildViewById(rootView, id);
      if (buttonRingReconnect == null) {
        break missingId;
      }

      id = R.id.buttonSettings;
      ImageButton buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.ringStatusPanel;
      // The assignment casts the found view to RingStatusPanelView; a view of another class at
      // this id throws ClassCastException instead of taking the break.
      RingStatusPanelView ringStatusPanel = ViewBindings.findChildViewById(rootView, id);
      if (ringStatusPanel == null) {
        break missingId;
      }

      id = R.id.setupWarningBanner;
      LinearLayout setupWarningBanner = ViewBindings.findChildViewById(rootView, id);
      if (setupWarningBanner == null) {
        break missingId;
      }

      id = R.id.textRingConnectionHint;
      TextView textRingConnectionHint = ViewBindings.findChildViewById(rootView, id);
      if (textRingConnectionHint == null) {
        break missingId;
      }

      id = R.id.textSetupWarningBody;
      TextView textSetupWarningBody = ViewBindings.findChildViewById(rootView, id);
      if (textSetupWarningBody == null) {
        break missingId;
      }

      id = R.id.textSetupWarningTitle;
      TextView textSetupWarningTitle = ViewBindings.findChildViewById(rootView, id);
      if (textSetupWarningTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; another root class throws
      // ClassCastException even after all eleven lookups succeed.
      return new ActivityMainBinding((LinearLayout) rootView, buttonEcgHrv, buttonHeartMonitor,
          buttonRingChangeDevice, buttonRingDisconnect, buttonRingReconnect, buttonSettings,
          ringStatusPanel, setupWarningBanner, textRingConnectionHint, textSetupWarningBody,
          textSetupWarningTitle);
    }
    // If setupWarningBanner is the first view absent, the message ends in id/setupWarningBanner,
    // and the seven views found before it are dropped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
