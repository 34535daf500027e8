/*
 * Wraps a wave_spectrum list of doubles from JSON, left null when absent.
 */
package ru.zendafen.cfu.healthring

import com.google.gson.annotations.SerializedName

data class NervousWaveSpectrumSystem(
    @SerializedName(value = "wave_spectrum")
    val waveSpectrum: List<Double>? = null
)
