/*
 * Pulls heart-rate readings out of loosely typed SDK maps. extractBpm checks a fixed key order and
 * returns the first value that parses and falls in range. extractSamplesFromRealEvent walks nested
 * maps and lists depth-first and turns each map with a valid bpm into a timestamped sample.
 * Repeats that share a two-second bucket and the same bpm are dropped. extractBpmFromRealEvent
 * returns only the first sample's bpm.
 */
package ru.zendafen.healthring.device

import ru.zendafen.healthring.logging.RingDataLogger

/**
 * Извлекает ЧСС из полезной нагрузки SDK.
 *
 * Логирование сырого payload — только при включённом traffic log ([RingDataLogger.isTrafficLogEnabled]).
 */
object HeartRateParser {

    /**
     * Values outside 30..250 inclusive are skipped, so the search moves on to the next key.
     */
    private val BPM_RANGE = 30..250

    /**
     * List order is priority: with heartValue=0 and heartRate=72, 0 fails the range check and 72
     * is returned.
     */
    private val BPM_KEYS = listOf(
        "heartValue",
        "heartRate",
        "HeartNum",
        "heart",
        "bpm",
        "hr"
    )

    /**
     * Only Number values count as times, and the first numeric key in this order wins.
     */
    private val TIME_KEYS = listOf(
        "heartStartTime",
        "startTime",
        "sportStartTime",
        "time"
    )

    fun extractBpm(map: Map<*, *>?): Int? {
        if (map == null) return null
        for (k in BPM_KEYS) {
            val v = map[k] ?: continue
            val n = parseInt(v) ?: continue
            if (n in BPM_RANGE) return n
        }
        return null
    }

    fun extractBpmFromRealEvent(dataType: Int, map: Map<String, Any?>?): Int? {
        if (map == null) return null
        return extractSamplesFromRealEvent(dataType, map).firstOrNull()?.bpm
    }

    /**
     * Все замеры ЧСС из real-event, включая вложенные карты и списки.
     */
    fun extractSamplesFromRealEvent(
        dataType: Int,
        map: Map<String, Any?>?,
        defaultSource: String = realSourceLabel(dataType)
    ): List<HeartRateSample> {
        if (map == null) return emptyList()
        logRawPayload(dataType, map)

        val out = mutableListOf<HeartRateSample>()
        // One set is shared across the whole recursion, so a duplicate is caught at any nesting
        // depth.
        val seen = LinkedHashSet<Pair<Long, Int>>()
        collectSamples(map, defaultSource, out, seen)
        return out
    }

    private fun collectSamples(
        node: Any?,
        source: String,
        out: MutableList<HeartRateSample>,
        seen: MutableSet<Pair<Long, Int>>
    ) {
        when (node) {
            is Map<*, *> -> {
                val m = node as Map<Any?, Any?>
                // A map yields a sample only if one of its keys gives a valid bpm; with no numeric
                // time key the current clock is used.
                extractBpm(m)?.let { bpm ->
                    val timeMs = extractTimeMs(m) ?: System.currentTimeMillis()
                    addSample(out, seen, HeartRateSample(timeMs, bpm, source))
                }
                // Children are scanned even when the map itself gave a sample, so a nested copy of
                // the same reading must be caught by the seen set.
                m.values.forEach { collectSamples(it, source, out, seen) }
            }
            is List<*> -> node.forEach { collectSamples(it, source, out, seen) }
        }
    }

    private fun addSample(
        out: MutableList<HeartRateSample>,
        seen: MutableSet<Pair<Long, Int>>,
        sample: HeartRateSample
    ) {
        // Times of 10_500 and 11_900 ms both fall in bucket 5, so the same bpm within that span is
        // kept once.
        val key = (sample.timeMs / 2000) to sample.bpm
        if (!seen.add(key)) return
        out.add(sample)
    }

    private fun extractTimeMs(map: Map<Any?, Any?>): Long? {
        for (k in TIME_KEYS) {
            val raw = map[k]
            if (raw is Number) return epochSecondsToMs(raw.toLong())
        }
        return null
    }

    /**
     * Values above 1e12 pass through as milliseconds, and zero or negative values become now.
     * Anything else is shifted by the constant, so 100 becomes (946_684_800 + 100) * 1000.
     */
    private fun epochSecondsToMs(raw: Long): Long =
        when {
            raw <= 0L -> System.currentTimeMillis()
            raw > 1_000_000_000_000L -> raw
            else -> (946_684_800L + raw) * 1000L
        }

    /**
     * Numbers are truncated by toInt, while a string like "72.5" gives null.
     */
    private fun parseInt(v: Any): Int? =
        when (v) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }

    private fun logRawPayload(dataType: Int, map: Map<String, Any?>) {
        // Only the data type, key names and size are logged, never the values.
        if (!RingDataLogger.isTrafficLogEnabled()) return
        RingDataLogger.logTraffic(
            kind = "EVT",
            operation = "HEART_REAL_RAW",
            payload = mapOf(
                "dataType" to dataType,
                "keys" to map.keys.joinToString(","),
                "size" to map.size
            )
        )
    }

    /**
     * Unlisted types get a hex label, so 1540 gives Real_0x604.
     */
    private fun realSourceLabel(dataType: Int): String = when (dataType) {
        SdkDataTypes.realUploadHeart -> "Real_UploadHeart"
        1539 -> "Real_UploadBlood"
        1549 -> "Real_UploadOGA"
        else -> "Real_0x${dataType.toString(16)}"
    }
}
