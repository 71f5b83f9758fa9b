/*
 * Holds the fields shown for one device check result and turns them into a JSONObject for caching.
 * toCacheJson always writes the fixed fields, nests the rows as an array, and adds the optional
 * text fields only when they are non-blank. The companion object keeps an ordered table pairing
 * Vietnamese phrase patterns with English replacement templates that reuse captured groups.
 */
package com.lorrorio.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Carries display-ready strings, with each text paired with a tone string. The seven trailing
 * fields default to empty strings, so callers may omit them, and toCacheJson then leaves them out.
 */
data class CheckResultDisplay(
    val resultId: String,
    val savedAt: String,
    val uploaded: Boolean,
    val isTentative: Boolean,
    val conclusionLevel: ConclusionLevel,
    val conclusionText: String,
    val summary: String,
    val modelDisplay: String,
    val productType: String,
    val storageText: String,
    val colorText: String,
    val iosVersion: String,
    val imei: String,
    val imei2: String,
    val serial: String,
    val icloudText: String,
    val icloudTone: String,
    val batteryText: String,
    val batteryTone: String,
    val componentsText: String,
    val componentsTone: String,
    val systemErrorText: String,
    val systemErrorTone: String,
    val rows: List<ResultRow>,
    val forensicReportJson: String = "",
    val checkMode: String = "",
    val bootCapture: String = "",
    val manualChecksJson: String = "",
    val cosmeticInputJson: String = "",
    val internalNote: String = "",
    val serverReportUrl: String = "",
) {
    /**
     * Builds a new JSONObject on each call. Its keys match the property names, except inside rows.
     */
    fun toCacheJson(): JSONObject {
        val rowArray = JSONArray()
        // Rows are written in list order as objects with the short keys k, v and tone. An empty
        // list still yields an empty rows array.
        rows.forEach { row ->
            rowArray.put(JSONObject().apply {
                put("k", row.k)
                put("v", row.v)
                put("tone", row.tone)
            })
        }
        return JSONObject().apply {
            put("resultId", resultId)
            put("savedAt", savedAt)
            put("uploaded", uploaded)
            put("isTentative", isTentative)
            // The enum is stored by its name, so renaming a ConclusionLevel constant changes the
            // value that gets cached.
            put("conclusionLevel", conclusionLevel.name)
            put("conclusionText", conclusionText)
            put("summary", summary)
            put("modelDisplay", modelDisplay)
            put("productType", productType)
            put("storageText", storageText)
            put("colorText", colorText)
            put("iosVersion", iosVersion)
            put("imei", imei)
            put("imei2", imei2)
            put("serial", serial)
            put("icloudText", icloudText)
            put("icloudTone", icloudTone)
            put("batteryText", batteryText)
            put("batteryTone", batteryTone)
            put("componentsText", componentsText)
            put("componentsTone", componentsTone)
            put("systemErrorText", systemErrorText)
            put("systemErrorTone", systemErrorTone)
            put("rows", rowArray)
            // Optional fields are only written when they carry content
            if (forensicReportJson.isNotBlank()) put("forensicReportJson", forensicReportJson)
            // isNotBlank also drops whitespace-only values, so a missing key stands for any empty
            // or blank field, not just an unset one.
            if (checkMode.isNotBlank()) put("checkMode", checkMode)
            if (bootCapture.isNotBlank()) put("bootCapture", bootCapture)
            if (manualChecksJson.isNotBlank()) put("manualChecksJson", manualChecksJson)
            if (cosmeticInputJson.isNotBlank()) put("cosmeticInputJson", cosmeticInputJson)
            if (internalNote.isNotBlank()) put("internalNote", internalNote)
            if (serverReportUrl.isNotBlank()) put("serverReportUrl", serverReportUrl)
        }
    }

    companion object {
        /**
         * Each pair is a pattern with (?iu) for case-insensitive, Unicode-aware matching, plus a
         * template where \$ keeps a literal $1 group reference instead of Kotlin string
         * interpolation. For example, "Khớp (3/4 linh kiện đạt)" becomes "Matched (3/4 verified)"
         * with $1=3 and $2=4. Order matters because patterns overlap: the plain iCloud pattern
         * would also match the Find My text, since its group only excludes parentheses. The
         * trailing \b in the zero-errors pattern stops "0" from matching the start of a longer
         * number such as "05".
         */
        private val VI_TO_EN_REGEX: List<Pair<Regex, String>> = listOf(
            // ── Longer, context-specific patterns come first ──
            Regex("(?iu)Đang đăng nhập iCloud \\(([^()]+?) · Find My bật\\)")
                to "Signed in to iCloud (\$1 · Find My ON)",
            Regex("(?iu)Đang đăng nhập iCloud \\(([^()]+?)\\)")
                to "Signed in to iCloud (\$1)",
            Regex("(?iu)\\s*·\\s*Có MDM/Supervised")
                to " · MDM/Supervised",
            Regex("(?iu)Khớp \\((\\d+)/(\\d+) linh kiện đạt\\)")
                to "Matched (\$1/\$2 verified)",
            Regex("(?iu)Không khớp \\((\\d+) linh kiện chưa đạt xác thực\\)")
                to "Mismatch (\$1 unverified parts)",
            Regex("(?iu)Có (\\d+) bản ghi lỗi sập nguồn hệ thống")
                to "Detected \$1 system crash logs",
            Regex("(?iu)Có (\\d+) bản ghi sập nguồn")
                to "\$1 system crash records",
            Regex("(?iu)Có (\\d+) linh kiện không qua xác thực")
                to "\$1 components failed verification",
            Regex("(?iu)Không sập nguồn \\(khởi động lại (\\d+) lần\\)")
                to "No crash logs (\$1 unexpected restarts)",
            Regex("(?iu)Sạch \\(sập nguồn: 0 · khởi động lại: (\\d+)\\)")
                to "Clean (crashes: 0 · restarts: \$1)",
            Regex("(?iu)Có (\\d+) lần khởi động lại bất thường")
                to "Detected \$1 abnormal restarts",
            Regex("(?iu)Modem ([^·]+) · bất thường mạch sóng")
                to "Modem \$1 · baseband anomaly",
            Regex("(?iu)Modem ([^·]+) · bình thường")
                to "Modem \$1 · normal",
            // ── Shorter, generic patterns ──
            Regex("(?iu)Thực tế (\\d+)%") to "Real \$1%",
            Regex("(?iu)Cài đặt iOS (\\d+)%") to "iOS Settings \$1%",
            Regex("(?iu)\\(lệch (\\d+)%\\)") to "(\$1% delta)",
            Regex("(?iu)(\\d+) lần sạc") to "\$1 cycles",
            Regex("(?iu)Lỗi hệ thống ×(\\d+)") to "System errors ×\$1",
            Regex("(?iu)Lỗi hệ thống 0\\b") to "System errors 0",
            Regex("(?iu)\\bPin (\\d+)%") to "Battery \$1%",
            Regex("(?iu)\\bTuần (\\d+/\\d+)") to "Week \$1",
            Regex("(?iu)\\bSX:\\s*") to "Mfg: ",
            Regex("(?iu)\\bSau:\\s*") to "Rear: ",
            Regex("(?iu)\\bRộng:\\s*") to "Ultra-Wide: ",
            Regex("(?iu)\\bTrước:\\s*") to "Front: ",
            Regex("(?iu)\\bTiệm cận:\\s*") to "Proximity: ",
            Regex("(?iu)\\bKhớp năm MLB\\b") to "Matches MLB year",
            Regex("(?iu)\\bCáp:\\s*") to "Cable: ",
            Regex("(?iu)\\s*\\(tạm\\)") to " (tentative)",
        )
    }
}
