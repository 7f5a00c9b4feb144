/*
 * Copies each query parameter value into a response cookie, marked secure when the request is,
 * then redirects.
 */
package de.dranovia.test.tiger

import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.copyQueryParametersToCookies() {
    val secure: Boolean = call.isSecureRequest()
    call.request.queryParameters.forEach { k, vs ->
        vs.forEach { v ->
            call.response.cookies.append(k, v, secure = secure)
        }
    }
    // Temporary redirect, since permanent is false.
    call.respondRedirect("/cookies", false)
}
