/*
 * Sets one cookie named and valued from the call parameters, scoped to path /cookies, then
 * temporarily redirects there.
 */
package de.dranovia.test.tiger

import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.setCookie() {
    val name: String = call.parameters["name"] ?: ""
    val value: String = call.parameters["value"] ?: ""
    val secure: Boolean = call.isSecureRequest()
    call.response.cookies.append(name, value, path = "/cookies", secure = secure)
    call.respondRedirect("/cookies", false)
}
