package de.dranovia.test.tiger

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveText
import io.ktor.server.util.url
import io.ktor.util.toMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * The request echo without a body; args and headers keep every value for a name. Its string form
 * is its JSON.
 */
@Serializable
data class RequestInfo(
    val url: String,
    val args: Map<String, List<String>>,
    val headers: Map<String, List<String>>,
    val origin: String
) {
    override fun toString() = Json.encodeToString(this)
}

fun ApplicationCall.createRequestInfo() = RequestInfo(
    url(), request.queryParameters.toMap(), request.headers.toMap(), request.origin.remoteAddress
)

suspend fun createRequestInfoWithData(call: ApplicationCall): RequestInfoWithData {
    val info = call.createRequestInfo()
    return RequestInfoWithData(
        info.url, info.args, info.headers, info.origin, call.request.local.method.value, call.receiveText()
    )
}

/** The request info with the `id` of its place in a stream. */
fun createResponseWithId(id: Int, requestInfo: RequestInfo) =
    JsonObject(Json.encodeToJsonElement(requestInfo).jsonObject + ("id" to JsonPrimitive(id)))
