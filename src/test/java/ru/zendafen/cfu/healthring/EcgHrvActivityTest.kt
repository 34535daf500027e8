/*
 * Exercises the ECG/HRV screen end to end on simulated time. open wires up a granted, powered,
 * connected ring and a created foreground service, sets up a fresh activity, and fills in the
 * duration and age fields. A session goes from the contact bottom sheet through calibration and
 * measuring to finished or stopped, and the tests read the files that the service's ECG logger
 * writes into its session folder. Sending goes to a local partner API server on a free port, named
 * through shared preferences; its answer is polled in real time because it arrives on another
 * thread. Sharing is checked through the chooser intents the app starts.
 */
package ru.zendafen.cfu.healthring

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonStreamParser
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import partnerapi.EcgPartnerApiServer
import ru.zendafen.healthring.service.HealthRingForegroundService

/** The ECG/HRV screen over the service and the simulated ring: sessions, the partner API, sharing. */
@RunWith(RobolectricTestRunner::class)
class EcgHrvActivityTest {
    /**
     * Assigned by open() or directly in a test; each test must set the ones it uses before calling
     * the helpers below.
     */
    private lateinit var screen: ActivityController<EcgHrvActivity>
    private lateinit var activity: EcgHrvActivity
    private lateinit var service: HealthRingForegroundService

