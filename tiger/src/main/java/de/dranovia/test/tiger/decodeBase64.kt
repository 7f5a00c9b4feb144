package de.dranovia.test.tiger

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
suspend fun RoutingContext.decodeBase64() {
  // get parameter value
  val defaultValue = "SFRUUEJJTiBpcyBhd2Vzb21l"
  // use default unless encoded string is provided
  val pVal = call.parameters["value"] ?: defaultValue
  // try to decode string
  val response = try {
    Base64.UrlSafe.decode(pVal).decodeToString()
  }
  // return an example hint on error
  catch (e: IllegalArgumentException) {
    "Incorrect Base64 data try: $defaultValue"
  }
  // answer with decoded string
  call.respondText(response, ContentType.Text.Html)
}
