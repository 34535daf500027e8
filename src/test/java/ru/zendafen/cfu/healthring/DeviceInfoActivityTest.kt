/*
 * Drives the device-info screen under Robolectric, with a ring connected or not, and checks its
 * text. The text is a state header followed by one "── name ──" section per ring command, in the
 * fixed order of steps. With a ring, each command answers after 50 ms of simulated time, so the
 * tests advance the clock in 50 ms ticks and compare the section names after each tick. The
 * refresh menu item must keep the header and replay the same sequence. Without a ring, only the
 * header and a not-connected notice appear, and the progress view is hidden.
 */
package ru.zendafen.cfu.healthring

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceInfoActivityTest {
    /**
     * Expected order of the sections. assertStepsArriveInTurn compares growing prefixes of this
     * list, so adding or reordering a command on the screen means editing it here.
     */
    private val steps = listOf(
        "getDeviceInfo", "getDeviceName", "getDeviceUserConfig", "getChipScheme", "getThemeInfo",
        "getDeviceScreenInfo", "getScreenParameters", "getScreenInfo", "getRealTemp", "getRealBloodOxygen", "getNowStep",
    )

    private fun DeviceInfoActivity.text() = findViewById<TextView>(R.id.textInfo).text.toString()

    private fun DeviceInfoActivity.busy() = findViewById<View>(R.id.progress).visibility == View.VISIBLE

    /**
     * Pulls the command name out of each section heading, in text order. A heading whose name has
     * characters outside \w would not be matched and would go uncounted.
     */
    private fun DeviceInfoActivity.stepsShown() = Regex("── (\\w+) ──").findAll(text()).map { it.groupValues[1] }.toList()

    /** Each ring command answers after 50 ms, so one more step shows every 50 ms. */
    private fun DeviceInfoActivity.assertStepsArriveInTurn() {
        assertEquals(emptyList<String>(), stepsShown())
        for (n in 1..steps.size) {
            assertTrue(busy())
            Rig.run(50)
            assertEquals(steps.take(n), stepsShown())
        }
        // After the eleventh step (550 ms), one more 50 ms tick is needed before the progress view
        // hides.
        Rig.run(50)
        assertFalse(busy())
    }

    @Test
    fun showsStateHeaderThenEachStepAnswerInTurnAndAgainOnRefresh() {
        Rig.connectRing()
        val activity = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
        val header = activity.text()
        assertTrue(header, header.startsWith("══ Состояние приложения / SDK ══\nBLE state: 10 ("))
        assertTrue(header, header.contains("bind MAC: C0:FF:EE:12:34:56\nbind name: HealthRing R1\nbind version: 1.0.7"))
        activity.assertStepsArriveInTurn()
        val text = activity.text()
        assertTrue(text, text.contains("── getDeviceInfo ──\ncode=0 ratio=0.0\n{\n  \"battery\": 86"))
        assertTrue(text, text.contains("\"name\": \"HealthRing R1\"") && text.contains("\"steps\": 4321"))

        // Runs well past the last step before refresh is pressed, so every section from the first
        // pass has already been written.
        Rig.run(500)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.performIdentifierAction(R.id.action_refresh_device_info, 0))
        // Refresh rewrites the text to the header alone, and assertStepsArriveInTurn then expects
        // it to hold no sections.
        assertTrue(activity.text().startsWith(header))
        activity.assertStepsArriveInTurn()
    }

    @Test
    fun notConnectedShowsTheHeaderAndANotice() {
        val activity = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
        Rig.run(500)
        val text = activity.text()
        // BLE state is 3 here against 10 in the connected test; the header is shown either way.
        assertTrue(text, text.startsWith("══ Состояние приложения / SDK ══\nBLE state: 3 ("))
        assertTrue(text, text.trimEnd().endsWith(activity.getString(R.string.device_info_not_connected)))
        assertEquals(emptyList<String>(), activity.stepsShown())
        assertFalse(activity.busy())
    }
}