    /**
     * The defaults give a half-minute session at age 42. The fields are filled after setup, and
     * the duration test shows they are read again at each start press.
     */
    private fun open(duration: String = "0.5", age: String = "42") {
        Rig.grantBle()
        Rig.bluetooth(true)
        // Here the service is created before the ring connects and before the screen, unlike in
        // the test that binds late.
        service = Rig.createService()
        Rig.connectRing()
        screen = Robolectric.buildActivity(EcgHrvActivity::class.java).setup()
        activity = screen.get()
        activity.findViewById<EditText>(R.id.editDurationMinutes).setText(duration)
        activity.findViewById<EditText>(R.id.editAge).setText(age)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick()

    private fun sessionFile(name: String): File {
        // awaitIdle lets the logger finish pending writes before the file is read. Both calls
        // assume a session has been started, or the !! throws.
        service.currentEcgLogger()!!.awaitIdle()
        return File(service.currentEcgLogger()!!.dir(), name)
    }

    private fun json(file: File): JsonObject = JsonParser.parseString(file.readText()).asJsonObject

    private fun rr(obj: JsonObject) = obj.getAsJsonArray("rr_intervals").map { it.asInt }

    /** Runs the clock until [done]; gives the fake time it took. */
    private fun runUntil(done: () -> Boolean): Long {
        val start = SystemClock.uptimeMillis()
        while (!done()) {
            Rig.run(50)
            // Fails after two simulated minutes, so a stage that never arrives ends the test
            // instead of looping forever.
            assertTrue(SystemClock.uptimeMillis() - start < 120_000)
        }
        return SystemClock.uptimeMillis() - start
    }

    private fun stage(id: Int) = text(R.id.textStage) == activity.getString(id)

    /** Starts a session and stops it with the stop button once the ring has sent [rrCount] RR. */
    private fun stoppedSession(rrCount: Int) {
        click(R.id.buttonStartStop)
        // Stop is pressed as soon as the count equals rrCount, so a test gets exactly that many
        // intervals; the simulated ring sends 820, 845 and 833 first.
        runUntil { service.currentEcgRr().size == rrCount }
        click(R.id.buttonStartStop)
        // Gives the stop and the file writes 100 ms of simulated time before the assertions.
        Rig.run(100)
    }

    @Test
    fun sessionRunsThroughContactCalibrationAndMeasuringForTheDurationAndWritesItsFiles() {
        open()
        click(R.id.buttonStartStop)
        val sheet = ShadowDialog.getLatestDialog()
        // The contact sheet opens on start and must close once calibration begins.
        assertTrue(sheet is BottomSheetDialog && sheet.isShowing)

        runUntil { stage(R.string.ecg_stage_calibration) }
        assertFalse(sheet.isShowing)
        runUntil { stage(R.string.ecg_stage_measuring) }
        val measuringFrom = SystemClock.uptimeMillis()
        Rig.run(15_000)
        val progress = activity.findViewById<ProgressBar>(R.id.progressMeasurement).progress
        // 15 s into a 30 s measurement the bar should be near its middle; the 40..70 range allows
        // for tick steps and stage timing.
        assertTrue("$progress", progress in 40..70)
        runUntil { stage(R.string.ecg_stage_finished) }
        val measured = SystemClock.uptimeMillis() - measuringFrom
        // 0.5 minutes is 30 000 ms. runUntil polls in 50 ms steps, so the finish can be seen up to
        // a tick late, hence the window.
        assertTrue("$measured", measured in 29_000..32_000) // "0.5" minutes

        assertFalse(service.isEcgSessionActive())
        val rr = rr(json(sessionFile("rr_intervals.json")))
        assertTrue(rr.size > 40)
        assertEquals(activity.getString(R.string.ecg_finished_hint, rr.size), text(R.id.textResults))
        val summary = json(sessionFile("session_summary.json"))
        assertEquals("finished", summary["status"].asString)
        assertEquals(rr.size, summary["rrCount"].asInt)
        val request = json(sessionFile("postman_rr_request.json"))
        assertEquals(rr, rr(request))
        assertEquals(42, request["age"].asInt)
        val dir = service.currentEcgLogger()!!.dir()
        // The zip sits beside the session folder and is named after it, with .zip appended.
        ZipFile(File(dir.parentFile, dir.name + ".zip")).use { zip ->
            val names = zip.entries().toList().map { it.name }
            assertTrue(names.containsAll(listOf("rr_intervals.json", "session_summary.json", "postman_rr_request.json")))
        }
        assertTrue(activity.findViewById<android.view.View>(R.id.buttonSendApi).isEnabled)
    }

    @Test
    fun stopButtonEndsTheSessionAndWritesWhatWasCollected() {
        open()
        stoppedSession(rrCount = 3)

        assertFalse(service.isEcgSessionActive())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A manual stop reports its reason and the number of RR intervals collected so far, here
        // the three the helper waited for.
        assertEquals("Сессия остановлена: manual_stop\nRR собрано: 3", text(R.id.textResults))
        assertTrue(activity.findViewById<EditText>(R.id.editDurationMinutes).isEnabled)
        val summary = json(sessionFile("session_summary.json"))
        assertEquals("stopped", summary["status"].asString)
        assertEquals("manual_stop", summary["reason"].asString)
        assertEquals(listOf(820, 845, 833), rr(json(sessionFile("rr_intervals.json"))))
        assertEquals(listOf(820, 845, 833), rr(json(sessionFile("postman_rr_request.json"))))

        click(R.id.buttonStartStop) // the contact sheet's own stop button
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.buttonStopFromSheet).performClick()
        Rig.run(100)
        assertFalse(service.isEcgSessionActive())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Stopping from the sheet before any RR arrive records reason contact_sheet_cancel with
        // zero RR, which also leaves send disabled.
        assertEquals("Сессия остановлена: contact_sheet_cancel\nRR собрано: 0", text(R.id.textResults))
        assertFalse(activity.findViewById<android.view.View>(R.id.buttonSendApi).isEnabled)
    }

    @Test
    fun durationFieldTakesACommaFallsBackToFiveMinutesAndIsClampedToHalfAMinuteToThirty() {
        open()
        // Input and expected measurementMs pairs. "2,5" with a comma gives 150 000. "0.1" is
        // raised to the 30 000 floor. "45" is cut to the 1 800 000 ceiling of thirty minutes. An
        // empty field falls back to 300 000, five minutes.
        for ((input, ms) in listOf("2,5" to 150_000L, "0.1" to 30_000L, "45" to 1_800_000L, "" to 300_000L)) {
            activity.findViewById<EditText>(R.id.editDurationMinutes).setText(input)
            click(R.id.buttonStartStop)
            Rig.run(100)
            // session_events.jsonl holds one JSON object per event. JsonStreamParser reads them in
            // turn, and the session_meta event carries the planned measurement length.
            val meta = JsonStreamParser(sessionFile("session_events.jsonl").readText()).asSequence()
                .map { it.asJsonObject }.first { it["event"].asString == "session_meta" }
            assertEquals(input, ms, meta.getAsJsonObject("payload")["measurementMs"].asLong)
            // Each session is stopped before the next input is tried, so every start opens its own
            // session and its own meta.
            click(R.id.buttonStartStop)
            Rig.run(100)
        }
    }

