/*
 * Checks the heart-rate parser's two pure steps: picking one bpm from a loosely typed map, and
 * walking an SDK real-time event into timed samples. The cases pin key priority, the accepted
 * range, string numbers, nested maps and lists, the several time fields and duplicate removal.
 */
package ru.zendafen.healthring.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class HeartRateParserTest {
    @Test
    fun bpmKeyPriorityRangeAndStrings() {
        // heartValue wins over bpm and hr even when it is listed last, and heartRate wins over hr,
        // so the parser fixes the key order, not the map.
        assertEquals(70, HeartRateParser.extractBpm(mapOf("bpm" to 80, "hr" to 90, "heartValue" to 70)))
        assertEquals(81, HeartRateParser.extractBpm(mapOf("hr" to 90, "heartRate" to 81)))
        // Out of range (0, 251) falls through to a later key; a string number counts.
        assertEquals(72, HeartRateParser.extractBpm(mapOf("heartValue" to 0, "heartRate" to 251, "hr" to "72")))
        // 30 and 250 are both accepted, so the range is inclusive at both ends. 29 is rejected and
        // a non-numeric string is skipped, which leaves null.
        assertEquals(30, HeartRateParser.extractBpm(mapOf("heartValue" to 30)))
        assertEquals(250, HeartRateParser.extractBpm(mapOf("heartValue" to 250)))
        assertNull(HeartRateParser.extractBpm(mapOf("heartValue" to 29, "bpm" to "abc")))
        assertNull(HeartRateParser.extractBpm(null))
    }

    @Test
    fun samplesFromNestedMapsAndListsWithTimes() {
        val before = ShadowSystem.currentTimeMillis()
        // Records come from the list under data and from the nested map, in the order met, and
        // each bpm is found by the same key rules.
        val samples = HeartRateParser.extractSamplesFromRealEvent(
            SdkDataTypes.realUploadHeart,
            mapOf(
                "data" to listOf(
                    mapOf("heartValue" to 70, "heartStartTime" to 100),
                    mapOf("heartValue" to 75, "startTime" to 1_700_000_000_123L),
                ),
                "inner" to mapOf("hr" to 80),
            ),
        )
        val after = ShadowSystem.currentTimeMillis()
        assertEquals(listOf(70, 75, 80), samples.map { it.bpm })
        // A small heartStartTime is read as device seconds: a fixed offset is added and the sum is
        // multiplied by 1000, so 100 gives (946684800 + 100) * 1000. A large startTime is kept as
        // ms unchanged.
        assertEquals((946_684_800L + 100) * 1000L, samples[0].timeMs)
        assertEquals(1_700_000_000_123L, samples[1].timeMs)
        // With no time field, the sample is stamped with the current time, bounded by the readings
        // taken before and after.
        assertTrue(samples[2].timeMs in before..after)
        assertEquals("Real_UploadHeart", samples[0].source)
    }

    @Test
    fun sameBpmInOneTwoSecondBucketIsKeptOnce() {
        // Because base divides by 2000, +100 and +1900 fall in one two-second bucket and +2100 in
        // the next.
        val base = 1_700_000_000_000L // a multiple of 2000
        val samples = HeartRateParser.extractSamplesFromRealEvent(
            SdkDataTypes.realUploadHeart,
            mapOf(
                "data" to listOf(
                    mapOf("heartValue" to 70, "time" to base + 100),
                    mapOf("heartValue" to 70, "time" to base + 1_900),
                    mapOf("heartValue" to 71, "time" to base + 1_900),
                    mapOf("heartValue" to 70, "time" to base + 2_100),
                ),
            ),
        )
        // The second 70 at +1900 shares its bpm and bucket with +100 and is dropped, and the first
        // time is kept. The 71 in that bucket and the 70 at +2100 both stay.
        assertEquals(listOf(70 to base + 100, 71 to base + 1_900, 70 to base + 2_100), samples.map { it.bpm to it.timeMs })
    }
}
