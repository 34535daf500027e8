/*
 * Turns the activity_tools layout into a typed holder for a CoordinatorLayout root, ten buttons,
 * one text input, three switches, two text views and a toolbar. Either inflate overload builds the
 * view tree and passes its root to bind. bind finds each required view by id in a fixed order and
 * stops at the first one that is absent. Only a complete set reaches the private constructor, so
 * every public field of a returned instance refers to a view in the tree and can be used without
 * null checks.
 */
package ru.zendafen.cfu.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import ru.zendafen.cfu.healthring.R;

public final class ActivityToolsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton buttonBatteryOptimization;

  @NonNull
  public final MaterialButton buttonBleHelp;

  @NonNull
  public final MaterialButton buttonBrowseLogs;

  @NonNull
  public final MaterialButton buttonDeviceInfo;

  @NonNull
  public final MaterialButton buttonOpenLogs;

  @NonNull
  public final MaterialButton buttonSaveHeartPollInterval;

  @NonNull
  public final MaterialButton buttonSdkCommands;

  @NonNull
  public final MaterialButton buttonShareLast;

  @NonNull
  public final MaterialButton buttonSyncCollectBlobs;

  @NonNull
  public final MaterialButton buttonSyncHealthHistory;

  @NonNull
  public final TextInputEditText editHeartPollInterval;

  @NonNull
  public final MaterialSwitch switchLivePoll;

  @NonNull
  public final MaterialSwitch switchRealCallbacks;

  @NonNull
  public final MaterialSwitch switchRingTrafficLog;

  @NonNull
  public final TextView textLogPath;

  @NonNull
  public final TextView textTrafficLogStatus;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so bind is the only way to create an instance, and bind calls it only after all
   * seventeen lookups return non-null views.
   */
  private ActivityToolsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton buttonBatteryOptimization, @NonNull MaterialButton buttonBleHelp,
      @NonNull MaterialButton buttonBrowseLogs, @NonNull MaterialButton buttonDeviceInfo,
      @NonNull MaterialButton buttonOpenLogs, @NonNull MaterialButton buttonSaveHeartPollInterval,
      @NonNull MaterialButton buttonSdkCommands, @NonNull MaterialButton buttonShareLast,
      @NonNull MaterialButton buttonSyncCollectBlobs,
      @NonNull MaterialButton buttonSyncHealthHistory,
      @NonNull TextInputEditText editHeartPollInterval, @NonNull MaterialSwitch switchLivePoll,
      @NonNull MaterialSwitch switchRealCallbacks, @NonNull MaterialSwitch switchRingTrafficLog,
      @NonNull TextView textLogPath, @NonNull TextView textTrafficLogStatus,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonBatteryOptimization = buttonBatteryOptimization;
    this.buttonBleHelp = buttonBleHelp;
    this.buttonBrowseLogs = buttonBrowseLogs;
    this.buttonDeviceInfo = buttonDeviceInfo;
    this.buttonOpenLogs = buttonOpenLogs;
    this.buttonSaveHeartPollInterval = buttonSaveHeartPollInterval;
    this.buttonSdkCommands = buttonSdkCommands;
    this.buttonShareLast = buttonShareLast;
    this.buttonSyncCollectBlobs = buttonSyncCollectBlobs;
    this.buttonSyncHealthHistory = buttonSyncHealthHistory;
    this.editHeartPollInterval = editHeartPollInterval;
    this.switchLivePoll = switchLivePoll;
    this.switchRealCallbacks = switchRealCallbacks;
    this.switchRingTrafficLog = switchRingTrafficLog;
    this.textLogPath = textLogPath;
    this.textTrafficLogStatus = textTrafficLogStatus;
    this.toolbar = toolbar;
  }

  /**
   * Returns the root as CoordinatorLayout rather than plain View, so callers can use coordinator
   * features without casting; this is the view to pass as the screen's content.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityToolsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the returned root has no layout params from a parent until it
    // is attached somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by the addView call below, not by the inflater; if it is true and
    // parent is null, that call throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityToolsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this block with id still set to the view that was not
    // found, and the code after the block turns that id into the exception message.
    missingId: {
      // Views are checked in the order written here, and the first absent one decides the message:
      // if buttonBleHelp and toolbar are both missing, the break after buttonBleHelp happens
      // first, so the message names buttonBleHelp and toolbar is never looked up.
      id = R.id.buttonBatteryOptimization;
      MaterialButton buttonBatteryOptimization = ViewBindings.findChildViewById(rootView, id);
      if (buttonBatteryOptimization == null) {
        break missingId;
      }

      id = R.id.buttonBleHelp;
      MaterialButton buttonBleHelp = ViewBindings.findChildViewById(rootView, id);
      if (buttonBleHelp == null) {
        break missingId;
      }

      id = R.id.buttonBrowseLogs;
      MaterialButton buttonBrowseLogs = ViewBindings.findChildViewById(rootView, id);
      if (buttonBrowseLogs == null) {
        break missingId;
      }

      id = R.id.buttonDeviceInfo;
      MaterialButton buttonDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (buttonDeviceInfo == null) {
        break missingId;
      }

      id = R.id.buttonOpenLogs;
      MaterialButton buttonOpenLogs = ViewBindings.findChildViewById(rootView, id);
      if (buttonOpenLogs == null) {
        break missingId;
      }

      id = R.id.buttonSaveHeartPollInterval;
      MaterialButton buttonSaveHeartPollInterval = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveHeartPollInterval == null) {
        break missingId;
      }

      id = R.id.buttonSdkCommands;
      MaterialButton buttonSdkCommands = ViewBindings.findChildViewById(rootView, id);
      if (buttonSdkCommands == null) {
        break missingId;
      }

      id = R.id.buttonShareLast;
      MaterialButton buttonShareLast = ViewBindings.findChildViewById(rootView, id);
      if (buttonShareLast == null) {
        break missingId;
      }

      id = R.id.buttonSyncCollectBlobs;
      MaterialButton buttonSyncCollectBlobs = ViewBindings.findChildViewById(rootView, id);
      if (buttonSyncCollectBlobs == null) {
        break missingId;
      }

      id = R.id.buttonSyncHealthHistory;
      MaterialButton buttonSyncHealthHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonSyncHealthHistory == null) {
        break missingId;
      }

      id = R.id.editHeartPollInterval;
      // The generic lookup casts to whatever type the local variable has, so a view with this id
      // of another class causes a ClassCastException rather than the NullPointerException below.
      TextInputEditText editHeartPollInterval = ViewBindings.findChildViewById(rootView, id);
      if (editHeartPollInterval == null) {
        break missingId;
      }

      id = R.id.switchLivePoll;
      MaterialSwitch switchLivePoll = ViewBindings.findChildViewById(rootView, id);
      if (switchLivePoll == null) {
        break missingId;
      }

      id = R.id.switchRealCallbacks;
      MaterialSwitch switchRealCallbacks = ViewBindings.findChildViewById(rootView, id);
      if (switchRealCallbacks == null) {
        break missingId;
      }

      id = R.id.switchRingTrafficLog;
      MaterialSwitch switchRingTrafficLog = ViewBindings.findChildViewById(rootView, id);
      if (switchRingTrafficLog == null) {
        break missingId;
      }

      id = R.id.textLogPath;
      TextView textLogPath = ViewBindings.findChildViewById(rootView, id);
      if (textLogPath == null) {
        break missingId;
      }

      id = R.id.textTrafficLogStatus;
      TextView textTrafficLogStatus = ViewBindings.findChildViewById(rootView, id);
      if (textTrafficLogStatus == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Runs only after all seventeen lookups succeed; the root cast throws ClassCastException if
      // the bound view is not a CoordinatorLayout.
      return new ActivityToolsBinding((CoordinatorLayout) rootView, buttonBatteryOptimization,
          buttonBleHelp, buttonBrowseLogs, buttonDeviceInfo, buttonOpenLogs,
          buttonSaveHeartPollInterval, buttonSdkCommands, buttonShareLast, buttonSyncCollectBlobs,
          buttonSyncHealthHistory, editHeartPollInterval, switchLivePoll, switchRealCallbacks,
          switchRingTrafficLog, textLogPath, textTrafficLogStatus, toolbar);
    }
    // getResourceName turns the numeric id into a readable name in the package:type/entry form, so
    // for the example above the message ends with id/buttonBleHelp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
