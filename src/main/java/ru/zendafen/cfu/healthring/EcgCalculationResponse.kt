package ru.zendafen.cfu.healthring

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Структурированный ответ расчёта ЭКГ.
 *
 * Все блоки необязательны.
 */
data class EcgCalculationResponse(
    @SerializedName("main_indicator") val mainIndicator: MainIndicator? = null,
    @SerializedName("additional_indicators") val additionalIndicators: AdditionalIndicators? = null,
    val rhythmogram: Rhythmogram? = null,
    @SerializedName("nervous_wave_spectrum_system") val nervousWaveSpectrumSystem: NervousWaveSpectrumSystem? = null,
    @SerializedName("autocorrelation_portrait") val autocorrelationPortrait: AutocorrelationPortrait? = null,
    @SerializedName("raw_statistics") val rawStatistics: JsonObject? = null,
    /** Сырой блок `splines`. */
    val splines: JsonObject? = null,
)
