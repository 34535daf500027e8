/*
 * Holds colors and reference_points lists mapped by Gson; each stays null when absent.
 */
package ru.zendafen.cfu.healthring

import com.google.gson.annotations.SerializedName

data class AutocorrelationPortrait(
    val colors: List<Int>? = null,
    @SerializedName("reference_points")
    val referencePoints: List<Double>? = null
)
