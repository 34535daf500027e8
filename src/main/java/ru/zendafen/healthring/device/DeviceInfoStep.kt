/*
 * Pairs a label with an SDK call that needs a BleDataResponse; execute supplies that response, so
 * the raw code, ratio and map reach the callback as a RingDataResponse.
 */
package ru.zendafen.healthring.device

import com.yucheng.ycbtsdk.response.BleDataResponse
import ru.zendafen.healthring.internal.SdkResponseMapper
import ru.zendafen.healthring.model.RingDataCallback

/**
 * Шаг опроса информации с устройства.
 */
public data class DeviceInfoStep(
    val label: String,
    private val executeBle: (BleDataResponse) -> Unit
) {
    public fun execute(callback: RingDataCallback) {
        executeBle(BleDataResponse { code, ratio, hashMap ->
            callback.onResponse(SdkResponseMapper.fromSdk(code, ratio, hashMap))
        })
    }
}
