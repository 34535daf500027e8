/*
 * Holds a set of numeric indicators read from JSON with Gson. Every value is a nullable Double
 * that defaults to null, so a key missing from the JSON leaves its property null.
 */
package ru.zendafen.cfu.healthring

import com.google.gson.annotations.SerializedName

data class AdditionalIndicators(
    val AMo: Double? = null,
    val Mo: Double? = null,
    val CV: Double? = null,
    val HF: Double? = null,
    @SerializedName("HF_perc")
    val hfPerc: Double? = null,
    @SerializedName("HF_nu")
    val hfNu: Double? = null,
    @SerializedName("HRV_index")
    val hrvIndex: Double? = null,
    val TI: Double? = null,
    val VBI: Double? = null,
    val LF: Double? = null,
    val LFHF: Double? = null,
    @SerializedName("LF_perc")
    val lfPerc: Double? = null,
    @SerializedName("LF_nu")
    val lfNu: Double? = null,
    val NN50: Double? = null,
    val pNN50: Double? = null,
    val RPAP: Double? = null,
    val RMSSD: Double? = null,
    val SDNN: Double? = null,
    val TP: Double? = null,
    val VLF: Double? = null,
    @SerializedName("VLF_perc")
    val vlfPerc: Double? = null,
    val VFR: Double? = null,
    val VR: Double? = null
)
