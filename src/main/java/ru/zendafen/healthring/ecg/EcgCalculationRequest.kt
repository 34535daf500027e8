/*
 * Carries the inputs for an ECG calculation as a Gson-mapped body; only the RR interval list is
 * renamed, to "rr_intervals", and filtration defaults to true.
 */
package ru.zendafen.healthring.ecg

import com.google.gson.annotations.SerializedName

data class EcgCalculationRequest(
    val spline: SplineRequest = SplineRequest(),
    val age: Int?,
    val filtration: Boolean = true,
    @SerializedName("rr_intervals") val rrIntervals: List<Int>
)
