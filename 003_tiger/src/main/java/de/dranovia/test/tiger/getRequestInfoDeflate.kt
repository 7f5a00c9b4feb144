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
  val string = ByteArrayOutputStream()
  // Emits zlib-wrapped data, matching HTTP's deflate coding; use closes it, flushing the final
  // block.
  DeflaterOutputStream(string).use { gOut ->
    gOut.write(requestInfo.toString().toByteArray())
  }
  val zipped = string.toByteArray()
  // Clients must inflate before parsing the body.
  call.response.header(HttpHeaders.ContentEncoding, "deflate")
  call.respondBytes(zipped, ContentType.Application.Json)
}
