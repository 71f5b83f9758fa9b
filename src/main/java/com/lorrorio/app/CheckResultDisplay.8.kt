/*
 * Holds one device check report ready to show: identity fields, summary values with tone codes and
 * a list of ResultRow lines. The companion turns raw JSON rows into ResultRow lists and picks a
 * ConclusionLevel by reading row tones and keywords in the conclusion sentence.
 * deriveConclusionLevel sets a level from tones and text. softenPanicOnlyFail can then lower a
 * FAIL to WARN when the only failures are panic or restart rows that forensic data does not back
 * up. createDemoSampleReport builds a fixed sample report in Vietnamese or English.
 */
package com.lorrorio.app

import org.json.JSONArray
import org.json.JSONObject

// The companion object parses raw JSON rows into display rows, softens or derives a
// conclusion level from those rows, and builds the demo sample report in Vietnamese or English.
data class CheckResultDisplay(
    val uid: String?,
    val createdAtIso: String?,
    val isBestReport: Boolean,
    val expired: Boolean,
    val conclusionLevel: ConclusionLevel,
    val conclusionText: String,
    val batterySummary: String,
    val title: String,
    val productType: String,
    val storage: String,
    val color: String,
    val iosVersion: String,
    val imei: String,
    val imei2: String,
    val serial: String,
    val accountSummary: String,
    val accountTone: String,
    val batteryValue: String,
    val batteryTone: String,
    val componentValue: String,
    val componentTone: String,
    val restartValue: String,
    val restartTone: String,
    val rows: List<ResultRow>
) {
    /**
     * Each helper here is a pure function of its arguments. Apart from nowIso() in the demo
     * builder, none of them reads or writes shared state.
     */
    companion object {

        // ---------------------------------------------------------------------
        // parseRows — chuyển JSONArray thành List<ResultRow>, bỏ qua dòng rỗng.
        // ---------------------------------------------------------------------
        fun parseRows(arr: JSONArray?, isVi: Boolean = true): List<ResultRow> {
            // A null array gives an empty list, so callers never need a null check on rows.
            if (arr == null) return emptyList()
            val out = ArrayList<ResultRow>()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects, such as numbers, strings or JSON null, are
                // skipped without stopping the loop. The output can therefore be shorter than
                // arr.length().
                val o = arr.optJSONObject(i) ?: continue
                // Key and value both go through sanitizeDisplayText with the same language flag
                // before the emptiness check. Text that sanitizes to nothing is therefore treated
                // as missing.
                val k = sanitizeDisplayText(o.optString("k", ""), isVi)
                val v = sanitizeDisplayText(o.optString("v", ""), isVi)
                // A missing tone defaults to "n". The rest of this class reads "e" as an error row
                // and "w" as a warning row. Any other value, including "g" and "n", counts as
                // neither.
                val t = o.optString("tone", "n")
                // A row is dropped only when both sides are empty. A row with a key but no value,
                // or a value but no key, is kept.
                if (k.isEmpty() && v.isEmpty()) continue
                out.add(ResultRow(k, v, t))
            }
            return out
        }

        /**
         * Hạ một kết luận FAIL xuống WARN khi mọi dòng lỗi chỉ là chỉ báo panic / khởi động lại /
         * ổn định hệ thống, forensic không có bản ghi panic khớp và câu kết luận không nêu lỗi nào khác.
         * Các trường hợp còn lại giữ nguyên cấp gốc.
         */
        fun softenPanicOnlyFail(
            level: ConclusionLevel,
            conclusion: String,
            rows: List<ResultRow>,
            forensic: JSONObject?
        ): ConclusionLevel {
            // Only FAIL can be changed. PASS, WARN and any other level come back as they were.
            if (level != ConclusionLevel.FAIL) return level

            // Only error-tone rows decide this case. Warning and neutral rows never stop the
            // downgrade.
            val errRows = rows.filter { it.tone == "e" }
            // Only the key text k is matched, case-insensitively, in Vietnamese or English. The
            // value text is never checked. With no error rows this is false, so a FAIL that came
            // from conclusion keywords alone is never softened.
            val onlyPanicOrRestart = errRows.isNotEmpty() && errRows.all { row ->
                row.k.contains("Panic", ignoreCase = true) ||
                row.k.contains("sập", ignoreCase = true) ||
                row.k.contains("Reset", ignoreCase = true) ||
                row.k.contains("lỗi hệ thống", ignoreCase = true) ||
                row.k.contains("khởi động lại", ignoreCase = true) ||
                row.k.contains("system error", ignoreCase = true) ||
                row.k.contains("system logs", ignoreCase = true) ||
                row.k.contains("system stability", ignoreCase = true) ||
                row.k.contains("crash", ignoreCase = true) ||
                row.k.contains("abnormal restart", ignoreCase = true)
            }

            // A single error row whose key matches none of the keywords, for example a battery or
            // account error, keeps the FAIL.
            if (!onlyPanicOrRestart) return level

            // A null forensic object, a missing panicReport or a missing matches array all give a
            // count of 0. In each case the downgrade can still go ahead.
            val pr = forensic?.optJSONObject("panicReport")
            val foundVal = pr?.optJSONArray("matches")?.length() ?: 0
            if (foundVal > 0) return level // có bản ghi panic thực tế thì giữ nguyên mức

            // Lowercasing lets the listed lowercase phrases match whatever casing the conclusion
            // uses, such as "Failed Verification".
            val lowerText = conclusion.lowercase()
            val otherErrors = listOf(
                "không đạt", "không qua xác thực", "hardware alert", "integrity anomaly",
                "failed (", "failed verification", "critical hardware fault", "tampering"
            )
            // These phrases point to failures other than a panic. If any one appears, the FAIL
            // stands even when every error row is panic-related.
            if (otherErrors.any { lowerText.contains(it) }) {
                return level
            }

            // Example: one row ("Kernel Panic", "…", "e"), forensic panicReport.matches = [] and
            // the conclusion "Review needed: restarts seen". The error row matches "Panic", there
            // are 0 matches and none of the phrases above appear, so the result is WARN.
            return ConclusionLevel.WARN
        }

        /**
         * Suy ra mức kết luận từ tone các dòng và từ khóa (VI + EN) trong câu kết luận.
         */
        fun deriveConclusionLevel(
            conclusionText: String,
            rows: List<ResultRow>,
            fallback: ConclusionLevel
        ): ConclusionLevel {
            // Every keyword below is lowercase, so matching against the lowercased text ignores
            // the case of the input.
            val stat = conclusionText.lowercase()

            // 1. Kiểm tra các dòng dữ liệu trước
            if (rows.any { it.tone == "e" }) return ConclusionLevel.FAIL

            // 2. Xử lý logic kết luận
            val isFail = stat.contains("không đạt") || stat.contains("hardware alert") || 
                         stat.contains("bản ghi sập nguồn") || stat.contains("bản ghi lỗi") || 
                         stat.contains("không qua xác thực") || stat.contains("integrity anomaly") || 
                         stat.contains("failed (") || stat.contains("failed verification") || 
                         stat.contains("system crash log") || stat.contains("system crash record") || 
                         stat.contains("critical hardware fault") || stat.contains("high risk warning")

            // Fail keywords are checked before the pass keywords on purpose. "không đạt" contains
            // the pass keyword "đạt", so checking PASS first would turn an explicit fail sentence
            // into PASS.
            if (isFail) return ConclusionLevel.FAIL

            // A single "w"-tone row is enough for WARN, whatever the conclusion says. Some
            // keywords are partial: "nghi " needs its trailing space, and "mdm" also matches
            // inside longer words.
            val isWarn = rows.any { it.tone == "w" } || 
                         stat.contains("lưu ý") || stat.contains("cần xem") || stat.contains("cảnh báo") || 
                         stat.contains("note:") || stat.contains("reminder") || stat.contains("review needed") || 
                         stat.contains("review note") || stat.contains("warning") || stat.contains("nghi ") || 
                         stat.contains("kích phần trăm") || stat.contains("đang còn đăng nhập icloud") || 
                         stat.contains("quản lý từ xa") || stat.contains("bất thường") || stat.contains("cân nhắc") || 
                         stat.contains("không khớp") || stat.contains("abnormal") || stat.contains("mismatch") || 
                         stat.contains("signed in") || stat.contains("find my on") || stat.contains("mdm")

            // Warning is checked before pass because sentences often hold both kinds of keyword.
            // The Vietnamese demo text contains "ổn" but also "lưu ý", and the English demo text
            // contains "healthy" but also "reminder". Both therefore come out as WARN, which
            // agrees with their stored conclusionLevel.
            if (isWarn) return ConclusionLevel.WARN

            // These are plain substring checks, so any sentence that contains "đạt" counts as a
            // pass. That includes "Pin đo thực tế đạt 83%", once no fail or warn keyword has
            // matched first.
            val isPass = stat.contains("đạt") || stat.contains("sạch") || stat.contains("ổn") || 
                         stat.contains("passed") || stat.contains("clean") || stat.contains("healthy")

            // If no tone or keyword matches, as with an empty conclusion and no "e" or "w" rows,
            // the caller's fallback is returned unchanged.
            if (isPass) return ConclusionLevel.PASS

            // 3. Fallback nếu không nhận diện được từ khóa nào
            return fallback
        }

        /** Tạo Báo cáo MẪU. */
        fun createDemoSampleReport(langCode: String): CheckResultDisplay {
            // The comparison is exact and case-sensitive. Only "vi" picks Vietnamese; "VI",
            // "vi-VN" and every other code fall through to English.
            return if (langCode == "vi") {
                // Every field is a constant except createdAtIso, which nowIso() fills at each
                // call. Two samples built at different moments can therefore differ in their
                // timestamp. accountTone and the iCloud row are "w", which matches the WARN
                // conclusion level; the other summary tones are "g".
                CheckResultDisplay(
                    uid = "demo-sample-001", createdAtIso = nowIso(), isBestReport = true, expired = false,
                    conclusionLevel = ConclusionLevel.WARN,
                    conclusionText = "Phần cứng, mã Serial linh kiện và nhật ký hệ thống ổn định. Lưu ý iCloud: Máy mẫu đang còn đăng nhập iCloud (d•••••@example.com, Find My đang bật). Pin đo thực tế đạt 83% (3588/4323 mAh, 512 lần sạc), lệch 3% so với Cài đặt iOS (86%).",
                    batterySummary = "Pin 83% thực / 86% iOS · 512 lần sạc · Ổn định hệ thống: Sạch",
                    title = "iPhone 14 Pro Max (MQ9U3LL/A)", productType = "iPhone15,3", storage = "256 GB", color = "Space Black", iosVersion = "18.1", imei = "350000001234567", imei2 = "350000007654321",
                    serial = "DEMO4X9Q2M", accountSummary = "Đang đăng nhập iCloud (d•••••@example.com · Find My bật)", accountTone = "w",
                    batteryValue = "Thực tế 83% · Cài đặt iOS 86% (lệch 3%) · 512 lần sạc · 3588/4323 mAh", batteryTone = "g",
                    componentValue = "Khớp (4/4 linh kiện đạt xác thực khởi động)", componentTone = "g",
                    restartValue = "Sạch (0 sự cố khởi động lại bất thường)", restartTone = "g",
                    rows = listOf(
                        ResultRow("Định danh phần cứng", "IMEI: 350000001234567 · IMEI2: 350000007654321 · Serial: DEMO4X9Q2M", "g"),
                        ResultRow("HĐH & Bo mạch chủ (MLB)", "iOS 18.1 · MLB: F3X241011AB0G9FD (SX: 2023-03-08 · Tuần 10/2023)", "n"),
                        ResultRow("iCloud · Find My & MDM", "Đang đăng nhập iCloud (d•••••@example.com · Find My bật) · MDM: Không", "w"),
                        ResultRow("Pin thực tế vs Cài đặt iOS", "Thực tế 83% · Cài đặt iOS 86% (lệch 3%) · 512 lần sạc · 3588/4323 mAh · 31.2°C · 4120 mV", "g"),
                        ResultRow("SN Màn hình", "G9N3094QGPMPQCLA8 (SX: 2023-03-01) · Khớp năm MLB", "g"),
                        ResultRow("SN Quả Pin", "F8Y30821BR713X886 (SX: 2023-02-22) · Khớp năm MLB", "g"),
                        ResultRow("SN Cụm Camera", "Sau: DN83091CNBDQ1NMDG · Rộng: GCF3085BDKJ02J04H · Tele: GCF3092A4P1KGRP56 · Trước: DNM308798UNQ7H52R", "g"),
                        ResultRow("Cụm Face ID · LiDAR · Tiệm cận", "IR: DN8309503GPQ1QC7V · LiDAR: DN830843CNBQ7PWKP · Tiệm cận: FWP30781ASAQ948AV", "g"),
                        ResultRow("Xác thực linh kiện khởi động", "Đạt 4/4 (Display, Battery, Camera, Biometric)", "g"),
                        ResultRow("Độ ổn định hệ thống", "0 sự cố hệ thống · 0 lần khởi động lại bất thường", "g")
                    )
                )
            } else {
                // The English sample uses the same uid, identifiers and tones as the Vietnamese
                // one. It has the same ten rows in the same order, with only the labels and text
                // translated, so both languages classify the same way.
                CheckResultDisplay(
                    uid = "demo-sample-001", createdAtIso = nowIso(), isBestReport = true, expired = false,
                    conclusionLevel = ConclusionLevel.WARN,
                    conclusionText = "Hardware serials, component verification, and system stability logs look healthy. Reminder: Account sign-in is still active (d•••••@example.com, Find My enabled) — remind the owner to sign out before trade-in or reset. Measured battery capacity is 83% (3588/4323 mAh, 512 cycles), a 3% delta vs iOS Settings (86%) — below 85%, iOS Settings displays an approximate estimate until Service status is triggered.",
                    batterySummary = "Battery 83% real / 86% iOS · 512 cycles · Stability: Clean",
                    title = "iPhone 14 Pro Max (MQ9U3LL/A)", productType = "iPhone15,3", storage = "256 GB", color = "Space Black", iosVersion = "18.1", imei = "350000001234567", imei2 = "350000007654321",
                    serial = "DEMO4X9Q2M", accountSummary = "Signed in (d•••••@example.com · Find My ON) · MDM: None", accountTone = "w",
                    batteryValue = "Real 83% · iOS Settings 86% (3% delta) · 512 cycles · 3588/4323 mAh", batteryTone = "g",
                    componentValue = "Matched (4/4 verified components)", componentTone = "g",
                    restartValue = "Clean (0 unexpected restart events)", restartTone = "g",
                    rows = listOf(
                        ResultRow("Hardware Identifiers", "IMEI: 350000001234567 · IMEI2: 350000007654321 · Serial: DEMO4X9Q2M", "g"),
                        ResultRow("OS & Logic Board (MLB)", "iOS 18.1 · MLB: F3X241011AB0G9FD (Mfg: 2023-03-08 · Week 10/2023)", "n"),
                        ResultRow("Account & Device Management", "Signed in: d•••••@example.com (Find My ON) · Enterprise MDM: None", "w"),
                        ResultRow("Battery Health Telemetry", "Real 83% · iOS Settings 86% (3% delta) · 512 cycles · 3588/4323 mAh · 31.2°C · 4120 mV", "g"),
                        ResultRow("Display Serial", "G9N3094QGPMPQCLA8 (Mfg: 2023-03-01) · Matches MLB year", "g"),
                        ResultRow("Battery Serial", "F8Y30821BR713X886 (Mfg: 2023-02-22) · Matches MLB year", "g"),
                        ResultRow("Camera Module Serials", "Wide: DN83091CNBDQ1NMDG · Ultra-Wide: GCF3085BDKJ02J04H · Tele: GCF3092A4P1KGRP56 · Front: DNM308798UNQ7H52R", "g"),
                        ResultRow("Biometric · LiDAR · Proximity", "IR: DN8309503GPQ1QC7V · LiDAR: DN830843CNBQ7PWKP · Proximity: FWP30781ASAQ948AV", "g"),
                        ResultRow("Component Boot Verification", "Passed 4/4 (Display, Battery, Camera, Biometric)", "g"),
                        ResultRow("System Stability Logs", "0 critical crash logs · 0 abnormal resets", "g")
                    )
                )
            }
        }
    }
}
