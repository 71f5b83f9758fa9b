/*
 * Turns device check results into a short multi-line text summary and into a field-by-field
 * comparison of two saved checks. The comparison first diffs fixed fields (serial, OS version,
 * account/lock text, battery, system stability). It then pairs the detail rows of both checks
 * through a canonical key index, and finally compares the cosmetic grade. Each diff item gets a
 * changed flag and one of the severities "ok", "neutral", "warn" or "bad". Severity comes from the
 * newer check's tone codes ("e", "w", "g") plus rules on serials, battery figures and grade rank.
 * The object keeps no mutable state, so calls are independent of each other and of call order.
 */
package com.lorrorio.app

import org.json.JSONObject

object ReportCompareHelper {

    /**
     * Captures a dotted version number after "iOS" in any case, e.g. "iOS 17.4.1" yields group 1 =
     * "17.4.1".
     */
    private val reIosVer = Regex("""(?i)\biOS\s*([0-9]+(?:\.[0-9]+)*)""")
    /**
     * Captures the integer before "lần sạc" or "cycle"/"cycles", e.g. "512 cycles" yields 512.
     */
    private val reCycles = Regex("""(?i)(\d+)\s*(?:lần sạc|cycles?)""")
    /**
     * Captures one to three digits followed by "%" after a battery keyword, e.g. "battery 87%"
     * yields 87; only the first match in a text is used.
     */
    private val reRealBatPct = Regex("""(?i)(?:thực tế|real|pin|battery)\s*(\d{1,3})%""")



    // ── Five-line report summary ──

    fun buildCompactFiveLineSummary(
        result: CheckResultDisplay,
        isVi: Boolean,
        cosmeticGrade: String = "",
        manualPass: Int = 0,
        manualFail: Int = 0,
        manualTotal: Int = 0
    ): String {
        val dash = "—"
        // A blank model after sanitizing falls back to "iPhone" so line one is never empty.
        val modelDisplay = cleanText(result.modelDisplay, isVi).ifBlank { "iPhone" }
        val storageVal = cleanOptional(result.storageText, isVi)
        val colorVal = cleanOptional(result.colorText, isVi)
        // The "iOS " prefix is added only if the value doesn't already start with it in any case,
        // so "17.4" becomes "iOS 17.4" while an unstripped "IOS 17" is kept as is.
        val iosVal = extractIosVersion(result).let {
            if (it.isEmpty()) "" else if (it.startsWith("iOS", true)) it else "iOS $it"
        }
        // Missing optional parts are dropped rather than shown as dashes, e.g. no color gives
        // "iPhone 13 · 128GB · iOS 17.4" with no empty separator.
        val line1 = listOfNotNull(
            modelDisplay,
            storageVal.takeIf { it.isNotEmpty() },
            colorVal.takeIf { it.isNotEmpty() },
            iosVal.takeIf { it.isNotEmpty() }
        ).joinToString(" · ")

        // IMEI and serial are only trimmed, not sanitized; a blank value shows the dash.
        val line2 = "IMEI: ${result.imei.trim().ifBlank { dash }} · Serial: ${result.serial.trim().ifBlank { dash }}"
        val cleanBattery = cleanText(result.batteryText, isVi).ifBlank { dash }
        val line3 = if (isVi) "Pin: $cleanBattery" else "Battery: $cleanBattery"
        val cleanComp = cleanText(result.componentsText, isVi).ifBlank { dash }
        val cleanSys = cleanText(result.systemErrorText, isVi).ifBlank { dash }
        val line4 = if (isVi) "Linh kiện & Hệ thống: $cleanComp · $cleanSys" else "Components & System: $cleanComp · $cleanSys"
        val cleanIcloud = cleanText(result.icloudText, isVi).ifBlank { dash }
        val line5 = if (isVi) "Tài khoản / Khóa: $cleanIcloud" else "Account / Lock: $cleanIcloud"

        val lines = mutableListOf(line1, line2, line3, line4, line5)
        // An explicit cosmeticGrade argument wins over the grade parsed from the stored JSON;
        // either one is then normalized to "Grade X".
        val cosmeticResolved = normalizeGradeLabel(cosmeticGrade.trim().ifBlank { parseCosmeticGrade(result.cosmeticInputJson) })
        // The sixth line appears when any manual count is positive, even if the total is zero.
        val hasManualCounts = manualTotal > 0 || manualPass > 0 || manualFail > 0
        if (cosmeticResolved.isNotEmpty() || hasManualCounts) {
            val cosmeticSegment = buildString {
                if (cosmeticResolved.isNotEmpty()) {
                    append(if (isVi) "Ngoại hình " else "Cosmetic ")
                    append(cosmeticResolved)
                }
                if (hasManualCounts) {
                    // The separator is written only when the cosmetic part was appended first.
                    if (isNotEmpty()) append(" · ")
                    // A non-positive total falls back to 37, e.g. pass 30, fail 2, total 0 prints
                    // "30/37 (failed 2)".
                    val total = if (manualTotal > 0) manualTotal else 37
                    if (isVi) {
                        append("MyPhone Đạt $manualPass/$total (lỗi $manualFail)")
                    } else {
                        append("MyPhone Passed $manualPass/$total (failed $manualFail)")
                    }
                }
            }
            lines.add(cosmeticSegment)
        }
        return lines.joinToString("\n")
    }

