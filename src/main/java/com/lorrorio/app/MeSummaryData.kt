/*
 * Holds a user's account summary built from a server JSON object: nick and role, quota counters,
 * two timestamps and three recent-item lists. fromJson reads every field with opt* calls and
 * defaults, so missing keys become "", 0, false or the "tester" role instead of throwing. Recent
 * checks are parsed inline, while the activity and ledger arrays are passed to parseActivityList
 * and parseLedgerList.
 */
package com.lorrorio.app

import org.json.JSONObject

data class MeSummaryData(
    val nick: String,
    val role: String,
    val quota: Int,
    val unlimited: Boolean,
    val granted: Int,
    val used: Int,
    val checks: Int,
    val createdAt: String,
    val lastSeenAt: String,
    val recentChecks: List<MyCheckSummaryItem>,
    val recentActivity: List<ActivityLogItem>,
    val recentLedger: List<QuotaLedgerItem>
) {
    companion object {
        fun fromJson(obj: JSONObject): MeSummaryData {
            val checksArr = obj.optJSONArray("recentChecks")
            val checks = ArrayList<MyCheckSummaryItem>()
            // A missing or non-array "recentChecks" gives an empty list.
            if (checksArr != null) {
                for (i in 0 until checksArr.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val o = checksArr.optJSONObject(i) ?: continue
                    checks.add(
                        MyCheckSummaryItem(
                            resultId = o.optString("resultId", ""),
                            at = o.optString("at", ""),
                            model = o.optString("model", ""),
                            imei = o.optString("imei", ""),
                            conclusion = o.optString("conclusion", "")
                        )
                    )
                }
            }
            return MeSummaryData(
                nick = obj.optString("nick", ""),
                role = obj.optString("role", "tester"),
                quota = obj.optInt("quota", 0),
                unlimited = obj.optBoolean("unlimited", false),
                granted = obj.optInt("granted", 0),
                used = obj.optInt("used", 0),
                checks = obj.optInt("checks", 0),
                createdAt = optNullableString(obj, "createdAt"),
                lastSeenAt = optNullableString(obj, "lastSeenAt"),
                recentChecks = checks,
                recentActivity = parseActivityList(obj.optJSONArray("recentActivity")),
                recentLedger = parseLedgerList(obj.optJSONArray("recentLedger"))
            )
        }
    }
}
