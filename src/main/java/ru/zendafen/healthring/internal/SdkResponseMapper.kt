/*
 * Packs an SDK callback's code, progress ratio and optional HashMap into RingDataResponse with
 * string keys. A null map gives null data.
 */
package ru.zendafen.healthring.internal

import java.util.HashMap
import ru.zendafen.healthring.model.RingDataResponse

object SdkResponseMapper {

    fun fromSdk(code: Int, ratio: Float, hashMap: HashMap<*, *>?): RingDataResponse {
        val data = hashMap?.entries?.associate { it.key.toString() to it.value }
        return RingDataResponse(code, ratio, data)
    }
}