    // ── Report comparison ──────────────────────────────────────────


    fun compareResults(
        older: CheckResultDisplay,
        newer: CheckResultDisplay
    ): CompareSummary {
        // Items are appended in a fixed order: five core fields, then matched detail rows, then
        // the cosmetic grade if any.
        val items = mutableListOf<CompareDiffItem>()

        val oldSerial = normalizeDisplay(older.serial)
        val newSerial = normalizeDisplay(newer.serial)
        val serialChanged = !equalsNormalized(oldSerial, newSerial, ignoreCase = true)
        // A change between two real serials is "bad"; a change where one side is a placeholder
        // (blank, dash, N/A) is only "warn".
        val serialSeverity = when {
            !serialChanged -> "ok"
            hasRealValue(oldSerial) && hasRealValue(newSerial) -> "bad"
            else -> "warn"
        }
        items.add(CompareDiffItem("Serial máy", "Device Serial", oldSerial, newSerial, serialChanged, serialSeverity))

        // Both sides are wrapped as "iOS x" before comparing case-insensitively; when both
        // versions are missing, both become "—" and count as unchanged.
        val oldIos = normalizeDisplay(extractIosVersion(older).let { if (it.isNotEmpty()) "iOS $it" else "" })
        val newIos = normalizeDisplay(extractIosVersion(newer).let { if (it.isNotEmpty()) "iOS $it" else "" })
        val iosChanged = !equalsNormalized(oldIos, newIos, ignoreCase = true)
        items.add(CompareDiffItem("Hệ điều hành", "OS Version", oldIos, newIos, iosChanged, if (iosChanged) "neutral" else "ok"))

        val oldIcloud = normalizeDisplay(older.icloudText)
        val newIcloud = normalizeDisplay(newer.icloudText)
        // Account text is compared case-sensitively, and a change takes its severity from the
        // newer check's tone alone.
        val icloudChanged = !equalsNormalized(oldIcloud, newIcloud, ignoreCase = false)
        val icloudSeverity = if (!icloudChanged) "ok" else {
            when (newer.icloudTone) { "e" -> "bad"; "w" -> "warn"; else -> "neutral" }
        }
        items.add(CompareDiffItem("Tài khoản / iCloud / MDM", "Account / iCloud / MDM", oldIcloud, newIcloud,
            icloudChanged, icloudSeverity))

        val oldBat = normalizeDisplay(older.batteryText)
        val newBat = normalizeDisplay(newer.batteryText)
        val batChanged = !equalsNormalized(oldBat, newBat, ignoreCase = false)
        // Battery severity also looks inside the texts for cycle counts and percentages, not only
        // at the tone.
        val batSeverity = evaluateBatteryChangeSeverity(oldBat, newBat, batChanged, newer.batteryTone)
        items.add(CompareDiffItem("Pin", "Battery", oldBat, newBat, batChanged, batSeverity))

        val oldSys = normalizeDisplay(older.systemErrorText)
        val newSys = normalizeDisplay(newer.systemErrorText)
        val sysChanged = !equalsNormalized(oldSys, newSys, ignoreCase = false)
        val sysSeverity = if (!sysChanged) "ok" else {
            when (newer.systemErrorTone) { "e" -> "bad"; "w" -> "warn"; else -> "neutral" }
        }
        items.add(CompareDiffItem("Độ ổn định / Sập nguồn", "System Stability / Crashes", oldSys, newSys,
            sysChanged, sysSeverity))

        // Detail rows add items only for keys present in both checks.
        appendMatchedRowDiffs(older.rows, newer.rows, items)

        val oldGrade = parseCosmeticGrade(older.cosmeticInputJson)
        val newGrade = parseCosmeticGrade(newer.cosmeticInputJson)
        // The grade item is added only when at least one check has a parseable grade; a missing
        // side displays "—".
        if (oldGrade.isNotEmpty() || newGrade.isNotEmpty()) {
            val oldGradeDisp = if (oldGrade.isNotEmpty()) "Grade $oldGrade" else "—"
            val newGradeDisp = if (newGrade.isNotEmpty()) "Grade $newGrade" else "—"
            val gradeChanged = !oldGrade.equals(newGrade, ignoreCase = true)
            val gradeSeverity = evaluateCosmeticSeverity(oldGrade, newGrade, gradeChanged)
            items.add(CompareDiffItem("Hạng ngoại hình", "Cosmetic Grade", oldGradeDisp, newGradeDisp,
                gradeChanged, gradeSeverity))
        }

        // Prefers the newer IMEI, then the older one, then "—", skipping placeholder values on
        // either side.
        val imei = newer.imei.trim().let {
            if (hasRealValue(it)) it else older.imei.trim().let { o -> if (hasRealValue(o)) o else "—" }
        }
        val model = newer.modelDisplay.trim().ifBlank { older.modelDisplay.trim().ifBlank { "iPhone" } }
        // Besides the items, the summary carries the count of changed items and the count of
        // changed items rated "bad".
        return CompareSummary(
            imei,
            model,
            older.savedAt,
            newer.savedAt,
            items.count { it.changed },
            items.count { it.changed && it.severity == "bad" },
            items
        )
    }


