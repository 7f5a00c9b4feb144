/*
 * Writes n JSON-encoded responses numbered from 0, flushing each and then suspending one second,
 * including after the last.
 */
package de.dranovia.test.tiger

import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.Writer

suspend fun Writer.streamResponses(n: Int, requestInfo: RequestInfo) {
    repeat(n) { i ->
        val response = createResponseWithId(i, requestInfo)
        write(Json.encodeToString(response))
        flush()
        delay(1000)
    }
}
