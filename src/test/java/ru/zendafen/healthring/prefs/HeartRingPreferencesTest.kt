/*
 * Checks the heart poll interval preference: a 30 s default, stored seconds clamped to 15..300,
 * and the ms getter following the stored value.
 */
package ru.zendafen.healthring.prefs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendafen.cfu.healthring.Rig

@RunWith(RobolectricTestRunner::class)
class HeartRingPreferencesTest {
    @Test
    fun pollIntervalIsClampedTo15Through300() {
        val prefs = HeartRingPreferences(Rig.app)
        assertEquals(30_000L, prefs.getHeartPollIntervalMs())
        // The setter returns the clamped value, and a fresh instance reads the same value back, so
        // it is persisted, not only held in memory.
        for ((asked, stored) in listOf(5 to 15, 15 to 15, 60 to 60, 300 to 300, 1000 to 300)) {
            assertEquals(stored, prefs.setHeartPollIntervalSec(asked))
            assertEquals(stored, HeartRingPreferences(Rig.app).getHeartPollIntervalSec())
        }
        assertEquals(300_000L, prefs.getHeartPollIntervalMs())
    }
}
