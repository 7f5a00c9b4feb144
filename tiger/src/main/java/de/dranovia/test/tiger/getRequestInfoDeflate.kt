/*
 * Builds request info for the call, compresses its string form with deflate in memory, and sends
 * those bytes with a matching Content-Encoding header.
 */
package de.dranovia.test.tiger

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream

suspend fun RoutingContext.getRequestInfoDeflate() {
  val requestInfo: RequestInfo = call.createRequestInfo()
  val byteStream = ByteArrayOutputStream()
  // Closing the stream through use finishes the compressed data, so reading the buffer earlier
  // would give incomplete output.
  DeflaterOutputStream(byteStream).use { deflaterOut ->
    deflaterOut.write(requestInfo.toString().toByteArray())
  }
  val zipped = byteStream.toByteArray()
  call.response.header(HttpHeaders.ContentEncoding, "deflate")
  call.respondBytes(zipped, ContentType.Application.Json)
}
