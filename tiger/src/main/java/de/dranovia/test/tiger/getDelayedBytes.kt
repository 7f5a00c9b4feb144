package de.dranovia.test.tiger

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

suspend fun RoutingContext.getDelayedBytes() {
  // get query parameters
  val duration = call.request.queryParameters["duration"]?.toFloatOrNull() ?: 2.0f
  val numBytes = call.request.queryParameters["numbytes"]?.toIntOrNull()?.coerceAtMost(10 * 1024 * 1024) ?: 10
  val statusCode = call.request.queryParameters["code"]?.toIntOrNull() ?: 200
  // return bad request if the number of bytes is not positive
  if (numBytes <= 0) {
    call.response.status(HttpStatusCode.BadRequest)
    call.respond("number of bytes must be positive")
    return
  }
  // optional delay
  val initialDelay: Float =
    call.request.queryParameters["delay"]?.toFloatOrNull() ?: 0.0f
  // delay only if delay time is positive
  if (initialDelay > 0.0f) delay(convertSecondsToMillis(initialDelay))
  // time between characters
  val timePerByte: Float = duration / numBytes
  // produce response flow
  val responseFlow = generateBytes(numBytes, timePerByte)
  // answer with flow as response
  call.respondBytesWriter(status = HttpStatusCode.fromValue(statusCode), producer = {
    responseFlow.collect {
      writeFully(it)
      flush()
    }
  })
}

/**
 * Generate a flow of byte arrays, each containing one byte.
 */
private fun generateBytes(
  numBytes: Int,
  timePerByte: Float,
): Flow<ByteArray> =
  flow {
    repeat(numBytes) {
      emit("*".toByteArray())
      delay(convertSecondsToMillis(timePerByte))
    }
  }
