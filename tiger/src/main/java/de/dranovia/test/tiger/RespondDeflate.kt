/*
 * Sends the request info, serialized by toString, as zlib-deflated bytes with a JSON content type
 * and a matching Content-Encoding header.
 */
package de.dranovia.test.tiger

import io.ktor.http.ContentType
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream

suspend fun RoutingContext.respondDeflate() {
    val responseData = call.createRequestInfo()
    val byteArrayOutputStream = ByteArrayOutputStream()
    // Closing through use writes the final deflate block, so the buffer must only be read after
    // this block ends.
    DeflaterOutputStream(byteArrayOutputStream).use {
        it.write(responseData.toString().toByteArray())
    }
    val compressedData = byteArrayOutputStream.toByteArray()
    call.response.header("Content-Encoding", "deflate")
    call.respondBytes(compressedData, ContentType.Application.Json)
}
