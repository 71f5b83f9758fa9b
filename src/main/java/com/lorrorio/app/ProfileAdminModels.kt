/*
 * Converts server JSON arrays into ActivityLogItem and QuotaLedgerItem lists, reading every string
 * field through one helper that trims the value and returns "" for a missing key, a JSON null or
 * the literal text "null". A null array gives an empty list, and elements that are not JSON
 * objects are skipped.
 */
package com.lorrorio.app

import org.json.JSONArray
import org.json.JSONObject

internal fun optNullableString(obj: JSONObject, key: String): String {
    if (!obj.has(key) || obj.isNull(key)) return ""
    // Also treats the literal text "null" as empty, so callers only ever see "" for an absent
    // value.
    return obj.optString(key, "").trim().takeIf { it != "null" }.orEmpty()
}

fun parseActivityList(arr: JSONArray?): List<ActivityLogItem> {
    if (arr == null) return emptyList()
    val out = ArrayList<ActivityLogItem>()
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val type = optNullableString(o, "type")
        if (type == "check_start") continue // check_start entries are not listed
        // Fields are passed by position, so this order must match the ActivityLogItem
        // constructor's parameter order.
        out.add(
            ActivityLogItem(
                optNullableString(o, "at"),
                optNullableString(o, "nick"),
                type,
                optNullableString(o, "imei"),
                optNullableString(o, "serial"),
                optNullableString(o, "model"),
                optNullableString(o, "resultId"),
                optNullableString(o, "detail"),
                optNullableString(o, "appVersion"),
                optNullableString(o, "ip")
            )
        )
    }
    return out
}

fun parseLedgerList(arr: JSONArray?): List<QuotaLedgerItem> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        // delta and balanceAfter default to 0 when missing or not numeric, and the string fields
        // are passed by position in the QuotaLedgerItem constructor's order.
        QuotaLedgerItem(
            optNullableString(o, "at"),
            optNullableString(o, "nick"),
            o.optInt("delta", 0),
            o.optInt("balanceAfter", 0),
            optNullableString(o, "by"),
            optNullableString(o, "reason"),
            optNullableString(o, "imei"),
            optNullableString(o, "note")
        )
    }
}
