package ru.zendafen.cfu.healthring

/** Результат обращения к API: код ответа, тело и разобранный ответ. */
data class EcgApiResult(
    val code: Int,
    val body: String,
    val parsed: EcgCalculationResponse?,
)
