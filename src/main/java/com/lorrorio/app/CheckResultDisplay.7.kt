/*
 * Builds the screen model for a phone check result from one of two JSON sources: a fresh server
 * response laid over a locally computed tentative result, or a saved history item. Each builder
 * picks rows, conclusion, summary and optional fields, and falls back to other keys or defaults
 * when a value is blank or absent. The Context overloads only turn the app locale into an isVi
 * flag and then delegate. On the server path, computeLocalTentative runs first and copy overrides
 * only the fields the server supplies, so everything else keeps its local value.
 */
package com.lorrorio.app

import android.content.Context
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable snapshot handed to the UI. Each ...Text/...Tone pair holds a display value and its
 * tone code, and each ...Json field holds a serialized JSON object or an empty string when there
 * is none.
 */
data class CheckResultDisplay(
    val resultId: String,
    val checkedAt: String,
    /** TRUE = kết quả từ server. */
    val isFromServer: Boolean,
    val isSavedOnServer: Boolean = false,
    val conclusionLevel: ConclusionLevel,
    val conclusionText: String,
    val summary: String,
    val model: String,          // "iPhone 15 Pro Max"
    val modelCode: String,      // Internal code e.g. "iPhone16,2"
    val storage: String,        // "256 GB"
    val color: String,
    val colorLabel: String,
    val imei: String,
    val meid: String,
    val serial: String,
    val icloudText: String,
    val icloudTone: String,
    val batt: String,
    val battTone: String,
    val componentsText: String,
    val componentsTone: String,
    val errorsText: String,
    val errorsTone: String,
    val rows: List<ResultRow>,
    val forensicJson: String,
    val scanMode: String = "quick",
    val activation: String = "",
    val manualChecksJson: String = "",
    val cosmeticInputJson: String = "",
    /** Ghi chú nội bộ. */
    val internalNote: String = "",
    /** Link xem lại trang Report. */
    val serverReportUrl: String = ""
) {
    companion object {
        // Mode lấy từ payload.mode; thiếu thì syslogEntries > 0 = full, còn lại quick.
        private fun modeFromPayload(payload: JSONObject): String {
            // Lowercasing lets "Full" or "QUICK" match. Any other value, or none, falls through to
            // inference; for example, mode "deep" with 3 syslogEntries gives "full".
            val m = payload.optString("mode", "").lowercase()
            if (m == "quick" || m == "full") return m
            val syslog = payload.optJSONArray("syslogEntries")
            // A missing syslogEntries array and an empty one both count as zero, which gives
            // "quick".
            return if ((syslog?.length() ?: 0) > 0) "full" else "quick"
        }

        // Mode lấy từ item.mode; thiếu thì suy ra từ cấu trúc:
        // bootReport có soDoanBoot > 0 HOẶC doanMoiNhat, hoặc forensicReport.bootFindings tồn tại = full.
        private fun modeFromHistoryItem(item: JSONObject): String {
            val m = item.optString("mode", "").lowercase()
            if (m == "quick" || m == "full") return m
            val boot = item.optJSONObject("bootReport")
            // A JSON null doanMoiNhat counts as absent. So {soDoanBoot: 0, doanMoiNhat: null}
            // gives no boot evidence, while soDoanBoot 2 alone is enough.
            val hasBoot = boot != null && (
                boot.optInt("soDoanBoot", 0) > 0 ||
                (boot.has("doanMoiNhat") && !boot.isNull("doanMoiNhat"))
            )
            val forensic = item.optJSONObject("forensicReport")
            val hasBootFindings = forensic != null && forensic.has("bootFindings") && !forensic.isNull("bootFindings")
            // Either boot evidence or a non-null bootFindings switches the result to "full"; both
            // missing means "quick".
            return if (hasBoot || hasBootFindings) "full" else "quick"
        }

        /**
         * Xây dựng CheckResultDisplay từ serverResp của server.
         */
        fun fromServerResponse(
            ctx: Context,
            payload: JSONObject,
            serverResp: JSONObject,
            resultId: String
        ): CheckResultDisplay {
            // Only the exact code "vi" selects Vietnamese text; every other locale code gets
            // English.
            return fromServerResponse(payload, serverResp, resultId, AppLocale.resolveEffectiveCode(ctx) == "vi")
        }

        fun fromServerResponse(
            payload: JSONObject,
            serverResp: JSONObject,
            resultId: String,
            isVi: Boolean = true
        ): CheckResultDisplay {
            // The local result is built first because it is the base for every field the server
            // leaves out, including identity fields such as model, IMEI, storage and scanMode.
            val localBase = computeLocalTentative(payload, resultId, isVi)
            
            val serverRows = parseRows(serverResp.optJSONArray("rows"), isVi)
            val serverConclusion = serverResp.optString("conclusion", "").trim()
            val serverSummary = serverResp.optString("summary", "").trim()
            // The blank checks below use the sanitized texts, so a server conclusion that
            // sanitizes to blank falls back to the local text.
            val cleanServerConclusion = sanitizeDisplayText(serverConclusion, isVi)
            val cleanServerSummary = sanitizeDisplayText(serverSummary, isVi)

            // deriveConclusionLevel receives the local level as its third argument, and its result
            // then goes through softenPanicOnlyFail together with the server's forensicReport
            // (null when that key is missing).
            val finalConclusionLevel = softenPanicOnlyFail(
                deriveConclusionLevel(cleanServerConclusion, serverRows, localBase.conclusionLevel),
                cleanServerConclusion,
                serverRows,
                serverResp.optJSONObject("forensicReport")
            )
            val finalConclusionText = if (cleanServerConclusion.isNotBlank()) cleanServerConclusion
                else localBase.conclusionText.replace(" (tạm)", "").replace(" (tentative)", "")
            val finalSummary = if (cleanServerSummary.isNotBlank()) cleanServerSummary else localBase.summary

            // Rows are replaced as a whole, never merged. An empty or missing server array keeps
            // every local row.
            val finalRows = if (serverRows.isNotEmpty()) serverRows else localBase.rows
            // Matching ignores case and takes the first hit in row order, so the row order decides
            // which row is used when several match.
            val serverComp = finalRows.firstOrNull { it.k.contains("Xác thực", true) || it.k.contains("Linh kiện", true) || it.k.contains("Component", true) || it.k.contains("Verification", true) }
            val finalCompText = serverComp?.v ?: localBase.componentsText
            val finalCompTone = serverComp?.tone ?: localBase.componentsTone

            val serverOnline = finalRows.firstOrNull { it.k.contains("Tra Online", true) || it.k.contains("Online Check", true) }
            // Online-check rows are excluded here so that a key such as "iCloud Online Check" is
            // not taken as the iCloud row itself.
            val serverIcloud = finalRows.firstOrNull { 
                (it.k.contains("iCloud", true) || it.k.contains("Account", true)) && 
                !(it.k.contains("Tra Online", true) || it.k.contains("Online Check", true))
            }
            val finalIcloudText = serverIcloud?.v ?: localBase.icloudText
            // The tone merges both rows by severity. For example, online "w" with iCloud "g" gives
            // "w", and "e" on either row wins over everything. If neither row has "e" or "w", the
            // iCloud row's tone is used before the online row's.
            val finalIcloudTone = when {
                serverOnline?.tone == "e" || serverIcloud?.tone == "e" -> "e" // Ưu tiên Đỏ
                serverOnline?.tone == "w" || serverIcloud?.tone == "w" -> "w" // Rồi đến Vàng
                serverIcloud != null -> serverIcloud.tone
                serverOnline != null -> serverOnline.tone
                else -> localBase.icloudTone
            }

            // The forensic JSON comes only from the server. When the server sends none, the field
            // becomes empty instead of keeping the local value.
            val srvForensic = serverResp.optJSONObject("forensicReport")
            // Lookup order is server, then payload, then (in the copy below) the local JSON.
            val srvManualChecks = serverResp.optJSONObject("manualChecks") ?: payload.optJSONObject("manualChecks")
            val srvCosmeticInput = serverResp.optJSONObject("cosmeticInput") ?: payload.optJSONObject("cosmeticInput")
            // The internal note falls back from the server to the payload to the local value, and
            // a blank value counts as missing at each step.
            val srvInternalNote = optNullableString(serverResp, "internalNote")
                .ifBlank { optNullableString(payload, "internalNote") }
                .ifBlank { localBase.internalNote }
            // Server keys are tried in the listed order before the shorter payload key list.
            // Whichever value wins is passed through normalizeServerUrl.
            val srvReportUrl = normalizeServerUrl(
                optNullableString(serverResp, "serverReportUrl", "reportUrl", "shareUrl", "publicUrl", "url")
                    .ifBlank { optNullableString(payload, "serverReportUrl", "reportUrl", "shareUrl") }
                    .ifBlank { localBase.serverReportUrl }
            )

            // isSavedOnServer is reset to false here, although isFromServer is true.
            return localBase.copy(
                isFromServer = true,
                isSavedOnServer = false,
                conclusionLevel = finalConclusionLevel,
                conclusionText = finalConclusionText,
                summary = finalSummary,
                icloudText = finalIcloudText,
                icloudTone = finalIcloudTone,
                componentsText = finalCompText,
                componentsTone = finalCompTone,
                forensicJson = srvForensic?.toString() ?: "",
                manualChecksJson = srvManualChecks?.toString() ?: localBase.manualChecksJson,
                cosmeticInputJson = srvCosmeticInput?.toString() ?: localBase.cosmeticInputJson,
                internalNote = srvInternalNote,
                serverReportUrl = srvReportUrl,
                rows = finalRows
            )
        }

        /**
         * Adapter cho HistoryScreen - chuyển từ history item JSON sang CheckResultDisplay
         */
        fun fromHistoryItem(ctx: Context, item: JSONObject): CheckResultDisplay =
            fromHistoryItem(item, AppLocale.resolveEffectiveCode(ctx) == "vi")

        fun fromHistoryItem(item: JSONObject, isVi: Boolean = true): CheckResultDisplay {
            // Each value tries a second key when the first is absent, for example "id" when there
            // is no "resultId", and "savedAt" when there is no "at".
            val resultId = item.optString("resultId", item.optString("id", ""))
            val checkedAt = item.optString("at", item.optString("savedAt", ""))
            val rawModel = item.optString("model", "")
            // The mapped name is used for display, while the raw value is kept unchanged as
            // modelCode.
            val modelStr = PhoneIdConfig.mapModelDisplay(rawModel)
            val modelCodeStr = rawModel
            // Blank or missing identifiers are shown as an em dash.
            val imei = item.optString("imei", "").ifBlank { "—" }
            val serial = item.optString("serial", "").ifBlank { "—" }
            
            val conclusion = item.optString("conclusion", "").trim()
            val summary = item.optString("summary", "").trim()
            val cleanConclusion = sanitizeDisplayText(conclusion, isVi)
            val cleanSummary = sanitizeDisplayText(summary, isVi)
            
            val rows = parseRows(item.optJSONArray("rows"), isVi)
            
            // History items have no local base, so PASS is the fallback level passed to
            // deriveConclusionLevel.
            val conclusionLevel = softenPanicOnlyFail(
                deriveConclusionLevel(cleanConclusion, rows, ConclusionLevel.PASS),
                cleanConclusion,
                rows,
                item.optJSONObject("forensicReport")
            )

            // Returns the first row whose k contains any of the keywords, ignoring case. The order
            // of the keywords gives no priority; only the row order does.
            fun find(kws: List<String>): ResultRow? = rows.firstOrNull { r -> kws.any { kw -> r.k.contains(kw, true) } }
            val icloudRow = find(listOf("iCloud", "Kích hoạt", "Activation", "Account"))
            val battRow = find(listOf("Pin", "Battery"))
            val compRow = find(listOf("Xác thực", "Màn hình", "Linh kiện", "Component", "Display", "Verification"))
            val syErrRow = find(listOf("Lỗi hệ thống", "ResetCounter", "System", "Stability", "Crash"))
            val modelRow = find(listOf("Mẫu máy", "Device Model"))

            val pending = if (isVi) "Xem chi tiết bên dưới" else "See details below"
            val checked = if (isVi) "Đã kiểm tra" else "Inspected"
            val none = if (isVi) "Không có" else "None"

            // The conclusion falls back to the summary, then to the localized "Inspected" text.
            val finalConclusion = cleanConclusion.ifBlank { cleanSummary.ifBlank { checked } }
            // Dung lượng: từ dòng Mẫu máy, rồi dòng Serial, rồi nandInfo.capacityGb, không có thì "—".
            val rawModelVal = modelRow?.v
            val extractedCapacity = (if (rawModelVal != null) {
                // Matches 2–4 digits, at most one whitespace character, then GB or TB. For
                // example, "Pro Max 256 GB" gives "256 GB" and "1TB" gives no match because it has
                // only one digit. Here the single whitespace is normalized to a plain space; the
                // Serial fallback does not do this.
                Regex("(\\d{2,4})\\s?(GB|TB)", RegexOption.IGNORE_CASE).find(rawModelVal)?.value?.replace(Regex("\\s+"), " ")
            } else null)
                ?: rows.firstNotNullOfOrNull { r -> if (r.k.contains("Serial", true)) Regex("(\\d{2,4})\\s?(GB|TB)", RegexOption.IGNORE_CASE).find(r.v)?.value else null }
                ?: run {
                    val nv = item.optJSONObject("forensicReport")?.optJSONObject("verification")?.optJSONObject("nandInfo")
                    val cap = nv?.optInt("capacityGb", 0) ?: 0
                    // A capacity of 2048 gives "2 TB", 1536 gives "1536 GB", and 0 or a missing
                    // nandInfo gives "—".
                    if (nv != null && cap > 0) if (cap >= 1024 && cap % 1024 == 0) "${cap/1024} TB" else "$cap GB" else "—"
                }

            // History results use fixed defaults. Color, colorLabel and meid are empty, a missing
            // row shows the pending text with tone "n", and missing errors show "None"/"Không có"
            // with tone "g".
            return CheckResultDisplay(
                resultId = resultId,
                checkedAt = checkedAt,
                isFromServer = true,
                isSavedOnServer = false,
                conclusionLevel = conclusionLevel,
                conclusionText = finalConclusion,
                summary = cleanSummary,
                model = modelStr,
                modelCode = modelCodeStr,
                storage = extractedCapacity,
                color = "",
                colorLabel = "",
                imei = imei,
                meid = "",
                serial = serial,
                icloudText = icloudRow?.v ?: pending,
                icloudTone = icloudRow?.tone ?: "n",
                batt = battRow?.v ?: pending,
                battTone = battRow?.tone ?: "n",
                componentsText = compRow?.v ?: pending,
                componentsTone = compRow?.tone ?: "n",
                errorsText = syErrRow?.v ?: none,
                errorsTone = syErrRow?.tone ?: "g",
                rows = rows,
                forensicJson = item.optJSONObject("forensicReport")?.toString() ?: "",
                scanMode = modeFromHistoryItem(item),
                manualChecksJson = item.optJSONObject("manualChecks")?.toString()
                    ?: item.optJSONObject("raw")?.optJSONObject("manualChecks")?.toString() ?: "",
                cosmeticInputJson = item.optJSONObject("cosmeticInput")?.toString()
                    ?: item.optJSONObject("raw")?.optJSONObject("cosmeticInput")?.toString() ?: "",
                internalNote = optNullableString(item, "internalNote")
                    .ifBlank { optNullableString(item.optJSONObject("raw"), "internalNote") },
                serverReportUrl = normalizeServerUrl(
                    optNullableString(item, "serverReportUrl", "reportUrl", "shareUrl", "publicUrl", "url")
                        .ifBlank { optNullableString(item.optJSONObject("raw"), "serverReportUrl", "reportUrl", "shareUrl") }
                )
            )
        }

        /**
         * Context convenience overload that turns the app locale into isVi with the same "vi"
         * test.
         */
        fun parseRows(ctx: Context, arr: JSONArray?): List<ResultRow> =
            parseRows(arr, AppLocale.resolveEffectiveCode(ctx) == "vi")
    }
}