    @Test
    fun aStartMadeBeforeTheServiceIsBoundShowsTheSessionAndTheButtonStopsIt() {
        Rig.grantBle()
        Rig.connectRing()
        activity = Robolectric.buildActivity(EcgHrvActivity::class.java).setup().get()
        // The service is created after the screen, so the start press happens before the screen is
        // bound to it. The session must still start and the button must switch to stop.
        service = Rig.createService()
        click(R.id.buttonStartStop)
        Rig.run(100)
        assertTrue(service.isEcgSessionActive())
        val button = activity.findViewById<android.view.View>(R.id.buttonStartStop)
        assertEquals(activity.getString(R.string.ecg_stop), button.contentDescription)
        click(R.id.buttonStartStop)
        Rig.run(100)
        assertFalse(service.isEcgSessionActive())
    }

    @Test
    fun startNeedsAConnectedRing() {
        Rig.grantBle()
        Rig.bluetooth(true)
        service = Rig.createService()
        activity = Robolectric.buildActivity(EcgHrvActivity::class.java).setup().get()
        // Without a connected ring the connection notice is shown and start is disabled.
        // performClick still runs the handler, which must only show a toast and open no sheet.
        assertEquals(android.view.View.VISIBLE, activity.findViewById<TextView>(R.id.textConnection).visibility)
        assertFalse(activity.findViewById<android.view.View>(R.id.buttonStartStop).isEnabled)
        click(R.id.buttonStartStop)
        Rig.run(100)
        assertEquals(activity.getString(R.string.ecg_need_connection), ShadowToast.getTextOfLatestToast())
        assertFalse(service.isEcgSessionActive())
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    /** The API call runs on its own thread: polls in real time, running the main looper. */
    private fun awaitApiAnswer(): String {
        val sending = activity.getString(R.string.ecg_api_sending)
        // Uses wall-clock time rather than the simulated clock, because the HTTP call runs on a
        // real thread. After 10 s whatever is shown is returned, and the caller's assertion then
        // fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val shown = text(R.id.textResults)
            if (shown != sending || System.currentTimeMillis() > deadline) return shown
            Thread.sleep(20)
        }
    }

    private fun useApi(baseUrl: String) {
        // commit() writes synchronously, so the screen sees the URL when send is pressed.
        activity.getSharedPreferences(EcgHrvActivity.ECG_API_PREFS, Context.MODE_PRIVATE).edit()
            .putString(EcgHrvActivity.KEY_ECG_API_BASE_URL, baseUrl).commit()
    }

    @Test
    fun sendShowsTheIndicatorsAndTheSpectrumFromTheApi() {
        // Port 0 asks for any free port; baseUrl() reports the one taken.
        val server = EcgPartnerApiServer.start(0)
        try {
            open()
            useApi(server.baseUrl())
            click(R.id.buttonStartStop)
            runUntil { stage(R.string.ecg_stage_finished) }
            click(R.id.buttonSendApi)
            val shown = awaitApiAnswer()

            // api_response.json holds the HTTP code and the raw body string. The body is parsed
            // again to get the expected indicator values.
            val answer = json(sessionFile("api_response.json"))
            assertEquals(200, answer["code"].asInt)
            val indicators = JsonParser.parseString(answer["body"].asString).asJsonObject
                .getAsJsonObject("additional_indicators")
            assertTrue(shown, shown.startsWith("HTTP 200\n"))
            for (name in listOf("SDNN", "RMSSD", "TP")) {
                // The screen must show each indicator rounded to two decimals, formatted here with
                // the default locale.
                assertTrue(shown, shown.contains("$name: " + "%.2f".format(indicators[name].asDouble)))
            }
            assertEquals(activity.getString(R.string.ecg_stage_api_done), text(R.id.textStage))
            val spectrum = activity.findViewById<android.view.View>(R.id.viewSpectrum)
            // The spectrum view keeps its data in a private field named values, read here by
            // reflection; renaming that field breaks this test.
            val values = spectrum.javaClass.getDeclaredField("values")
                .apply { isAccessible = true }.get(spectrum) as List<*>
            assertTrue(values.isNotEmpty())
            assertTrue(activity.findViewById<android.view.View>(R.id.buttonSendApi).isEnabled)
        } finally {
            server.stop()
        }
    }

