package ru.zendafen.healthring.device

import com.yucheng.ycbtsdk.YCBTClient

/**
 * Builds a new list on each call, and entries keep the order listed. Each name matches the
 * YCBTClient method it wraps, and the lambda passes its argument straight to that method.
 */
internal fun buildDeviceInfoSteps(): List<DeviceInfoStep> = listOf(
    DeviceInfoStep(name = "getDeviceInfo", command = { YCBTClient.getDeviceInfo(it) }),
    DeviceInfoStep(name = "getDeviceName", command = { YCBTClient.getDeviceName(it) }),
    DeviceInfoStep(name = "getDeviceUserConfig", command = { YCBTClient.getDeviceUserConfig(it) }),
    DeviceInfoStep(name = "getChipScheme", command = { YCBTClient.getChipScheme(it) }),
    DeviceInfoStep(name = "getThemeInfo", command = { YCBTClient.getThemeInfo(it) }),
    DeviceInfoStep(name = "getDeviceScreenInfo", command = { YCBTClient.getDeviceScreenInfo(it) }),
    DeviceInfoStep(name = "getScreenParameters", command = { YCBTClient.getScreenParameters(it) }),
    DeviceInfoStep(name = "getScreenInfo", command = { YCBTClient.getScreenInfo(it) }),
    DeviceInfoStep(name = "getRealTemp", command = { YCBTClient.getRealTemp(it) }),
    DeviceInfoStep(name = "getRealBloodOxygen", command = { YCBTClient.getRealBloodOxygen(it) }),
    DeviceInfoStep(name = "getNowStep", command = { YCBTClient.getNowStep(it) })
)
