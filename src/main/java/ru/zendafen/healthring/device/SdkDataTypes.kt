/*
 * Integer dataType codes, grouped into real-time streams and health-history types. Each value has
 * to match the code the SDK sends exactly.
 */
package ru.zendafen.healthring.device

/** Коды dataType SDK, которые разбирает фреймворк. */
object SdkDataTypes {
    /** Real-time потоки. */
    const val realUploadHeart = 1537
    const val realUploadEcg = 1541
    const val realUploadEcgRr = 1542
    const val realUploadEcgHrv = 1543
    const val appEcgPpgStatus = 1544

    /** Типы healthHistoryData. */
    const val healthHistorySport = 0x0502
    const val healthHistorySleep = 0x0504
    const val healthHistoryHeart = 0x0506
    const val healthHistoryBlood = 0x0508
    const val healthHistoryAll = 0x0509
    const val healthHistoryComprehensive = 0x052F
}
