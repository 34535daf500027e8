/*
 * Binds one row per label, each with a command button and its result text, reading both lists by
 * position. Taps report the row position back through onRunCommand. The caller owns both lists and
 * may change resultLines and then notify; the row count comes from buttonLabels, so resultLines
 * must be at least as long.
 */
package ru.zendafen.cfu.healthring

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.zendafen.cfu.healthring.databinding.ItemSdkCommandBinding

class SdkCommandsAdapter(
    private val buttonLabels: List<String>,
    private val resultLines: List<String>,
    private val onRunCommand: (Int) -> Unit,
) : RecyclerView.Adapter<SdkCommandsAdapter.VH>() {

    inner class VH(private val binding: ItemSdkCommandBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            // Set once per holder; the position is read at click time because a holder is reused
            // for different rows.
            binding.buttonCommand.setOnClickListener {
                val pos = bindingAdapterPosition
                // NO_POSITION means the holder is not bound to a current row, so the tap is
                // ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    onRunCommand(pos)
                }
            }
        }

        fun bind(label: String, result: String) {
            binding.buttonCommand.text = label
            binding.textResult.text = result.ifEmpty { "—" }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemSdkCommandBinding.inflate(inflater, parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(buttonLabels[position], resultLines[position])
    }

    override fun getItemCount(): Int = buttonLabels.size
}
