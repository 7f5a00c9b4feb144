/*
 * Answers a conditional GET with 304 as soon as an If-Modified-Since or If-None-Match header is
 * present. Otherwise it sets Last-Modified to the current time and a random ETag, then echoes the
 * request info as JSON.
 */
package de.dranovia.test.tiger

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.toHttpDate
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.util.date.GMTDate
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
suspend fun RoutingContext.getRequestInfoConditional() {
  // check if there are headers used for a conditional request
  val conditionalGet =
    call.request.headers[HttpHeaders.IfModifiedSince] != null
        || call.request.headers[HttpHeaders.IfNoneMatch] != null
  // answer with 304
  if (conditionalGet) {
    // The header values are never compared with anything, so any value, even "x", gives 304.
    call.respond(HttpStatusCode.NotModified)
  } else {
    // set date
    call.response.headers.append(
      HttpHeaders.LastModified,
      GMTDate().toHttpDate()
    )
    // random tag
    call.response.headers.append(
      HttpHeaders.ETag,
      Uuid.random().toHexString()
    )
    // Both headers are appended before respond, which sends the response.
    val requestInfo = call.createRequestInfo()
    call.respond(requestInfo)
  }
}
