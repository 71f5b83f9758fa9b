/*
 * Check run result: a success flag, an optional JSON payload and the failing step code.
 */
package com.lorrorio.app

import org.json.JSONObject

data class CheckRunOutcome(
    val success: Boolean,
    val payload: JSONObject? = null,
    val errorStepCode: String? = null
)
