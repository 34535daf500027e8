/*
 * Decodes a measurement-result event into a type byte and a status byte, and exposes boolean
 * checks for the heart-rate type and for each status.
 */
package ru.zendafen.healthring.device

/**
 * Итог замера с кольца: dataType 1038, datas[0] — тип замера, datas[1] — статус.
 */
data class MeasurementResultEvent(
    val measureType: Int,
    val status: Int
) {
    val isHeartRate: Boolean get() = measureType == MEASURE_TYPE_HEART
    val isSuccess: Boolean get() = status == STATUS_SUCCESS
    val isFailed: Boolean get() = status == STATUS_FAIL
    val isCancelled: Boolean get() = status == STATUS_CANCEL

    companion object {
        const val MEASURE_TYPE_HEART = 0

        const val STATUS_CANCEL = 0
        const val STATUS_SUCCESS = 1
        const val STATUS_FAIL = 2

        fun parse(dataMap: Map<String, Any?>?): MeasurementResultEvent? {
            // A missing, non-numeric or non-1038 dataType, or datas that is not a ByteArray of at
            // least two bytes, yields null.
            val type = (dataMap?.get("dataType") as? Number)?.toInt() ?: return null
            if (type != 1038) return null
            val bytes = dataMap["datas"] as? ByteArray ?: return null
            if (bytes.size < 2) return null
            // Masking with 0xFF reads each byte unsigned, so byte -1 gives 255.
            return MeasurementResultEvent(
                measureType = bytes[0].toInt() and 0xFF,
                status = bytes[1].toInt() and 0xFF
            )
        }
    }
}