    /**
     * Describes how a row key maps to a shared id; skipDuplicateCore marks rows already covered by
     * the fixed fields in compareResults.
     */
    private data class CanonicalRowSpec(
        val id: String,
        val labelVi: String,
        val labelEn: String,
        val isHardwarePart: Boolean,
        val isOnlineOrVerify: Boolean,
        val skipDuplicateCore: Boolean = false
    )

    /**
     * Branches are tested in order and the first match wins. A key containing both "camera" and
     * "face id" maps to part_camera. An "icloud online check" key skips core_icloud and lands on
     * check_online. Core rows keep the raw key as their label, while part and check rows get fixed
     * bilingual labels.
     */
    private fun resolveCanonicalRow(rawKey: String): CanonicalRowSpec? {
        val k = rawKey.trim().lowercase()
        if (k.isEmpty()) return null
        return when {
            k == "mẫu máy" || k == "device model" ->
                CanonicalRowSpec("core_model", rawKey, rawKey, false, false, skipDuplicateCore = true)
            k == "imei / serial" || k.contains("định danh phần cứng") || k.contains("hardware identifiers")
                || k.contains("định danh cáp") ->
                CanonicalRowSpec("core_id", rawKey, rawKey, false, false, skipDuplicateCore = true)
            (k.contains("icloud") || k.contains("account & device")) && !k.contains("tra online") && !k.contains("online check") ->
                CanonicalRowSpec("core_icloud", rawKey, rawKey, false, false, skipDuplicateCore = true)
            // Tested before the battery-serial branch, so only keys that mention real battery or
            // battery health become core_battery.
            k.contains("pin thực tế") || k.contains("real battery") || k.contains("battery health") ->
                CanonicalRowSpec("core_battery", rawKey, rawKey, false, false, skipDuplicateCore = true)
            k.contains("lỗi hệ thống") || k.contains("system logs") || k.contains("độ ổn định") || k.contains("system stability") ->
                CanonicalRowSpec("core_system", rawKey, rawKey, false, false, skipDuplicateCore = true)
            k.contains("sn màn hình") || k.contains("mã màn hình") || k.contains("display serial")
                || k.contains("màn hình 3 lớp") || k.contains("3-layer display") ->
                CanonicalRowSpec("part_display", "Mã màn hình", "Display Serial", true, false)
            k.contains("sn quả pin") || k.contains("sn pin") || k.contains("battery serial") ->
                CanonicalRowSpec("part_battery_sn", "SN Quả Pin", "Battery Serial", true, false)
            // Any key mentioning camera stops here, ahead of the Face ID, storage and online-check
            // branches.
            k.contains("camera") ->
                CanonicalRowSpec("part_camera", "SN Cụm Camera", "Camera Module Serials", true, false)
            k.contains("face id") || k.contains("biometric") || k.contains("lidar") || k.contains("tiệm cận") || k.contains("proximity") ->
                CanonicalRowSpec("part_faceid", "SN Face ID · LiDAR · Tiệm cận", "Face ID · LiDAR · Proximity Serials", true, false)
            k.contains("nand") || k.contains("bộ nhớ") || k.contains("storage") || k.contains("chip nhớ") ->
                CanonicalRowSpec("part_storage", "Bộ nhớ (NAND)", "Storage (NAND)", true, false)
            k.contains("mlb") || k.contains("bo mạch") || k.contains("logic board") ->
                CanonicalRowSpec("part_mlb", "Bo mạch chủ (MLB)", "Logic Board (MLB)", true, false)
            k.contains("baseband") || k.contains("mạch sóng") ->
                CanonicalRowSpec("part_baseband", "Mạch sóng di động", "Cellular Baseband", true, false)
            // Online-check keys reach this branch only if no earlier part keyword matched, e.g.
            // "tra online camera" is already part_camera.
            k.contains("tra online") || k.contains("online check") ->
                CanonicalRowSpec("check_online", "Tra Online", "Online Check", false, true)
            k.contains("xác thực linh kiện") || k.contains("component verification") || k.contains("component boot") ->
                CanonicalRowSpec("check_comp_verify", "Xác thực linh kiện", "Component Verification", false, true)
            k.contains("iccid") || k.contains("sim &") ->
                CanonicalRowSpec("info_sim", "SIM & Số ICCID", "SIM & ICCID", false, false)
            else -> null
        }
    }

