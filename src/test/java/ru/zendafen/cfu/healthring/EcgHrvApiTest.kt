/*
 * Runs EcgHrvApi against a local partner server. A calculation sent with four RR intervals must
 * return HTTP 200, and getLimits must then report code=200 and one calculation made. Once the
 * server is stopped, getLimits must give a failed Result. Both calls answer through callbacks,
 * which are bridged to CompletableFuture with a 10 s wait.
 */
package ru.zendafen.cfu.healthring

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import partnerapi.EcgPartnerApiServer
import ru.zendafen.healthring.logging.EcgSessionLogger

@RunWith(RobolectricTestRunner::class)
class EcgHrvApiTest {
    @Test
    fun getLimitsGivesTheCodeAndTheCountOfCalculationsOrTheFailure() {
        val server = EcgPartnerApiServer.start(0)
        val api = EcgHrvApi(server.baseUrl())
        val logger = EcgSessionLogger.start(Rig.app)
        fun limits(): Result<String> = CompletableFuture<Result<String>>().also { answer ->
            api.getLimits("partner-demo-token", "Partner-Token", logger) { answer.complete(it) }
        }.get(10, TimeUnit.SECONDS)
        try {
            val sent = CompletableFuture<Result<EcgApiResult>>()
            api.sendCalculation("partner-demo-token", "Partner-Token", 40, listOf(820, 845, 833, 810), logger) {
                sent.complete(it)
            }
            assertEquals(200, sent.get(10, TimeUnit.SECONDS).getOrThrow().code)

            val answer = limits().getOrThrow()
            assertTrue(answer, answer.startsWith("code=200\n"))
            assertTrue(answer, answer.contains("\"calculations_made\":1"))
        } finally {
            server.stop()
        }
        assertTrue(limits().isFailure)
    }
}
