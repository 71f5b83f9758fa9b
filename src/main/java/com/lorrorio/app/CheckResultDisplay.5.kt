/*
 * Holds one phone check result in display-ready form and builds it from a cached JSON object or
 * from a locally computed tentative payload. fromCacheJson maps stored keys onto the constructor's
 * fields and fills absent values with defaults, choosing Vietnamese or English fallback wording
 * through the isVi flag. The context-based computeLocalTentative only resolves that flag from the
 * app locale and then hands the work to an overload that takes the flag directly.
 */
package com.lorrorio.app

import android.content.Context
import org.json.JSONObject

/**
 * Every field except resultId, checkedAt and uploaded has a default, so a partial result can be
 * built. The tone fields are short codes kept apart from their texts.
 */
data class CheckResultDisplay(
    val resultId: String,
    val checkedAt: String,
    val uploaded: Boolean,
    val isTentative: Boolean = false,
    val conclusionLevel: ConclusionLevel = ConclusionLevel.WARN,
    val conclusionText: String = "",
    val summary: String = "",
    val modelText: String = "",
    val productType: String = "",
    val capacityText: String = "",
    val colorText: String = "",
    val iosText: String = "",
    val imeiText: String = "",
    val imei2Text: String = "",
    val serialText: String = "",
    val accountLockText: String = "",
    val accountLockTone: String = "",
    val batteryText: String = "",
    val batteryTone: String = "",
    val componentsText: String = "",
    val componentsTone: String = "",
    val systemErrorText: String = "",
    val systemErrorTone: String = "",
    val rows: List<ResultRow> = emptyList(),
    val reportJson: String = "",
    val checkMode: String = "",
    val bootCapture: String = "",
    /** Raw JSON of the manual check selections. */
    val manualChecksJson: String = "",
    /** Raw JSON of the cosmetic condition entries. */
    val cosmeticInputJson: String = "",
    /** Internal grading note, if any. */
    val internalNote: String? = null,
    /** Full server report URL, read from `serverReportUrl`, `reportUrl` or `shareUrl`;
     *  null when none of them is present. */
    val serverReportUrl: String? = null,
) {
    /**
     * Both factories take a language flag (or derive one), because fallback strings are picked per
     * language at build time rather than at render time.
     */
    companion object {

        /**
         * Several cache keys differ from field names: savedAt feeds checkedAt, modelDisplay feeds
         * modelText, storageText feeds capacityText, icloudText feeds accountLockText, and
         * forensicReportJson feeds reportJson. Texts that pass through sanitizeDisplayText are
         * checked again with ifBlank. A stored value that ends up blank is therefore replaced too,
         * not only a missing key. For example, an empty componentsText becomes "Unknown" in
         * English. imeiText and serialText fall back to "—" only when their keys are absent.
         */
        fun fromCacheJson(obj: JSONObject, isVi: Boolean): CheckResultDisplay = CheckResultDisplay(
            resultId = obj.optString("resultId", ""),
            checkedAt = obj.optString("savedAt", ""),
            uploaded = obj.optBoolean("uploaded", false),
            isTentative = obj.optBoolean("isTentative", false),
            conclusionLevel = runCatching {
                // valueOf is case-sensitive and throws on unknown names, so a stored "warn" or an
                // unrecognised level becomes WARN instead of failing the whole parse.
                ConclusionLevel.valueOf(obj.optString("conclusionLevel", "WARN"))
            }.getOrDefault(ConclusionLevel.WARN),
            conclusionText = sanitizeDisplayText(obj.optString("conclusionText", ""), isVi),
            summary = sanitizeDisplayText(obj.optString("summary", ""), isVi),
            modelText = obj.optString("modelDisplay", "iPhone"),
            productType = obj.optString("productType", ""),
            capacityText = obj.optString("storageText", ""),
            colorText = obj.optString("colorText", ""),
            iosText = obj.optString("iosVersion", ""),
            imeiText = obj.optString("imei", "—"),
            imei2Text = obj.optString("imei2", ""),
            serialText = obj.optString("serial", "—"),
            accountLockText = sanitizeDisplayText(obj.optString("icloudText", if (isVi) "Chưa xác định" else "Unknown"), isVi)
                .ifBlank { if (isVi) "Chưa xác định" else "Unknown" },
            accountLockTone = obj.optString("icloudTone", "n"),
            batteryText = obj.optString("batteryText", "—")
                .let { sanitizeDisplayText(it, isVi) }
                .ifBlank { "—" },
            batteryTone = obj.optString("batteryTone", "n"),
            componentsText = sanitizeDisplayText(obj.optString("componentsText", if (isVi) "Chưa xác định" else "Unknown"), isVi)
                .ifBlank { if (isVi) "Chưa xác định" else "Unknown" },
            componentsTone = obj.optString("componentsTone", "n"),
            systemErrorText = sanitizeDisplayText(obj.optString("systemErrorText", if (isVi) "Không có" else "None"), isVi)
                .ifBlank { if (isVi) "Không có" else "None" },
            systemErrorTone = obj.optString("systemErrorTone", "g"),
            rows = parseRows(obj.optJSONArray("rows"), isVi),
            reportJson = obj.optString("forensicReportJson", ""),
            checkMode = obj.optString("checkMode", ""),
            bootCapture = obj.optString("bootCapture", ""),
            manualChecksJson = obj.optString("manualChecksJson", ""),
            cosmeticInputJson = obj.optString("cosmeticInputJson", ""),
            internalNote = optNullableString(obj, "internalNote"),
            serverReportUrl = normalizeServerUrl(
                optNullableString(obj, "serverReportUrl", "reportUrl", "shareUrl")
            ),
        )

        /**
         * Computes a tentative result, using Vietnamese text when the effective locale is "vi".
         */
        fun computeLocalTentative(ctx: Context, payload: JSONObject, resultId: String): CheckResultDisplay {
            // Only the exact code "vi" selects Vietnamese. Any other resolved code, such as "en",
            // gives English text.
            val isVi = AppLocale.resolveEffectiveCode(ctx) == "vi"
            // The Context is used only to pick the language; all result building happens in the
            // three-argument overload.
            return computeLocalTentative(payload, resultId, isVi)
        }
    }
}