    @Test
    fun sendShowsAnHttpErrorWithItsBodyAndAFailedConnection() {
        val server = EcgPartnerApiServer.start(0)
        try {
            open()
            useApi(server.baseUrl())
            stoppedSession(rrCount = 1) // too few RR intervals for a calculation
            click(R.id.buttonSendApi)
            val shown = awaitApiAnswer()
            // A one-RR session is answered with 422, and the screen shows the status line followed
            // by the server's message.
            assertTrue(shown, shown.startsWith("HTTP 422\n"))
            assertTrue(shown, shown.contains("fewer than 2 usable RR intervals"))
        } finally {
            server.stop()
        }
        // The server is stopped by now, so the same press fails to connect, and the screen shows
        // an API error and the error stage.
        click(R.id.buttonSendApi)
        val shown = awaitApiAnswer()
        assertTrue(shown, shown.startsWith("API error: "))
        assertEquals(activity.getString(R.string.ecg_stage_error), text(R.id.textStage))
    }

    @Test
    fun anEndedSessionsRrAreSentAndSharedAfterTheScreenComesBack() {
        val server = EcgPartnerApiServer.start(0)
        try {
            open()
            useApi(server.baseUrl())
            stoppedSession(rrCount = 3)
            // Stopping and restarting the activity checks that share and send still work for the
            // ended session once the screen comes back.
            screen.pause().stop()
            Rig.run(100)
            screen.restart().start().resume()
            Rig.run(100)

            click(R.id.buttonSharePostman)
            // Takes the chooser intent off the queue and checks it points at the file provider.
            sharedUri()
            assertEquals(listOf(820, 845, 833), rr(json(sessionFile("postman_rr_request.json"))))
            assertTrue(activity.findViewById<android.view.View>(R.id.buttonSendApi).isEnabled)
            click(R.id.buttonSendApi)
            assertTrue(awaitApiAnswer().startsWith("HTTP 200\n"))
            val body = JsonParser.parseString(json(sessionFile("api_response.json"))["body"].asString)
            val rhythmogram = body.asJsonObject.getAsJsonObject("rhythmogram")
            // The rhythmogram's min and max must equal the smallest and largest of the three RR
            // sent: 820 and 845.
            assertEquals(820, rhythmogram["rr_min"].asInt)
            assertEquals(845, rhythmogram["rr_max"].asInt)
        } finally {
            server.stop()
        }
    }

    private fun sharedUri(): Uri {
        // nextStartedActivity removes the intent it returns, so successive calls check successive
        // shares in order.
        val chooser = shadowOf(Rig.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // Shared files must go through the app's FileProvider, whose authority is the package name
        // plus .fileprovider.
        assertEquals("${Rig.app.packageName}.fileprovider", uri.authority)
        return uri
    }

    @Test
    fun sharesTheSessionZipAndThePostmanJsonThroughTheFileProvider() {
        open(age = "35")
        stoppedSession(rrCount = 3)

        click(R.id.buttonShareSession)
        val zipUri = sharedUri()
        assertTrue(zipUri.path!!.endsWith(".zip"))

        click(R.id.buttonSharePostman)
        val jsonUri = sharedUri()
        // Read through the provider; closing its stream needs java.io opened to Robolectric, so it is left open.
        val shared = Rig.app.contentResolver.openInputStream(jsonUri)!!.readBytes().decodeToString()
        val request = JsonParser.parseString(shared).asJsonObject
        assertEquals(listOf(820, 845, 833), rr(request))
        // The age typed in open is carried into the shared request, alongside the three RR.
        assertEquals(35, request["age"].asInt)
    }
}
