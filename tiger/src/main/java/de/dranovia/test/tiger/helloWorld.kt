/*
 * Replies to the call with a fixed plain text greeting.
 */
package de.dranovia.test.tiger

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.helloWorld() {
  call.respondText("Hello World!!!")
}
