/*
 * Sends the request info, serialized by toString, gzip-compressed and labelled with
 * Content-Encoding gzip and a JSON content type.
 */
package de.dranovia.test.tiger

import io.ktor.http.ContentType
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

suspend fun RoutingContext.respondGzip() {
    val responseData = call.createRequestInfo()
    val byteArrayOutputStream = ByteArrayOutputStream()
    // Closing through use writes the gzip trailer, so the buffer is only read afterwards.
    GZIPOutputStream(byteArrayOutputStream).use {
        it.write(responseData.toString().toByteArray())
    }
    val compressedData = byteArrayOutputStream.toByteArray()
    call.response.header("Content-Encoding", "gzip")
    call.respondBytes(compressedData, ContentType.Application.Json)
}
