/*
 * Holds typed references to the views of the activity_heart_monitor layout, so callers reach them
 * as fields instead of repeating id lookups. Callers either call an inflate method, which inflates
 * the layout and hands its root to bind, or call bind directly on a root they inflated themselves.
 * bind looks up all twenty-four child views in a fixed order and stops at the first one that is
 * absent, throwing with that id's resource name. A returned binding therefore has every field
 * filled. The fields are final and set once in the private constructor, and getRoot returns the
 * same FrameLayout that bind received.
 */
package ru.zendafen.cfu.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import ru.zendafen.cfu.healthring.HeartRateChartView;
import ru.zendafen.cfu.healthring.R;

/**
 * Implementing ViewBinding lets generic code use this object through getRoot alone, while the
 * public fields give typed access to each child view.
 */
public final class ActivityHeartMonitorBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed only through getRoot, which narrows the
   * return type to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton buttonSyncHeartHistory;

  /**
   * The monitor toggle is typed as a FrameLayout rather than a button class, so only View and
   * ViewGroup methods are reachable on it without a cast.
   */
  @NonNull
  public final FrameLayout buttonToggleMonitor;

  @NonNull
  public final MaterialCardView cardHeartChart;

  @NonNull
  public final MaterialCardView cardInstructions;

  @NonNull
  public final CircularProgressIndicator progressMeasuring;

  @NonNull
  public final RecyclerView recyclerHeartHistory;

  @NonNull
  public final MaterialSwitch switchDeviceAuto;

  @NonNull
  public final TextView textBpmValue;

  @NonNull
  public final TextView textBreatheHint;

  @NonNull
  public final TextView textChartEmpty;

  @NonNull
  public final TextView textConnectionHint;

  @NonNull
  public final TextView textEmptyHint;

  @NonNull
  public final TextView textHeartStatus;

  @NonNull
  public final TextView textHistoryEmpty;

  @NonNull
  public final TextView textHistoryHeader;

  @NonNull
  public final TextView textInstructionBody;

  @NonNull
  public final TextView textInstructionTitle;

  @NonNull
  public final TextView textLastUpdate;

  @NonNull
  public final TextView textMonitorState;

  @NonNull
  public final TextView textNextRequest;

  @NonNull
  public final TextView textPollInterval;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final HeartRateChartView viewHeartChart;

  @NonNull
  public final ImageView viewToggleMonitorIcon;

  /**
   * Private, so an instance can only come from bind, which passes in views it has already checked
   * for null; the constructor itself does no checking and just stores each argument in the field
   * of the same name.
   */
  private ActivityHeartMonitorBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonSyncHeartHistory, @NonNull FrameLayout buttonToggleMonitor,
      @NonNull MaterialCardView cardHeartChart, @NonNull MaterialCardView cardInstructions,
      @NonNull CircularProgressIndicator progressMeasuring,
      @NonNull RecyclerView recyclerHeartHistory, @NonNull MaterialSwitch switchDeviceAuto,
      @NonNull TextView textBpmValue, @NonNull TextView textBreatheHint,
      @NonNull TextView textChartEmpty, @NonNull TextView textConnectionHint,
      @NonNull TextView textEmptyHint, @NonNull TextView textHeartStatus,
      @NonNull TextView textHistoryEmpty, @NonNull TextView textHistoryHeader,
      @NonNull TextView textInstructionBody, @NonNull TextView textInstructionTitle,
      @NonNull TextView textLastUpdate, @NonNull TextView textMonitorState,
      @NonNull TextView textNextRequest, @NonNull TextView textPollInterval,
      @NonNull MaterialToolbar toolbar, @NonNull HeartRateChartView viewHeartChart,
      @NonNull ImageView viewToggleMonitorIcon) {
    this.rootView = rootView;
    this.buttonSyncHeartHistory = buttonSyncHeartHistory;
    this.buttonToggleMonitor = buttonToggleMonitor;
    this.cardHeartChart = cardHeartChart;
    this.cardInstructions = cardInstructions;
    this.progressMeasuring = progressMeasuring;
    this.recyclerHeartHistory = recyclerHeartHistory;
    this.switchDeviceAuto = switchDeviceAuto;
    this.textBpmValue = textBpmValue;
    this.textBreatheHint = textBreatheHint;
    this.textChartEmpty = textChartEmpty;
    this.textConnectionHint = textConnectionHint;
    this.textEmptyHint = textEmptyHint;
    this.textHeartStatus = textHeartStatus;
    this.textHistoryEmpty = textHistoryEmpty;
    this.textHistoryHeader = textHistoryHeader;
    this.textInstructionBody = textInstructionBody;
    this.textInstructionTitle = textInstructionTitle;
    this.textLastUpdate = textLastUpdate;
    this.textMonitorState = textMonitorState;
    this.textNextRequest = textNextRequest;
    this.textPollInterval = textPollInterval;
    this.toolbar = toolbar;
    this.viewHeartChart = viewHeartChart;
    this.viewToggleMonitorIcon = viewToggleMonitorIcon;
  }

  /**
   * Returns the root that bind received, never a parent it was added to; with attachToParent true
   * the caller still gets this FrameLayout rather than the parent.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params are not built for any container and the
   * result is not attached anywhere.
   */
  @NonNull
  public static ActivityHeartMonitorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, because parent.addView is then called on it
   * directly; a null parent with true fails with a NullPointerException.
   */
  @NonNull
  public static ActivityHeartMonitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot: with true, LayoutInflater returns the parent instead
    // of the inflated root, and bind needs the layout's own root. Passing parent still lets the
    // root's layout params be built for that container.
    View root = inflater.inflate(R.layout.activity_heart_monitor, parent, false);
    // Attaching by hand after inflation gives the same view tree as attachToRoot true, while root
    // stays the view handed to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects rootView to be the root of activity_heart_monitor, because it is cast to FrameLayout
   * at the end; any other root class throws ClassCastException even when every child id is found.
   */
  @NonNull
  public static ActivityHeartMonitorBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Lookups run in the listed order and stop at the first failure. For example, if both
    // textChartEmpty and toolbar are absent, only textChartEmpty is reported, and once it is
    // restored the next bind reports toolbar.
    missingId: {
      id = R.id.buttonSyncHeartHistory;
      // findChildViewById returns its generic type unchecked, so the cast happens at this
      // assignment: a view of the wrong class at this id throws ClassCastException here, while an
      // absent id yields null and leaves the block.
      MaterialButton buttonSyncHeartHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonSyncHeartHistory == null) {
        break missingId;
      }

      id = R.id.buttonToggleMonitor;
      FrameLayout buttonToggleMonitor = ViewBindings.findChildViewById(rootView, id);
      if (buttonToggleMonitor == null) {
        break missingId;
      }

      id = R.id.cardHeartChart;
      MaterialCardView cardHeartChart = ViewBindings.findChildViewById(rootView, id);
      if (cardHeartChart == null) {
        break missingId;
      }

      id = R.id.cardInstructions;
      MaterialCardView cardInstructions = ViewBindings.findChildViewById(rootView, id);
      if (cardInstructions == null) {
        break missingId;
      }

      id = R.id.progressMeasuring;
      CircularProgressIndicator progressMeasuring = ViewBindings.findChildViewById(rootView, id);
      if (progressMeasuring == null) {
        break missingId;
      }

      id = R.id.recyclerHeartHistory;
      RecyclerView recyclerHeartHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerHeartHistory == null) {
        break missingId;
      }

      id = R.id.switchDeviceAuto;
      MaterialSwitch switchDeviceAuto = ViewBindings.findChildViewById(rootView, id);
      if (switchDeviceAuto == null) {
        break missingId;
      }

      id = R.id.textBpmValue;
      TextView textBpmValue = ViewBindings.findChildViewById(rootView, id);
      if (textBpmValue == null) {
        break missingId;
      }

      id = R.id.textBreatheHint;
      TextView textBreatheHint = ViewBindings.findChildViewById(rootView, id);
      if (textBreatheHint == null) {
        break missingId;
      }

      id = R.id.textChartEmpty;
      TextView textChartEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textChartEmpty == null) {
        break missingId;
      }

      id = R.id.textConnectionHint;
      TextView textConnectionHint = ViewBindings.findChildViewById(rootView, id);
      if (textConnectionHint == null) {
        break missingId;
      }

      id = R.id.textEmptyHint;
      TextView textEmptyHint = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyHint == null) {
        break missingId;
      }

      id = R.id.textHeartStatus;
      TextView textHeartStatus = ViewBindings.findChildViewById(rootView, id);
      if (textHeartStatus == null) {
        break missingId;
      }

      id = R.id.textHistoryEmpty;
      TextView textHistoryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryEmpty == null) {
        break missingId;
      }

      id = R.id.textHistoryHeader;
      TextView textHistoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryHeader == null) {
        break missingId;
      }

      id = R.id.textInstructionBody;
      TextView textInstructionBody = ViewBindings.findChildViewById(rootView, id);
      if (textInstructionBody == null) {
        break missingId;
      }

      id = R.id.textInstructionTitle;
      TextView textInstructionTitle = ViewBindings.findChildViewById(rootView, id);
      if (textInstructionTitle == null) {
        break missingId;
      }

      id = R.id.textLastUpdate;
      TextView textLastUpdate = ViewBindings.findChildViewById(rootView, id);
      if (textLastUpdate == null) {
        break missingId;
      }

      id = R.id.textMonitorState;
      TextView textMonitorState = ViewBindings.findChildViewById(rootView, id);
      if (textMonitorState == null) {
        break missingId;
      }

      id = R.id.textNextRequest;
      TextView textNextRequest = ViewBindings.findChildViewById(rootView, id);
      if (textNextRequest == null) {
        break missingId;
      }

      id = R.id.textPollInterval;
      TextView textPollInterval = ViewBindings.findChildViewById(rootView, id);
      if (textPollInterval == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.viewHeartChart;
      // HeartRateChartView is the app's own class, so the class named for this id in the layout
      // must match it for this assignment's cast to succeed.
      HeartRateChartView viewHeartChart = ViewBindings.findChildViewById(rootView, id);
      if (viewHeartChart == null) {
        break missingId;
      }

      id = R.id.viewToggleMonitorIcon;
      ImageView viewToggleMonitorIcon = ViewBindings.findChildViewById(rootView, id);
      if (viewToggleMonitorIcon == null) {
        break missingId;
      }

      // Reached only after all twenty-four lookups returned non-null; the cast to FrameLayout is
      // the one check made on rootView's own class.
      return new ActivityHeartMonitorBinding((FrameLayout) rootView, buttonSyncHeartHistory,
          buttonToggleMonitor, cardHeartChart, cardInstructions, progressMeasuring,
          recyclerHeartHistory, switchDeviceAuto, textBpmValue, textBreatheHint, textChartEmpty,
          textConnectionHint, textEmptyHint, textHeartStatus, textHistoryEmpty, textHistoryHeader,
          textInstructionBody, textInstructionTitle, textLastUpdate, textMonitorState,
          textNextRequest, textPollInterval, toolbar, viewHeartChart, viewToggleMonitorIcon);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so a missing
    // textBpmValue gives a message ending in id/textBpmValue instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps the promise of the non-null public fields: the caller sees the missing
    // view when binding, not later at the first use of a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