    /**
     * matchKey is the canonical id or the "raw:" key that pairs a row across two checks.
     */
    private data class IndexedRow(
        val matchKey: String,
        val labelVi: String,
        val labelEn: String,
        val row: ResultRow,
        val isHardwarePart: Boolean,
        val isOnlineOrVerify: Boolean
    )

    /**
     * Keys are kept in first-seen order and the first row per key wins; later duplicates are
     * ignored.
     */
    private fun indexRows(rows: List<ResultRow>): LinkedHashMap<String, IndexedRow> {
        val map = LinkedHashMap<String, IndexedRow>()
        for (r in rows) {
            val rawKey = r.k.trim()
            if (rawKey.isEmpty()) continue
            val spec = resolveCanonicalRow(rawKey)
            if (spec != null) {
                // Core rows are left out because compareResults diffs those values from dedicated
                // fields.
                if (spec.skipDuplicateCore) continue
                if (!map.containsKey(spec.id)) {
                    map[spec.id] = IndexedRow(
                        spec.id, spec.labelVi, spec.labelEn, r,
                        spec.isHardwarePart, spec.isOnlineOrVerify
                    )
                }
                continue
            }
            // Unrecognized keys are matched by lowercased, whitespace-collapsed text, e.g. "Touch
            // ID" becomes "raw:touch id".
            val normKey = "raw:${rawKey.lowercase().replace(reWhitespace, " ")}"
            if (!map.containsKey(normKey)) {
                map[normKey] = IndexedRow(normKey, rawKey, rawKey, r, false, false)
            }
        }
        return map
    }

