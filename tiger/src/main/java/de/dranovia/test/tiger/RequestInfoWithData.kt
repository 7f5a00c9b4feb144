/*
 * Holds one request's details and body text; args and headers map each name to several values.
 */
package de.dranovia.test.tiger

import kotlinx.serialization.Serializable

/**
 * Gives the class a generated kotlinx.serialization serializer for encoding and decoding.
 */
@Serializable
data class RequestInfoWithData(
    val url: String,
    val args: Map<String, List<String>>,
    val headers: Map<String, List<String>>,
    val origin: String,
    val method: String,
    val data: String
)
