/*
 * Sends RR-interval calculation requests and limit queries to an HTTP service, reporting each
 * outcome through a callback. Both calls build a URL from baseUrl, open an HttpURLConnection, put
 * the token under a configurable header, read the body from the success or error stream and log
 * the exchange. A single-thread executor runs the work, so requests are handled one at a time in
 * submission order. Callbacks run on that worker thread, not on the caller's thread. Exceptions
 * from the network work come back as a failed Result and are not thrown.
 */
package ru.zendafen.cfu.healthring

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import ru.zendafen.healthring.ecg.EcgCalculationRequest
import ru.zendafen.healthring.logging.EcgSessionLogger

class EcgHrvApi(
    private val baseUrl: String = "https://api.example/",
) {
    /**
     * HTML escaping is disabled so characters such as < and = are written literally in the JSON
     * body.
     */
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    /**
     * There is one worker thread, so a second call waits until the previous request finishes,
     * which can include its full connect and read timeouts.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun sendCalculation(
        token: String,
        headerName: String,
        age: Int?,
        rrIntervals: List<Int>,
        logger: EcgSessionLogger,
        callback: (Result<EcgApiResult>) -> Unit,
    ) {
        executor.execute {
            // trimEnd avoids a double slash, so a base with or without a trailing "/" yields the
            // same path.
            val url = "${baseUrl.trimEnd('/')}/v3/partners/calculation/"
            val request = EcgCalculationRequest(age = age, rrIntervals = rrIntervals)
            val bodyJson = gson.toJson(request)

            // The request is logged before any connection is opened, so it is recorded even when
            // the connection fails.
            logger.apiRequest(request, url, headerName)
            logger.event(
                "api_request",
                mapOf(
                    "url" to url,
                    "headerName" to headerName,
                    "rrCount" to rrIntervals.size,
                    "authPrefix" to "Bearer",
                ),
            )

            // runCatching turns exceptions from opening, writing or reading into Result.failure. A
            // non-2xx HTTP status is not a failure and comes back as a successful Result that
            // carries the code.
            val result =
                runCatching {
                    val conn = (URL(url).openConnection() as HttpURLConnection)
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 20_000
                    conn.readTimeout = 60_000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.setRequestProperty("Accept", "application/json")
                    // A blank token sends no auth header at all. A blank headerName falls back to
                    // "Partner-Token".
                    if (token.isNotBlank()) {
                        conn.setRequestProperty(
                            headerName.ifBlank { "Partner-Token" },
                            normalizeBearerToken(token),
                        )
                    }
                    // Writing the body implicitly connects, and use closes the output stream so
                    // the request is complete before responseCode is read.
                    conn.outputStream.use { it.write(bodyJson.toByteArray(Charsets.UTF_8)) }
                    val code = conn.responseCode
                    val responseBody = conn.readBody()
                    logger.apiResponse(code, responseBody)
                    logger.event(
                        "api_response",
                        mapOf(
                            "code" to code,
                            "bytes" to responseBody.length,
                        ),
                    )
                    // parsed is null for non-2xx codes and also when a 2xx body fails to parse, so
                    // callers must check both code and parsed.
                    val parsed =
                        if (code in 200..299) {
                            runCatching { gson.fromJson(responseBody, EcgCalculationResponse::class.java) }.getOrNull()
                        } else {
                            null
                        }
                    EcgApiResult(code = code, body = responseBody, parsed = parsed)
                }
            // Only thrown failures are logged here; non-2xx responses were already logged through
            // apiResponse.
            result.exceptionOrNull()?.let { ex ->
                logger.failure("api_error", mapOf("message" to (ex.message ?: ex.toString())))
            }
            callback(result)
        }
    }

    /**
     * Returns the raw status and body as the text "code=<code>\n<body>" without parsing it. The
     * log entry keeps only the first 500 characters of the body.
     */
    fun getLimits(
        token: String,
        headerName: String,
        logger: EcgSessionLogger,
        callback: (Result<String>) -> Unit,
    ) {
        executor.execute {
            val url = "${baseUrl.trimEnd('/')}/v1/partners/calculation/limits/"
            logger.event("api_limits_request", mapOf("url" to url, "headerName" to headerName))
            val result =
                runCatching {
                    val conn = (URL(url).openConnection() as HttpURLConnection)
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 20_000
                    conn.readTimeout = 30_000
                    conn.setRequestProperty("Accept", "application/json")
                    if (token.isNotBlank()) {
                        conn.setRequestProperty(
                            headerName.ifBlank { "Partner-Token" },
                            normalizeBearerToken(token),
                        )
                    }
                    val code = conn.responseCode
                    val body = conn.readBody()
                    logger.event("api_limits_response", mapOf("code" to code, "body" to body.take(500)))
                    "code=$code\n$body"
                }
            callback(result)
        }
    }

    /**
     * Reads inputStream for 2xx and errorStream otherwise, because HttpURLConnection throws when
     * inputStream is read on an error status. A null errorStream yields "".
     */
    private fun HttpURLConnection.readBody(): String {
        val stream = if (responseCode in 200..299) inputStream else errorStream
        if (stream == null) return ""
        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    }

    /**
     * A token that already contains a space, such as "Bearer abc", is sent as-is after trimming. A
     * bare "abc" becomes "Bearer abc".
     */
    private fun normalizeBearerToken(token: String): String {
        val trimmed = token.trim()
        if (trimmed.contains(' ')) return trimmed
        return "Bearer $trimmed"
    }
}
