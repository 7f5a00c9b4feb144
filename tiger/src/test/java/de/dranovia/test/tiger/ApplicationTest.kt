/*
 * Runs the application module in a Ktor test application and checks each route through the test
 * client. It looks at status codes, headers and bodies, and parses JSON bodies to check single
 * fields.
 */
package de.dranovia.test.tiger

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ApplicationTest {

    /**
     * Each test gets a fresh application with module installed before its block runs.
     */
    private fun serve(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module() }
        block()
    }

    /**
     * Returns null when the body has no field of that name, so callers use !! only where the field
     * must exist.
     */
    private fun field(json: String, name: String) = Json.parseToJsonElement(json).jsonObject[name]

    @Test
    fun helloWorld() = serve {
        assertEquals("Hello World!!!", client.get("/").bodyAsText())
    }

    @Test
    fun putEchoesBodyAndQuery() = serve {
        // The repeated query name a=1&a=2 must keep both values as a list under args.a.
        val body = client.put("/put?a=1&a=2") { setBody("hello") }.bodyAsText()
        assertEquals("hello", field(body, "data")!!.jsonPrimitive.content)
        assertEquals("PUT", field(body, "method")!!.jsonPrimitive.content)
        assertEquals("""["1","2"]""", field(body, "args")!!.jsonObject["a"].toString())
    }

    @Test
    fun gzipAndDeflateInflateToTheEcho() = serve {
        // Each path is paired with the stream that undoes its encoding, and the expected
        // Content-Encoding is the path without its slash.
        for ((path, inflate) in listOf<Pair<String, (InputStream) -> InputStream>>(
            "/gzip" to ::GZIPInputStream, "/deflate" to ::InflaterInputStream)) {
            val response = client.get("$path?q=1")
            val json = inflate(response.bodyAsBytes().inputStream()).readBytes().decodeToString()
            assertEquals(path.drop(1), response.headers[HttpHeaders.ContentEncoding])
            // toString of the JSON primitive keeps its quotes, hence the trailing \" in the
            // suffix.
            assertTrue(field(json, "url").toString().endsWith("$path?q=1\""))
        }
    }

    @Test
    fun dripSendsStarsWithTheStatusAndRejectsZeroBytes() = serve {
        // duration=0 makes the delay per byte zero, numbytes=3 gives three stars, and code=201
        // sets the status.
        val response = client.get("/drip?numbytes=3&duration=0&code=201")
        assertEquals(HttpStatusCode.Created, response.status)
        assertEquals("***", response.bodyAsText())
        // Zero bytes is rejected with 400 before anything is streamed.
        assertEquals(HttpStatusCode.BadRequest, client.get("/drip?numbytes=0").status)
    }

    @Test
    fun cacheAnswersConditionalRequestsWith304() = serve {
        val fresh = client.get("/cache")
        assertNotNull(fresh.headers[HttpHeaders.ETag])
        assertNotNull(fresh.headers[HttpHeaders.LastModified])
        // Any If-None-Match value is enough to get 304.
        assertEquals(HttpStatusCode.NotModified, client.get("/cache") { header(HttpHeaders.IfNoneMatch, "x") }.status)
    }

    @Test
    fun base64DecodesAndHintsOnBadInput() = serve {
        assertEquals("HTTPBIN is awesome", client.get("/base64/SFRUUEJJTiBpcyBhd2Vzb21l").bodyAsText())
        // "@@" is not valid Base64, so the route answers with the hint text instead of failing.
        assertTrue(client.get("/base64/@@").bodyAsText().startsWith("Incorrect Base64 data"))
    }

    @Test
    fun cookieRoutesSetCookiesAndRedirectToCookies() = serve {
        // Redirects are turned off so the 302 and its Location header stay visible.
        val noRedirects = createClient { followRedirects = false }
        for ((path, cookie) in listOf("/cookies/set?k=v" to "k=v", "/cookies/set/n/w" to "n=w")) {
            val response = noRedirects.get(path)
            assertEquals(HttpStatusCode.Found, response.status)
            assertEquals("/cookies", response.headers[HttpHeaders.Location])
            assertTrue(response.headers[HttpHeaders.SetCookie]!!.startsWith(cookie))
        }
        // The route returns the request's raw cookies as a JSON object.
        assertEquals("""{"k":"v"}""", client.get("/cookies") { header(HttpHeaders.Cookie, "k=v") }.bodyAsText())
    }

    @Test
    fun streamSendsNObjectsWithIds() = serve {
        val body = client.get("/stream/2").bodyAsText()
        // The ids are read in order and must run from 0 to n − 1, here 0 and 1 for n = 2.
        val ids = Regex("\"id\":(\\d+)").findAll(body).map { it.groupValues[1] }.toList()
        assertEquals(listOf("0", "1"), ids)
    }
}
