package ru.zendafen.healthring.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.zendafen.healthring.model.ScannedDevice

/**
 * Контракт отрисовки UI подключения. Можно подставить свой дизайн через [RingStatusPanelView.createStatusRenderer].
 */
interface RingStatusRenderer {
    /**
     * Called before render and deviceListView; the panel uses the container as the renderer's
     * parent.
     */
    fun bind(container: ViewGroup)

    fun render(model: RingStatusUiModel)

    fun setActionListener(listener: RingStatusActionListener?)

    fun unbind()

    /** Список найденных скан-устройств (если рендерер его поддерживает). */
    fun renderDeviceList(devices: List<ScannedDevice>) {}

    /**
     * Null means the panel attaches no device adapter.
     */
    fun deviceListView(): RecyclerView? = null
}
