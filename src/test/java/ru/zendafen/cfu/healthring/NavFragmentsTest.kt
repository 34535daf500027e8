/*
 * Tests the navigation in content_main outside the app's own activities. Host inflates the layout
 * and the test takes the NavHostFragment's controller. It clicks the button of each fragment in
 * turn, going from FirstFragment to SecondFragment and back, and checks both the controller's
 * destination and the fragment on screen.
 */
package ru.zendafen.cfu.healthring

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavFragmentsTest {
    /** A plain host for content_main, as an activity of the app would use it. */
    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The layout holds the NavHostFragment that the test finds by id.
            setContentView(R.layout.content_main)
        }
    }

    @Test
    fun eachFragmentButtonMovesToTheOther() {
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment
        val nav = host.navController

        // Fragment transactions commit later on the main looper, so the looper is idled and
        // pending transactions run before the primary fragment is read.
        fun shown(): Any {
            shadowOf(Looper.getMainLooper()).idle()
            host.childFragmentManager.executePendingTransactions()
            return host.childFragmentManager.primaryNavigationFragment!!
        }

        assertEquals(R.id.FirstFragment, nav.currentDestination!!.id)
        val first = shown()
        assertTrue(first is FirstFragment)
        assertTrue(Rig.visibleTexts((first as FirstFragment).requireView()).contains("Далее"))

        first.requireView().findViewById<View>(R.id.button_first).performClick()
        // The controller's destination changes at the click itself, before the fragment on screen
        // is swapped.
        assertEquals(R.id.SecondFragment, nav.currentDestination!!.id)
        val second = shown()
        assertTrue(second is SecondFragment)

        (second as SecondFragment).requireView().findViewById<View>(R.id.button_second).performClick()
        assertEquals(R.id.FirstFragment, nav.currentDestination!!.id)
        assertTrue(shown() is FirstFragment)
    }
}
