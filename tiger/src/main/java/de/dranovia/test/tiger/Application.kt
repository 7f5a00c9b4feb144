/*
 * Starts a Netty server on port 8080 whose module installs JSON content negotiation and maps each
 * path and method to a request handler. It also holds small helpers for handlers: a
 * seconds-to-milliseconds conversion, an HTTPS check, and a writer that sends a byte flow chunk by
 * chunk.
 */
package de.dranovia.test.tiger

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.origin
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.util.getOrFail
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.flow.Flow

fun main() {
    // wait = true blocks main until the server stops.
    embeddedServer(Netty, port = 8080, module = Application::module).start(wait = true)
}

fun Application.module() {
    // With json() installed, call.respond on serializable values, such as the cookie map, is sent
    // as JSON.
    install(ContentNegotiation) { json() }
    routing {
        get("/") { helloWorld() }
        put("/put") { putRequestInfo() }
        patch("/patch") { patchRequestInfo() }
        delete("/delete") { deleteRequestInfo() }
        get("/gzip") { respondGzip() }
        get("/deflate") { respondDeflate() }
        get("/drip") { respondWithDelayedBytes() }
        get("/cache") { respondConditionalRequest() }
        get("/base64/{value}") { decodeBase64() }
        get("/cookies/set") { copyQueryParametersToCookies() }
        get("/cookies/set/{name}/{value}") { setCookie() }
        get("/cookies") { call.respond(call.request.cookies.rawCookies) }
        get("/stream/{n}") {
            // getOrFail throws when n is missing or is not an integer, so streamResponses always
            // gets an Int.
            val n = call.parameters.getOrFail<Int>("n")
            call.respondTextWriter { streamResponses(n, call.createRequestInfo()) }
        }
    }
}

/**
 * The fraction is truncated by toLong, for example 2.5 s becomes 2500 ms.
 */
fun convertSecondsToMillis(seconds: Float): Long = (seconds * 1000).toLong()

/**
 * Only the scheme recorded for the request's origin decides this.
 */
fun ApplicationCall.isSecureRequest(): Boolean = request.origin.scheme == "https"

/**
 * Each chunk is flushed right after it is written, so the client receives it at once rather than
 * when the buffer fills.
 */
suspend fun ByteWriteChannel.writeFlowBytes(flow: Flow<ByteArray>) = flow.collect {
    writeFully(it)
    flush()
}
