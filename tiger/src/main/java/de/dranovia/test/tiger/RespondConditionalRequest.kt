package de.dranovia.test.tiger

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.toHttpDate
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.util.date.GMTDate
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Endpoint to answer conditional requests with either a 200 OK or a 304 Not Modified response.
 *
 * If the request contains any conditional header (i.e. `If-Modified-Since` or `If-None-Match`) a 304
 * Not Modified response is returned, otherwise the `Last-Modified` (current timestamp) and `ETag` headers are set,
 * and information about the request is returned as body
 */
suspend fun RoutingContext.respondConditionalRequest() {
    // Only the presence of either header counts; its value is never compared, so any conditional
    // request gets 304.
    val isConditional =
        call.request.headers[HttpHeaders.IfModifiedSince] != null || call.request.headers[HttpHeaders.IfNoneMatch] != null
    if (isConditional) {
        call.respond(HttpStatusCode.NotModified)
        return
    }
    val lastretrievalTimestamp = GMTDate()
    call.response.headers.append(HttpHeaders.LastModified, lastretrievalTimestamp.toHttpDate())
    @OptIn(ExperimentalUuidApi::class)
    val etag = Uuid.random().toHexString()
    call.response.headers.append(HttpHeaders.ETag, etag)
    val echoResponse = call.createRequestInfo()
    call.respond(echoResponse)

}
