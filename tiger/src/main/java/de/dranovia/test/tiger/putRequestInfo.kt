/*
 * Responds to the call with the value createRequestInfoWithData builds from it.
 */
package de.dranovia.test.tiger

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.putRequestInfo() = call.respond(createRequestInfoWithData(call))
