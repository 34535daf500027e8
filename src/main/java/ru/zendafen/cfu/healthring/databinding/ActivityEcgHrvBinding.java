/*
 * Binds the activity_ecg_hrv layout to 31 typed child fields plus its FrameLayout root. inflate
 * builds the view tree and passes it to bind. bind looks up each child in a fixed order, stops at
 * the first one not found and reports its resource name in a NullPointerException; when all are
 * found it hands them to the private constructor. Because bind is the only caller of that
 * constructor, every public field of an existing instance is non-null. Callers reach the chart,
 * tab, input and text views directly through these fields.
 */
package ru.zendafen.cfu.healthring.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.zendafen.cfu.healthring.EcgBarChartView;
import ru.zendafen.cfu.healthring.EcgLineChartView;
import ru.zendafen.cfu.healthring.EcgScatterChartView;
import ru.zendafen.cfu.healthring.EcgWaveformView;
import ru.zendafen.cfu.healthring.R;

public final class ActivityEcgHrvBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Fields are public and final and set once in the constructor, so code holding the binding reads
   * views directly and cannot swap one out.
   */
  @NonNull
  public final MaterialButton buttonSendApi;

  @NonNull
  public final MaterialButton buttonSharePostman;

  @NonNull
  public final MaterialButton buttonShareSession;

  /**
   * buttonStartStop is typed FrameLayout, not a button, so only View and ViewGroup methods are
   * reachable through it; imageStartStop is a separate field.
   */
  @NonNull
  public final FrameLayout buttonStartStop;

  @NonNull
  public final FrameLayout chartContainer;

  @NonNull
  public final LinearLayout chartTabs;

  @NonNull
  public final TextInputEditText editAge;

  @NonNull
  public final TextInputEditText editDurationMinutes;

  @NonNull
  public final ImageView imageStartStop;

  /**
   * layoutDurationMinutes holds the TextInputLayout while editDurationMinutes holds the
   * TextInputEditText; the binding keeps both and does not link them, so each is looked up on its
   * own.
   */
  @NonNull
  public final TextInputLayout layoutDurationMinutes;

  @NonNull
  public final LinearProgressIndicator progressMeasurement;

  @NonNull
  public final LinearLayout pulseBanner;

  /**
   * The five tab fields are FrameLayouts found by their own ids; none is read out of chartTabs, so
   * the binding does not depend on where a tab sits under the root.
   */
  @NonNull
  public final FrameLayout tabEcg;

  @NonNull
  public final FrameLayout tabHistogram;

  @NonNull
  public final FrameLayout tabRhythmogram;

  @NonNull
  public final FrameLayout tabScatter;

  @NonNull
  public final FrameLayout tabSpectrum;

  @NonNull
  public final TextView textChartTitle;

  @NonNull
  public final TextView textConnection;

  @NonNull
  public final TextView textDebug;

  @NonNull
  public final TextView textDetails;

  @NonNull
  public final TextView textPulseValue;

  @NonNull
  public final TextView textResults;

  @NonNull
  public final TextView textSessionTime;

  @NonNull
  public final TextView textStage;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The layout must declare these ids with these classes or a subclass; a view of another type
   * under the same id makes bind throw ClassCastException at the assignment, since
   * findChildViewById returns its generic type unchecked.
   */
  @NonNull
  public final EcgWaveformView viewEcgWave;

  @NonNull
  public final EcgBarChartView viewHistogram;

  /**
   * viewRhythmogram and viewSpectrum share the EcgLineChartView type, so only their ids tell them
   * apart.
   */
  @NonNull
  public final EcgLineChartView viewRhythmogram;

  @NonNull
  public final EcgScatterChartView viewScatter;

  @NonNull
  public final EcgLineChartView viewSpectrum;

  /**
   * Parameters follow the field order, and the call in bind must keep it: with eight FrameLayouts
   * counting the root and eight TextViews among the arguments, swapping two of the same type still
   * compiles but wires the wrong view.
   */
  private ActivityEcgHrvBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonSendApi, @NonNull MaterialButton buttonSharePostman,
      @NonNull MaterialButton buttonShareSession, @NonNull FrameLayout buttonStartStop,
      @NonNull FrameLayout chartContainer, @NonNull LinearLayout chartTabs,
      @NonNull TextInputEditText editAge, @NonNull TextInputEditText editDurationMinutes,
      @NonNull ImageView imageStartStop, @NonNull TextInputLayout layoutDurationMinutes,
      @NonNull LinearProgressIndicator progressMeasurement, @NonNull LinearLayout pulseBanner,
      @NonNull FrameLayout tabEcg, @NonNull FrameLayout tabHistogram,
      @NonNull FrameLayout tabRhythmogram, @NonNull FrameLayout tabScatter,
      @NonNull FrameLayout tabSpectrum, @NonNull TextView textChartTitle,
      @NonNull TextView textConnection, @NonNull TextView textDebug, @NonNull TextView textDetails,
      @NonNull TextView textPulseValue, @NonNull TextView textResults,
      @NonNull TextView textSessionTime, @NonNull TextView textStage,
      @NonNull MaterialToolbar toolbar, @NonNull EcgWaveformView viewEcgWave,
      @NonNull EcgBarChartView viewHistogram, @NonNull EcgLineChartView viewRhythmogram,
      @NonNull EcgScatterChartView viewScatter, @NonNull EcgLineChartView viewSpectrum) {
    this.rootView = rootView;
    this.buttonSendApi = buttonSendApi;
    this.buttonSharePostman = buttonSharePostman;
    this.buttonShareSession = buttonShareSession;
    this.buttonStartStop = buttonStartStop;
    this.chartContainer = chartContainer;
    this.chartTabs = chartTabs;
    this.editAge = editAge;
    this.editDurationMinutes = editDurationMinutes;
    this.imageStartStop = imageStartStop;
    this.layoutDurationMinutes = layoutDurationMinutes;
    this.progressMeasurement = progressMeasurement;
    this.pulseBanner = pulseBanner;
    this.tabEcg = tabEcg;
    this.tabHistogram = tabHistogram;
    this.tabRhythmogram = tabRhythmogram;
    this.tabScatter = tabScatter;
    this.tabSpectrum = tabSpectrum;
    this.textChartTitle = textChartTitle;
    this.textConnection = textConnection;
    this.textDebug = textDebug;
    this.textDetails = textDetails;
    this.textPulseValue = textPulseValue;
    this.textResults = textResults;
    this.textSessionTime = textSessionTime;
    this.textStage = textStage;
    this.toolbar = toolbar;
    this.viewEcgWave = viewEcgWave;
    this.viewHistogram = viewHistogram;
    this.viewRhythmogram = viewRhythmogram;
    this.viewScatter = viewScatter;
    this.viewSpectrum = viewSpectrum;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, so callers get the root as a
   * FrameLayout without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEcgHrvBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from one and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEcgHrvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params from it, while attaching
    // waits for the addView below; attachToParent true therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_ecg_hrv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs 31 lookups, from buttonSendApi to viewSpectrum. For example, if only textDebug is absent,
   * the first 19 lookups succeed and the 20th breaks out with id equal to R.id.textDebug. The
   * message then ends with that id's resource name in package:type/entry form.
   */
  @NonNull
  public static ActivityEcgHrvBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // Any break lands after the block, skipping the constructor call, so an instance is never
    // built with a null field.
    missingId: {
      // Lookups search the children of rootView, not rootView itself, so the root's own id never
      // satisfies one of them.
      id = R.id.buttonSendApi;
      MaterialButton buttonSendApi = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendApi == null) {
        break missingId;
      }

      id = R.id.buttonSharePostman;
      MaterialButton buttonSharePostman = ViewBindings.findChildViewById(rootView, id);
      if (buttonSharePostman == null) {
        break missingId;
      }

      id = R.id.buttonShareSession;
      MaterialButton buttonShareSession = ViewBindings.findChildViewById(rootView, id);
      if (buttonShareSession == null) {
        break missingId;
      }

      id = R.id.buttonStartStop;
      FrameLayout buttonStartStop = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartStop == null) {
        break missingId;
      }

      id = R.id.chartContainer;
      FrameLayout chartContainer = ViewBindings.findChildViewById(rootView, id);
      if (chartContainer == null) {
        break missingId;
      }

      id = R.id.chartTabs;
      LinearLayout chartTabs = ViewBindings.findChildViewById(rootView, id);
      if (chartTabs == null) {
        break missingId;
      }

      id = R.id.editAge;
      TextInputEditText editAge = ViewBindings.findChildViewById(rootView, id);
      if (editAge == null) {
        break missingId;
      }

      id = R.id.editDurationMinutes;
      TextInputEditText editDurationMinutes = ViewBindings.findChildViewById(rootView, id);
      if (editDurationMinutes == null) {
        break missingId;
      }

      id = R.id.imageStartStop;
      ImageView imageStartStop = ViewBindings.findChildViewById(rootView, id);
      if (imageStartStop == null) {
        break missingId;
      }

      id = R.id.layoutDurationMinutes;
      TextInputLayout layoutDurationMinutes = ViewBindings.findChildViewById(rootView, id);
      if (layoutDurationMinutes == null) {
        break missingId;
      }

      id = R.id.progressMeasurement;
      LinearProgressIndicator progressMeasurement = ViewBindings.findChildViewById(rootView, id);
      if (progressMeasurement == null) {
        break missingId;
      }

      id = R.id.pulseBanner;
      LinearLayout pulseBanner = ViewBindings.findChildViewById(rootView, id);
      if (pulseBanner == null) {
        break missingId;
      }

      // Tabs are looked up in the same fixed id order as the rest; the order only decides which id
      // is reported when several are missing.
      id = R.id.tabEcg;
      FrameLayout tabEcg = ViewBindings.findChildViewById(rootView, id);
      if (tabEcg == null) {
        break missingId;
      }

      id = R.id.tabHistogram;
      FrameLayout tabHistogram = ViewBindings.findChildViewById(rootView, id);
      if (tabHistogram == null) {
        break missingId;
      }

      id = R.id.tabRhythmogram;
      FrameLayout tabRhythmogram = ViewBindings.findChildViewById(rootView, id);
      if (tabRhythmogram == null) {
        break missingId;
      }

      id = R.id.tabScatter;
      FrameLayout tabScatter = ViewBindings.findChildViewById(rootView, id);
      if (tabScatter == null) {
        break missingId;
      }

      id = R.id.tabSpectrum;
      FrameLayout tabSpectrum = ViewBindings.findChildViewById(rootView, id);
      if (tabSpectrum == null) {
        break missingId;
      }

      id = R.id.textChartTitle;
      TextView textChartTitle = ViewBindings.findChildViewById(rootView, id);
      if (textChartTitle == null) {
        break missingId;
      }

      id = R.id.textConnection;
      TextView textConnection = ViewBindings.findChildViewById(rootView, id);
      if (textConnection == null) {
        break missingId;
      }

      id = R.id.textDebug;
      TextView textDebug = ViewBindings.findChildViewById(rootView, id);
      if (textDebug == null) {
        break missingId;
      }

      id = R.id.textDetails;
      TextView textDetails = ViewBindings.findChildViewById(rootView, id);
      if (textDetails == null) {
        break missingId;
      }

      id = R.id.textPulseValue;
      TextView textPulseValue = ViewBindings.findChildViewById(rootView, id);
      if (textPulseValue == null) {
        break missingId;
      }

      id = R.id.textResults;
      TextView textResults = ViewBindings.findChildViewById(rootView, id);
      if (textResults == null) {
        break missingId;
      }

      id = R.id.textSessionTime;
      TextView textSessionTime = ViewBindings.findChildViewById(rootView, id);
      if (textSessionTime == null) {
        break missingId;
      }

      id = R.id.textStage;
      TextView textStage = ViewBindings.findChildViewById(rootView, id);
      if (textStage == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.viewEcgWave;
      EcgWaveformView viewEcgWave = ViewBindings.findChildViewById(rootView, id);
      if (viewEcgWave == null) {
        break missingId;
      }

      id = R.id.viewHistogram;
      EcgBarChartView viewHistogram = ViewBindings.findChildViewById(rootView, id);
      if (viewHistogram == null) {
        break missingId;
      }

      id = R.id.viewRhythmogram;
      EcgLineChartView viewRhythmogram = ViewBindings.findChildViewById(rootView, id);
      if (viewRhythmogram == null) {
        break missingId;
      }

      id = R.id.viewScatter;
      EcgScatterChartView viewScatter = ViewBindings.findChildViewById(rootView, id);
      if (viewScatter == null) {
        break missingId;
      }

      // viewSpectrum is the last lookup; reaching the return below means all 31 were found.
      id = R.id.viewSpectrum;
      EcgLineChartView viewSpectrum = ViewBindings.findChildViewById(rootView, id);
      if (viewSpectrum == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, which throws ClassCastException if the inflated root is
      // another type; getRoot returns this same object.
      return new ActivityEcgHrvBinding((FrameLayout) rootView, buttonSendApi, buttonSharePostman,
          buttonShareSession, buttonStartStop, chartContainer, chartTabs, editAge,
          editDurationMinutes, imageStartStop, layoutDurationMinutes, progressMeasurement,
          pulseBanner, tabEcg, tabHistogram, tabRhythmogram, tabScatter, tabSpectrum,
          textChartTitle, textConnection, textDebug, textDetails, textPulseValue, textResults,
          textSessionTime, textStage, toolbar, viewEcgWave, viewHistogram, viewRhythmogram,
          viewScatter, viewSpectrum);
    }
    // id still holds the failed lookup here, because the block is only left this way through a
    // break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
