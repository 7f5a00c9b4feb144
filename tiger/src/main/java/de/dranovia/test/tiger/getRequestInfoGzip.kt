/*
 * Builds request info for the call, gzips its string form in memory, and sends the result with a
 * gzip Content-Encoding header.
 */
package de.dranovia.test.tiger

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

suspend fun RoutingContext.getRequestInfoGzip() {
  val requestInfo: RequestInfo = call.createRequestInfo()
  val byteStream = ByteArrayOutputStream()
  // Closing the stream through use writes the gzip trailer before the buffer is read below.
  GZIPOutputStream(byteStream).use { gOut ->
    gOut.write(requestInfo.toString().toByteArray())
  }
  val zipped = byteStream.toByteArray()
  call.response.header(HttpHeaders.ContentEncoding, "gzip")
  call.respondBytes(zipped, ContentType.Application.Json)
}
