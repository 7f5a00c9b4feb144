package de.dranovia.test.tiger

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Endpoint responding with a certain number of `*` bytes, with a defined delay after each byte as well as an optional
 * initial delay (`delay` query parameter) before sending the first byte.
 *
 * To define the duration and the number of bytes, `duration` and `numbytes` query parameters are used.
 * The response status code can be set with the `code` query parameter.
 *
 * Defaults to 10 bytes and 2 seconds when those are not explicitly set. A maximum of 10 MB is allowed as response size.
 * Zero or negative byte-counts are answered with a 400 Bad Request.
 */
suspend fun RoutingContext.respondWithDelayedBytes() {
    val duration = call.request.queryParameters["duration"]?.toFloatOrNull() ?: 2f
    // The cap is 10 * 1024 * 1024 bytes; negative values pass it unchanged and are rejected below.
    val numbytes = call.request.queryParameters["numbytes"]?.toIntOrNull()?.coerceAtMost(10485760) ?: 10
    val statusCode = call.request.queryParameters["code"]?.toIntOrNull() ?: HttpStatusCode.OK.value

    if(numbytes <= 0) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond("number of bytes must be positive")
        return
    }

    // Read only after validation, so a bad byte count is answered without waiting.
    val delaySeconds = call.request.queryParameters["delay"]?.toFloatOrNull() ?: 0.0f
    if(delaySeconds > 0.0f) {
        delay(convertSecondsToMillis(delaySeconds))
    }


    // Seconds to wait after each byte; numbytes is positive here, so no division by zero. With
    // defaults: 2 / 10 = 0.2 s.
    val pause =  duration / numbytes
    // create flow for data
    val responseFlow: Flow<ByteArray> = generateBytes(numbytes, pause)

    val code = HttpStatusCode.fromValue(statusCode)
    call.respondBytesWriter(status = code) {
        writeFlowBytes(responseFlow)
    }

}

private fun generateBytes(numBytes: Int, pause: Float): Flow<ByteArray> = flow {
    repeat(numBytes) {
        emit("*".toByteArray())
        // The pause also follows the last byte, so sending takes about duration seconds in total.
        delay(convertSecondsToMillis(pause))
    }
}
