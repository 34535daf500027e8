package ru.zendafen.healthring.device

/**
 * In-memory buffer of HR points, keeping only the last [windowMs].
 */
class HeartRateSeries(
    private val windowMs: Long = WINDOW_MS
) {
    /**
     * Stored unordered; points() sorts on read, so out-of-order inserts are fine.
     */
    private val samples = ArrayList<HeartRateSample>()

    fun add(sample: HeartRateSample) {
        samples.add(sample)
        prune(System.currentTimeMillis())
    }

    fun clear() {
        samples.clear()
    }

    fun latest(): HeartRateSample? = points().lastOrNull()

    /** Points inside the sliding window, oldest first. */
    fun points(): List<HeartRateSample> {
        val now = System.currentTimeMillis()
        prune(now)
        return samples.sortedBy { it.timeMs }
    }

    private fun prune(nowMs: Long) {
        // Cutoff follows wall-clock now, not the newest sample: with the default window, a point
        // older than 300000 ms is dropped.
        val cutoff = nowMs - windowMs
        samples.removeAll { it.timeMs < cutoff }
    }

    companion object {
        const val WINDOW_MS = 5 * 60 * 1000L
    }
}