    private fun appendMatchedRowDiffs(
        olderRows: List<ResultRow>,
        newerRows: List<ResultRow>,
        out: MutableList<CompareDiffItem>
    ) {
        val oldMap = indexRows(olderRows)
        val newMap = indexRows(newerRows)
        // Iterating the newer map makes output follow the newer check's row order; rows present in
        // only one check produce nothing.
        for ((key, newEntry) in newMap) {
            val oldEntry = oldMap[key] ?: continue
            val oldVal = normalizeDisplay(oldEntry.row.v)
            val newVal = normalizeDisplay(newEntry.row.v)
            // Hardware serials compare case-insensitively, while other rows must match case
            // exactly.
            val changed = !equalsNormalized(oldVal, newVal, ignoreCase = newEntry.isHardwarePart)
            val severity = when {
                !changed -> "ok"
                // As with the device serial, two different real part values are "bad", and a
                // change involving a placeholder is "warn".
                newEntry.isHardwarePart -> {
                    if (hasRealValue(oldVal) && hasRealValue(newVal)) "bad" else "warn"
                }
                newEntry.isOnlineOrVerify -> {
                    when {
                        newEntry.row.tone == "e" -> "bad"
                        newEntry.row.tone == "w" -> "warn"
                        // Losing a "g" tone counts as "bad" even without an error tone, e.g. old
                        // "g" and new "" yields "bad"; "e" and "w" are checked first.
                        oldEntry.row.tone == "g" && newEntry.row.tone != "g" -> "bad"
                        else -> "warn"
                    }
                }
                else -> when (newEntry.row.tone) {
                    "e" -> "bad"
                    "w" -> "warn"
                    else -> "neutral"
                }
            }
            out.add(CompareDiffItem(newEntry.labelVi, newEntry.labelEn, oldVal, newVal, changed, severity))
        }
    }

    /**
     * Checks in order: error tone; cycle count going down (e.g. 500 to 120); real percentage
     * rising by five or more (e.g. 85 to 91); warning tone. Otherwise the change is "neutral".
     */
    private fun evaluateBatteryChangeSeverity(oldBat: String, newBat: String, changed: Boolean, newerTone: String?): String {
        if (!changed) return "ok"
        if (newerTone == "e") return "bad"
        val oldCycles = reCycles.find(oldBat)?.groupValues?.getOrNull(1)?.toIntOrNull()
        val newCycles = reCycles.find(newBat)?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (oldCycles != null && newCycles != null && newCycles < oldCycles) return "bad"
        val oldPct = reRealBatPct.find(oldBat)?.groupValues?.getOrNull(1)?.toIntOrNull()
        val newPct = reRealBatPct.find(newBat)?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (oldPct != null && newPct != null && newPct - oldPct >= 5) return "bad"
        if (newerTone == "w") return "warn"
        return "neutral"
    }

    /**
     * Ranks run A+ = 5 down to D = 1, so A to C (drop 2) is "bad", B to C is "warn" and C to D is
     * "bad". An improvement or an unranked grade is "neutral".
     */
    private fun evaluateCosmeticSeverity(oldGrade: String, newGrade: String, changed: Boolean): String {
        if (!changed) return "ok"
        val oldRank = COSMETIC_RANK[oldGrade.uppercase()]
        val newRank = COSMETIC_RANK[newGrade.uppercase()]
        if (oldRank != null && newRank != null) {
            val drop = oldRank - newRank
            if (drop >= 2 || (drop >= 1 && newGrade.equals("D", ignoreCase = true))) return "bad"
            if (drop >= 1) return "warn"
        }
        return "neutral"
    }

    private val COSMETIC_RANK = mapOf(
        "A+" to 5, "A" to 4, "B" to 3, "C" to 2, "D" to 1
    )

