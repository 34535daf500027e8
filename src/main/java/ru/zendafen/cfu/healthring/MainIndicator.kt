/*
 * Carries numeric indicators parsed by Gson from snake_case JSON keys into nullable fields.
 */
package ru.zendafen.cfu.healthring

import com.google.gson.annotations.SerializedName

/**
 * Absent keys leave fields null; reliability has no annotation, so its JSON key is the field name,
 * and only biologicalAge is an integer.
 */
data class MainIndicator(
    @SerializedName(value = "adaptation_possibilities")
    val adaptationPossibilities: Double? = null,
    @SerializedName(value = "vegetative_regulation")
    val vegetativeRegulation: Double? = null,
    @SerializedName(value =  "neurohumoral_regulation")
    val neurohumoralRegulation: Double? = null,
    @SerializedName(value =  "psychoemotional_condition")
    val psychoemotionalCondition: Double? = null,
    @SerializedName(value =  "functional_condition")
    val functionalCondition: Double? = null,
    @SerializedName(value =  "functional_condition_norm")
    val functionalConditionNorm: Double? = null,
    val reliability: Double? = null,
    @SerializedName(value =  "biological_age")
    val biologicalAge: Int? = null
)
