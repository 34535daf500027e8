/*
 * Carries RR-interval values parsed by Gson from JSON: a count, maximum, minimum, average and a
 * list of indices, each null when its key is absent.
 */
package ru.zendafen.cfu.healthring

import com.google.gson.annotations.SerializedName

/**
 * The indices list is read from the key spelled filtered_rr_interval_indeces.
 */
data class Rhythmogram(
    @SerializedName(value =  "filtered_rr_intervals_number" )
    val filteredRrIntervalsNumber: Int? = null,
    @SerializedName(value =  "rr_max" )
    val rrMax: Double? = null,
    @SerializedName(value =  "rr_min" )
    val rrMin: Double? = null,
    @SerializedName(value =  "rr_avg" )
    val rrAvg: Double? = null,
    @SerializedName(value =  "filtered_rr_interval_indeces" )
    val filteredRrIntervalIndices: List<Int>? = null,
)
