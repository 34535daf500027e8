/*
 * Draws a ring-status card. bind inflates the card layout into a container, caches its child views
 * and connects five buttons to whichever action listener is current at click time. render sets the
 * title's colour from the model's accent and colours the status dot to match. It also shows or
 * hides the progress spinner and decides whether the scan section or the detail text is visible.
 * renderDeviceList only remembers the latest device list and switches between the empty-list text
 * and the recycler. Until bind has run, every view reference is null and each null-safe write in
 * render does nothing.
 */
package ru.zendafen.healthring.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.zendafen.healthring.R
import ru.zendafen.healthring.model.RingConnectionState
import ru.zendafen.healthring.model.ScannedDevice

/**
 * Стандартная реализация статуса кольца в стиле Material Design.
 *
 * Управляет видимостью блоков: индикатор прогресса по модели, блок действий подключения
 * скрыт, список сканирования виден, когда действия подключения не показаны и кольцо
 * не подключается.
 *
 * @param context контекст для загрузки разметки и ресурсов
 */
open class MaterialRingStatusRenderer(
    protected val context: Context,
) : RingStatusRenderer {

    private var root: View? = null
    private var indicator: View? = null
    private var progress: ProgressBar? = null
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var detailView: TextView? = null
    private var layoutConnectedActions: View? = null
    private var textConnectionHint: TextView? = null
    private var layoutScanSection: View? = null
    private var textScanEmpty: TextView? = null
    private var recyclerDevices: RecyclerView? = null
    /**
     * The handlers read this when clicked rather than capturing it in bind, so a listener set
     * before or after bind, or cleared with null, applies from the next click on.
     */
    private var actionListener: RingStatusActionListener? = null
    /**
     * Holds the last list passed to renderDeviceList; only whether it is empty is used here, to
     * choose between the empty-list text and the recycler.
     */
    private var lastDevices: List<ScannedDevice> = emptyList()

    override fun bind(container: ViewGroup) {
        val view = LayoutInflater.from(context).inflate(
            R.layout.view_ring_status_card,
            container,
            true,
        )
        // With attachToRoot set to true the inflater returns the passed container itself, so this
        // holds the container rather than the card, and the lookups below search the whole
        // container.
        root = view
        indicator = view.findViewById(R.id.viewStatusIndicator)
        progress = view.findViewById(R.id.progressConnecting)
        titleView = view.findViewById(R.id.textStatusTitle)
        subtitleView = view.findViewById(R.id.textStatusSubtitle)
        detailView = view.findViewById(R.id.textStatusDetail)
        layoutConnectedActions = view.findViewById(R.id.layoutConnectedActions)
        textConnectionHint = view.findViewById(R.id.textConnectionHint)
        layoutScanSection = view.findViewById(R.id.layoutScanSection)
        textScanEmpty = view.findViewById(R.id.textScanEmpty)
        recyclerDevices = view.findViewById(R.id.recyclerDevices)

        view.findViewById<View>(R.id.buttonReconnect).setOnClickListener {
            actionListener?.onReconnectClicked()
        }
        view.findViewById<View>(R.id.buttonDisconnect).setOnClickListener {
            actionListener?.onDisconnectClicked()
        }
        view.findViewById<View>(R.id.buttonChangeDevice).setOnClickListener {
            actionListener?.onChangeDeviceClicked()
        }
        view.findViewById<View>(R.id.buttonScanStart).setOnClickListener {
            actionListener?.onScanStartClicked()
        }
        view.findViewById<View>(R.id.buttonScanStop).setOnClickListener {
            actionListener?.onScanStopClicked()
        }
    }

    override fun render(model: RingStatusUiModel) {
        titleView?.text = model.title
        subtitleView?.text = model.subtitle
        detailView?.text = model.detailText

        // Готовое кольцо всегда окрашивается акцентом READY, независимо от акцента модели.
        val effectiveAccent =
            if (model.isReady) RingStatusAccent.READY else model.accent
        val color = ContextCompat.getColor(context, accentColor(effectiveAccent))

        titleView?.setTextColor(color)
        titleView?.setTypeface(null, Typeface.BOLD)

        progress?.visibility = if (model.showProgressIndicator) View.VISIBLE else View.GONE

        // Masking drops the alpha byte so the log shows exactly six hex digits, e.g. 0xFF4CAF50
        // becomes #4CAF50.
        val colorHex = String.format("#%06X", color and 0xFFFFFF)
        RingStatusDebugLog.logRender(
            model = model,
            accentUsed = effectiveAccent,
            colorHex = colorHex,
        )

        // A GradientDrawable background is recoloured in place so its shape is kept; any other
        // background is replaced by a flat colour fill.
        val dot = indicator?.background
        if (dot is GradientDrawable) {
            dot.setColor(color)
        } else {
            indicator?.setBackgroundColor(color)
        }

        // --- Видимость блоков ---
        val showScan = shouldShowScan(model)

        layoutScanSection?.visibility = if (showScan) View.VISIBLE else View.GONE
        // Connected actions stay hidden for every model, even when showConnectionActions is true;
        // that flag only suppresses the scan section.
        layoutConnectedActions?.visibility = View.GONE
        // Detail text and scan section are never visible together.
        detailView?.visibility = if (showScan) View.GONE else View.VISIBLE

        // Must come after the visibility update above, because it returns early unless the scan
        // section is visible.
        updateScanEmptyState()
    }

    override fun renderDeviceList(devices: List<ScannedDevice>) {
        lastDevices = devices
        updateScanEmptyState()
    }

    override fun deviceListView(): RecyclerView? = recyclerDevices

    override fun setActionListener(listener: RingStatusActionListener?) {
        actionListener = listener
    }

    /**
     * Resets the listener and device list so a later bind starts with no clicks routed and an
     * empty list; after this, deviceListView returns null.
     */
    override fun unbind() {
        actionListener = null
        lastDevices = emptyList()
        root = null
        recyclerDevices = null
    }

    /**
     * Example: showConnectionActions false with state CONNECTING gives false;
     * showConnectionActions false with any other state gives true; showConnectionActions true
     * gives false for every state. RingStatusDebugLog recomputes the same rule for its showScan
     * field.
     */
    private fun shouldShowScan(model: RingStatusUiModel): Boolean {
        if (model.showConnectionActions) return false
        if (model.state == RingConnectionState.CONNECTING) return false
        return true
    }

    private fun updateScanEmptyState() {
        // While the section is hidden, the empty text and recycler keep their last visibility; the
        // next call made while it is visible corrects them.
        if (layoutScanSection?.visibility != View.VISIBLE) return
        val hasDevices = lastDevices.isNotEmpty()
        textScanEmpty?.visibility = if (hasDevices) View.GONE else View.VISIBLE
        recyclerDevices?.visibility = if (hasDevices) View.VISIBLE else View.GONE
    }

    /**
     * Returns a colour resource id, not a colour value; render resolves it with
     * ContextCompat.getColor. Subclasses can override it to map accents to other colours.
     */
    protected open fun accentColor(accent: RingStatusAccent): Int {
        return when (accent) {
            RingStatusAccent.READY -> R.color.healthring_status_ready
            RingStatusAccent.PROGRESS -> R.color.healthring_status_progress
            RingStatusAccent.IDLE -> R.color.healthring_status_idle
            RingStatusAccent.ERROR -> R.color.healthring_status_error
        }
    }
}
