/*
 * Holds an HTTP status code, the raw body and optional error text.
 */
package com.lorrorio.app

import kotlin.text.isBlank
import org.json.JSONObject

data class HttpResult(
    val code: Int,
    val body: String,
    val errorMessage: String?
) {
    /**
     * A blank body, or a body JSONObject rejects such as a JSON array, gives null instead of
     * throwing.
     */
    fun jsonOrNull(): JSONObject? = if (body.isBlank()) null else runCatching { JSONObject(body) }.getOrNull()
}