    /**
     * Accepts two JSON shapes. A per-part form gives "D" on a crack, otherwise the worst ranked
     * part grade, with missing parts counted as A+; e.g. screen "b", back "A" and no frame gives
     * "B". A plain form reads "grade" or "cosmeticGrade". Malformed JSON yields "".
     */
    internal fun parseCosmeticGrade(cosmeticInputJson: String): String {
        val raw = cosmeticInputJson.trim()
        if (raw.isEmpty()) return ""
        return try {
            val obj = JSONObject(raw)
            when {
                obj.has("hasCrackOrBend") || obj.has("screenScratch") ||
                    obj.has("backCamScratch") || obj.has("frameDent") -> {
                    if (obj.optBoolean("hasCrackOrBend", false)) "D" else {
                        val screen = obj.optString("screenScratch", "A+").trim().uppercase()
                        val backCam = obj.optString("backCamScratch", "A+").trim().uppercase()
                        val frame = obj.optString("frameDent", "A+").trim().uppercase()
                        // The worst (lowest-ranked) of the known part grades
                        listOf(screen, backCam, frame)
                            .filter { COSMETIC_RANK.containsKey(it) }
                            .minByOrNull { COSMETIC_RANK[it] ?: 5 }
                            .orEmpty()
                    }
                }
                else -> {
                    // "cosmeticGrade" is read only as the fallback when "grade" is absent; a
                    // leading "Grade "/"grade " is removed before uppercasing.
                    obj.optString("grade", obj.optString("cosmeticGrade", ""))
                        .trim().removePrefix("Grade ").removePrefix("grade ").trim().uppercase()
                }
            }
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * The dedicated iosVersion field wins if it holds a real value. Otherwise the first row whose
     * key mentions ios, hđh, "os &" or mlb and whose value contains a version supplies it.
     */
    private fun extractIosVersion(result: CheckResultDisplay): String {
        val direct = result.iosVersion.trim()
        if (hasRealValue(direct)) {
            // An "iOS" prefix in any casing is stripped, so callers add their own once.
            return (if (direct.startsWith("ios", true)) direct.substring(3) else direct).trim()
        }
        for (r in result.rows) {
            val k = r.k.lowercase()
            if (!k.contains("ios") && !k.contains("hđh") && !k.contains("os &") && !k.contains("mlb")) continue
            reIosVer.find(r.v)?.let { return it.groupValues[1] }
        }
        return ""
    }



    private val reWhitespace = Regex("""\s+""")

    /**
     * Turns "grade b" into "Grade B" and "a+" into "Grade A+"; substring(6) skips the six
     * characters of "grade ".
     */
    private fun normalizeGradeLabel(rawGrade: String): String {
        val g = rawGrade.trim()
        if (g.isEmpty()) return ""
        val letter = if (g.startsWith("grade ", ignoreCase = true)) {
            g.substring(6).trim()
        } else {
            g
        }
        return "Grade ${letter.uppercase()}"
    }

    /**
     * Sanitizes through CheckResultDisplay first, then collapses runs of whitespace to single
     * spaces.
     */
    private fun cleanText(raw: String, isVi: Boolean): String =
        reWhitespace.replace(CheckResultDisplay.sanitizeDisplayText(raw, isVi), " ").trim()

    /**
     * Placeholder values become empty so the summary's first line drops them.
     */
    private fun cleanOptional(raw: String, isVi: Boolean): String {
        val cleaned = cleanText(raw, isVi)
        return if (hasRealValue(cleaned)) cleaned else ""
    }

    /**
     * Empty text becomes "—", so two missing values compare equal and display a dash.
     */
    private fun normalizeDisplay(raw: String): String =
        raw.replace(reWhitespace, " ").trim().ifEmpty { "—" }

    /**
     * Blank, "—", "-" and "N/A" in any case count as no value.
     */
    private fun hasRealValue(v: String): Boolean {
        val t = v.trim()
        return t.isNotEmpty() && t != "—" && t != "-" && !t.equals("N/A", ignoreCase = true)
    }

    /**
     * Both sides are whitespace-collapsed before comparing, so differences only in spacing never
     * count as changes.
     */
    private fun equalsNormalized(a: String, b: String, ignoreCase: Boolean): Boolean =
        reWhitespace.replace(a, " ").trim().equals(reWhitespace.replace(b, " ").trim(), ignoreCase)
}
