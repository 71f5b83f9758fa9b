/*
 * Builds a display-ready, bilingual check result from a device JSON payload before any server
 * verdict exists. computeLocalTentative reads four payload sections and the authCp array. It
 * derives a status text and a tone code for iCloud, battery, components and system logs. It
 * collects fail, warn and info sentences to pick a ConclusionLevel and a detail paragraph, and
 * assembles an ordered list of ResultRow entries. Every text branch has a Vietnamese and an
 * English variant chosen by isVi, and the returned instance leaves serverConclusion, serverSummary
 * and serverUpdatedAtIso at null.
 */
package com.lorrorio.app

import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable snapshot of one check result. Each status string is paired with a tone code string,
 * and rows carries the same data in display order. The server-side fields are optional and default
 * to null, and mode defaults to "instant_result".
 */
data class CheckResultDisplay(
    val resultId: String,
    val generatedAtIso: String,
    val connected: Boolean,
    val processing: Boolean,
    val conclusionLevel: ConclusionLevel,
    val conclusionDetail: String,
    val summary: String,
    val deviceDisplay: String,
    val modelCode: String,
    val storage: String,
    val color: String,
    val iosVersion: String,
    val imei: String,
    val imei2: String,
    val serial: String,
    val icloudStatus: String,
    val icloudTone: String,
    val batteryStatus: String,
    val batteryTone: String,
    val componentStatus: String,
    val componentTone: String,
    val systemErrors: String,
    val systemErrorTone: String,
    val rows: List<ResultRow>,
    val serverConclusion: String? = null,
    val mode: String = "instant_result",
    val bootCapture: String = "",
    val serverSummary: String? = null,
    val serverUpdatedAtIso: String? = null,
    val note: String? = null,
    val reportPath: String? = null,
) {
    /**
     * Holds only the stateless builder, so a result can be produced without an existing instance.
     */
    companion object {
        // Turns a device payload into a tentative local result: model, storage, iCloud,
        // battery, component and system lines plus the diagnostic rows.
        fun computeLocalTentative(
            payload: JSONObject,
            resultId: String,
            isVi: Boolean,
        ): CheckResultDisplay {
            // Each section falls back to an empty JSONObject or JSONArray when it is missing or of
            // the wrong type, so later opt calls return their defaults instead of failing. An
            // empty payload therefore yields PASS, an unknown iCloud state and "—" placeholders.
            val ts = payload.optJSONObject("thongSo") ?: JSONObject()
            val ql = payload.optJSONObject("quanLy") ?: JSONObject()
            val pin = payload.optJSONObject("pin") ?: JSONObject()
            val lk = payload.optJSONObject("linhKien") ?: JSONObject()
            val authCp = payload.optJSONArray("authCp") ?: JSONArray()

            val rawProductType = ts.optString("productType", "")
            // modelName is only used for display text; the raw productType is what later goes into
            // modelCode.
            val modelName = PhoneIdConfig.mapModelDisplay(rawProductType)
            val modelNum = ts.optString("modelNumber", "")
            val reg = ts.optString("region", "")
            // Number and region are concatenated with no separator, e.g. "AB123" and "X/A" give
            // "AB123X/A" and a display of "Name (AB123X/A)". When both are empty the display is
            // the model name alone.
            val modelCodeStr = "${modelNum}${reg}".trim()
            val deviceDisplay = if (modelCodeStr.isNotEmpty()) "$modelName ($modelCodeStr)" else modelName

            val gb = ts.optInt("dungLuongGb", 0)
            // Zero, negative or missing capacity shows "—", which the Device Model row later
            // leaves out.
            val storageText = if (gb > 0) "$gb GB" else "—"
            val colorText = ts.optString("deviceColor", "").trim()
            val iosText = ts.optString("iosVersion", "").trim()
            // IMEI and serial fall back to "—" when blank, but imei2 stays raw so the IMEI row
            // adds its IMEI2 part only when it is non-blank.
            val imeiText = ts.optString("imei", "").ifBlank { "—" }
            val imei2Text = ts.optString("imei2", "")
            val serialText = ts.optString("serial", "").ifBlank { "—" }

            // iCloud
            val rawLock: Boolean? = when {
                // has() is also true for an explicit JSON null, so isNull is checked too. ts is
                // read before ql, and the lock stays null (unknown) when neither holds a real
                // value.
                ts.has("khoaKichHoat") && !ts.isNull("khoaKichHoat") -> ts.optBoolean("khoaKichHoat")
                ql.has("khoaKichHoat") && !ql.isNull("khoaKichHoat")  -> ql.optBoolean("khoaKichHoat")
                else -> null
            }
            // The ts value is used unless it is blank, in which case ql is tried.
            val licaposApple = ts.optString("appleIdChe", "").ifBlank { ql.optString("appleIdChe", "") }
            val supervised = ql.optBoolean("supervised", false)
            val toChucGiamSat = ql.optString("toChucGiamSat", "").trim()

            // Branch order matters. An account together with a true lock gets the combined text,
            // and an account alone still gets "w". Only an explicit false lock with no account
            // gives "g", and a null lock with no account gives "n".
            val (baseIcloudStatus, baseIcloudTone) = if (isVi) {
                when {
                    licaposApple.isNotEmpty() && rawLock == true -> "Đang đăng nhập iCloud ($licaposApple · Find My bật)" to "w"
                    licaposApple.isNotEmpty() -> "Đang đăng nhập iCloud ($licaposApple)" to "w"
                    rawLock == true -> "Đang bật Find My (Khoá kích hoạt)" to "w"
                    rawLock == false -> "Đã thoát sạch (Find My tắt)" to "g"
                    else -> "Chưa xác định" to "n"
                }
            } else {
                when {
                    licaposApple.isNotEmpty() && rawLock == true -> "Signed in to iCloud ($licaposApple · Find My ON)" to "w"
                    licaposApple.isNotEmpty() -> "Signed in to iCloud ($licaposApple)" to "w"
                    rawLock == true -> "Find My ON (Activation Lock)" to "w"
                    rawLock == false -> "Signed out (Find My OFF)" to "g"
                    else -> "Unknown" to "n"
                }
            }

            // Supervision appends a tag and an optional organisation to the base text, e.g. base +
            // " · MDM/Supervised (Org)".
            val icloudStatus = if (supervised) {
                val tag = if (isVi) "Có MDM/Supervised" else "MDM/Supervised"
                val orgSuffix = if (toChucGiamSat.isNotEmpty()) " ($toChucGiamSat)" else ""
                "$baseIcloudStatus · $tag$orgSuffix"
            } else {
                baseIcloudStatus
            }
            // Supervision turns only "g" into "w"; "n" stays "n", so an unknown lock is not
            // promoted to a warning.
            val icloudTone = if (supervised && baseIcloudTone == "g") "w" else baseIcloudTone

            // Battery: measured capacity compared with the iOS Settings maximum capacity
            val design = pin.optInt("designCapacity", 0)
            val nominal = pin.optInt("nominalCapacity", 0)
            // healthPct from the payload takes precedence. Otherwise nominal/design is rounded,
            // e.g. 2550/3000 gives 85. -1 means unknown, and a reported 0 behaves like unknown in
            // every later > 0 check.
            val realHealthPct = when {
                pin.has("healthPct") && !pin.isNull("healthPct") -> pin.optInt("healthPct")
                design > 0 && nominal > 0 -> ((nominal.toDouble() / design) * 100).roundToInt()
                else -> -1
            }
            // -1 marks an absent or null iOS figure.
            val iosReportedPct = if (pin.has("maxCapacityPctIos") && !pin.isNull("maxCapacityPctIos")) {
                pin.optInt("maxCapacityPctIos")
            } else {
                -1
            }
            // A count of 0 is valid and shown; only absence or null gives -1.
            val cycleCount = if (pin.has("cycleCount") && !pin.isNull("cycleCount")) pin.optInt("cycleCount") else -1
            // The delta is absolute, so iOS above or below the measured figure counts the same,
            // e.g. iOS 92 vs real 85 gives 7. It stays -1 unless both figures are positive.
            val pctDeltaVsIos = if (realHealthPct > 0 && iosReportedPct > 0) {
                abs(iosReportedPct - realHealthPct)
            } else {
                -1
            }

            // Parts keep the fixed order real, iOS, cycles, mAh, e.g. "Real 85% · iOS Settings 92%
            // (7% delta) · 412 cycles · 2550/3000 mAh".
            val batParts = mutableListOf<String>()
            if (realHealthPct > 0) {
                batParts.add(if (isVi) "Thực tế ${realHealthPct}%" else "Real ${realHealthPct}%")
            }
            if (iosReportedPct > 0) {
                batParts.add(
                    if (isVi) {
                        val deltaNote = if (pctDeltaVsIos >= 0) " (lệch ${pctDeltaVsIos}%)" else ""
                        "Cài đặt iOS ${iosReportedPct}%$deltaNote"
                    } else {
                        "iOS Settings ${iosReportedPct}%${if (pctDeltaVsIos >= 0) " (${pctDeltaVsIos}% delta)" else ""}"
                    },
                )
            }
            if (cycleCount >= 0) {
                // English uses singular "cycle" only for exactly 1.
                batParts.add(if (isVi) "$cycleCount lần sạc" else "$cycleCount ${if (cycleCount == 1) "cycle" else "cycles"}")
            }
            if (nominal > 0 && design > 0) {
                batParts.add("$nominal/$design" + " mAh")
            }
            // With no battery data at all the row shows "—", and the tone below becomes "n".
            val batteryStatus = if (batParts.isNotEmpty()) batParts.joinToString(" · ") else "—"
            // The first matching rule wins. A delta of 8 or more, or real health 1–79, gives "w";
            // any other battery data gives "g". With delta 7 and real 85 the tone is "g".
            val batteryTone = when {
                pctDeltaVsIos >= 8 -> "w"
                realHealthPct in 1..79 -> "w"
                batParts.isNotEmpty() -> "g"
                else -> "n"
            }

            // Components (a missing qua / tinCay flag counts as passed)
            var mismatchCount = 0
            // verifiedCount counts every object entry in authCp, whether it passed or not;
            // non-object entries are skipped by the continue.
            var verifiedCount = 0
            for (i in 0 until authCp.length()) {
                val r = authCp.optJSONObject(i) ?: continue
                verifiedCount++
                val qua = if (r.has("qua") && !r.isNull("qua")) r.optBoolean("qua") else true
                val tinCay = if (r.has("tinCay") && !r.isNull("tinCay")) r.optBoolean("tinCay") else true
                if (!qua || !tinCay) mismatchCount += 1
            }
            // lk is only checked for having any keys, as the last fallback when authCp produced no
            // object entries.
            val hasSerials = lk.length() > 0
            // Mismatches outrank verification. "Matched" is reached only with zero mismatches, so
            // its count reads n/n, e.g. three passing entries give "Matched (3/3 verified)".
            val (componentStatus, componentTone) = if (isVi) {
                when {
                    mismatchCount > 0 -> "Không khớp ($mismatchCount linh kiện chưa đạt xác thực)" to "e"
                    verifiedCount > 0 -> "Khớp ($verifiedCount/$verifiedCount linh kiện đạt)" to "g"
                    hasSerials -> "Đã đọc mã Serial linh kiện" to "g"
                    else -> "Chưa đọc được thông tin linh kiện" to "n"
                }
            } else {
                when {
                    mismatchCount > 0 -> "Mismatch ($mismatchCount unverified ${if (mismatchCount == 1) "part" else "parts"})" to "e"
                    verifiedCount > 0 -> "Matched ($verifiedCount/$verifiedCount verified)" to "g"
                    hasSerials -> "Component serials read" to "g"
                    else -> "Component details unavailable" to "n"
                }
            }

            // Both counts default to 0 when absent.
            val panicCount = payload.optInt("panicCount", 0)
            val resetCount = payload.optInt("resetCount", 0)
            // Any panic record gives "e" regardless of restarts. Three or more restarts with no
            // panics give "w"; otherwise the tone is "g", so 2 restarts still read as clean.
            val (systemErrorsText, systemErrorTone) = if (isVi) {
                when {
                    panicCount > 0 -> "Có $panicCount bản ghi sập nguồn" to "e"
                    resetCount >= 3 -> "Không sập nguồn (khởi động lại $resetCount lần)" to "w"
                    else -> "Sạch (sập nguồn: 0 · khởi động lại: $resetCount)" to "g"
                }
            } else {
                when {
                    panicCount > 0 -> "$panicCount system crash ${if (panicCount == 1) "record" else "records"}" to "e"
                    resetCount >= 3 -> "No crash logs ($resetCount unexpected ${if (resetCount == 1) "restart" else "restarts"})" to "w"
                    else -> "Clean (crashes: 0 · restarts: $resetCount)" to "g"
                }
            }

            // Conclusion
            val concFail = mutableListOf<String>()
            // The three lists keep sentences in the order they are added below. Which lists are
            // non-empty picks the level, and their contents become the detail text.
            val concWarn = mutableListOf<String>()
            val concInfo = mutableListOf<String>()
            // Crash logs and component mismatches are the only sources of fail sentences.
            if (panicCount > 0) {
                val tag = if (isVi) "Có $panicCount bản ghi lỗi sập nguồn hệ thống" else "Detected $panicCount system crash ${if (panicCount == 1) "log" else "logs"}"
                concFail.add(tag)
            }
            if (mismatchCount > 0) {
                concFail.add(
                    if (isVi) "Có $mismatchCount linh kiện không qua xác thực"
                    else "$mismatchCount ${if (mismatchCount == 1) "component" else "components"} failed verification",
                )
            }
            // Mirrors the iCloud status precedence, so at most one iCloud warning is added. An
            // explicit false lock with no account adds nothing.
            if (licaposApple.isNotEmpty() && rawLock == true) {
                concWarn.add(
                    if (isVi) "iCloud: Đang đăng nhập ($licaposApple, Find My bật)"
                    else "iCloud: Signed in ($licaposApple, Find My ON)",
                )
            } else if (licaposApple.isNotEmpty()) {
                concWarn.add(
                    if (isVi) "iCloud: Ghi nhận tài khoản ($licaposApple)"
                    else "iCloud: Account ($licaposApple) present",
                )
            } else if (rawLock == true) {
                concWarn.add(
                    if (isVi) "iCloud: Find My (Khoá kích hoạt) đang bật"
                    else "iCloud: Find My (Activation Lock) is ON",
                )
            }
            // Supervision adds its own warning, independent of the iCloud branch above.
            if (supervised) {
                val orgPart = if (toChucGiamSat.isNotEmpty()) " - $toChucGiamSat" else ""
                concWarn.add(
                    if (isVi) "MDM: Có cấu hình quản lý từ xa (MDM / Supervised$orgPart)"
                    else "MDM: Remote management profile present (MDM / Supervised$orgPart)",
                )
            }

            // mahPart and cyclePart repeat the battery row formatting so that conclusion sentences
            // carry the same metadata.
            val mahPart = if (nominal > 0 && design > 0) {
                "$nominal/$design" + " mAh"
            } else {
                null
            }
            val cyclePart = if (cycleCount >= 0) {
                if (isVi) "$cycleCount lần sạc" else "$cycleCount ${if (cycleCount == 1) "cycle" else "cycles"}"
            } else {
                null
            }
            // Absent parts are dropped; e.g. both present give " (2550/3000 mAh, 412 cycles)", and
            // neither gives "".
            val batMetaSuffix = listOfNotNull(mahPart, cyclePart).joinToString(", ").let { meta ->
                if (meta.isNotEmpty()) " ($meta)" else ""
            }

            // With both figures present, the delta rule is tried first. Real 84 vs iOS 92 (delta
            // 8, iOS at least 90) warns about inflated readings. Real 82 vs iOS 88 (delta 6)
            // matches none of the first three rules and lands in the final info branch.
            if (realHealthPct > 0 && iosReportedPct > 0) {
                when {
                    // A delta of 8–9 with iOS below 90 does not match here, even though the
                    // battery row tone is already "w" for any delta of 8 or more.
                    pctDeltaVsIos >= 10 || (pctDeltaVsIos >= 8 && iosReportedPct >= 90) -> {
                        concWarn.add(
                            if (isVi) {
                                "Lưu ý pin: Dung lượng thực tế đo được ${realHealthPct}%$batMetaSuffix, " +
                                    "lệch $pctDeltaVsIos% so với mức tối đa trên Cài đặt iOS ($iosReportedPct%) " +
                                    "— bản thân iOS dưới 85% chỉ hiển thị tương đối cho tới khi báo Bảo trì pin, nhưng lệch tới " +
                                    "$pctDeltaVsIos% cần lưu ý khả năng pin báo ảo / kích phần trăm"
                            } else {
                                "Battery Note: Measured capacity is ${realHealthPct}%$batMetaSuffix " +
                                    "($pctDeltaVsIos% delta vs iOS Settings ${iosReportedPct}%) " +
                                    "— below 85% iOS shows an estimate until Service is triggered, and a " +
                                    "$pctDeltaVsIos% gap may indicate inflated battery readings"
                            },
                        )
                    }
                    // Reached only when the delta rule missed, so a degraded battery with a large
                    // delta gets the delta warning instead of this one.
                    realHealthPct < 80 -> {
                        concWarn.add(
                            if (isVi) {
                                "Lưu ý pin: Dung lượng thực tế đo được ${realHealthPct}%$batMetaSuffix, " +
                                    "lệch $pctDeltaVsIos% so với Cài đặt iOS ($iosReportedPct%) — pin đã chai dưới 80% (ngưỡng báo Bảo trì pin)"
                            } else {
                                "Battery Note: Measured capacity is ${realHealthPct}%$batMetaSuffix " +
                                    "($pctDeltaVsIos% delta vs iOS Settings ${iosReportedPct}%) — degraded below 80% (Service threshold)"
                            },
                        )
                    }
                    // Both figures at 85 or above and at most 3 points apart give a plain info
                    // sentence, e.g. real 90 vs iOS 92.
                    realHealthPct >= 85 && iosReportedPct >= 85 && pctDeltaVsIos < 4 -> {
                        concInfo.add(
                            if (isVi) {
                                "Pin thực tế đo được ${realHealthPct}%$batMetaSuffix, lệch $pctDeltaVsIos% so với mức tối đa trên Cài đặt iOS ($iosReportedPct%)"
                            } else {
                                "Measured battery capacity is ${realHealthPct}%$batMetaSuffix ($pctDeltaVsIos% delta vs iOS Settings $iosReportedPct%)"
                            },
                        )
                    }
                    else -> {
                        concInfo.add(
                            if (isVi) {
                                "Pin thực tế đo được ${realHealthPct}%$batMetaSuffix, " +
                                    "lệch $pctDeltaVsIos% so với mức tối đa trên Cài đặt iOS ($iosReportedPct%) " +
                                    "— dưới 85% số hiển thị trên Cài đặt iOS chỉ mang tính tương đối cho đến khi máy báo Bảo trì pin"
                            } else {
                                "Measured battery capacity is ${realHealthPct}%$batMetaSuffix ($pctDeltaVsIos% delta vs iOS Settings $iosReportedPct%) " +
                                    "— below 85%, iOS Settings displays an approximate estimate until Service status appears"
                            },
                        )
                    }
                }
            } else if (realHealthPct > 0) {
                // Without an iOS figure only the measured value decides. Below 80 warns, 80–84
                // adds an info note about the iOS estimate, and 85 or more adds an info prompt to
                // compare with Settings.
                when {
                    realHealthPct < 80 -> {
                        concWarn.add(
                            if (isVi) {
                                "Lưu ý pin: Dung lượng thực tế đo từ mạch pin còn ${realHealthPct}%$batMetaSuffix " +
                                    "— đã dưới ngưỡng 80% (mức báo Bảo trì pin trên Cài đặt iOS)"
                            } else {
                                "Battery Note: Measured capacity is ${realHealthPct}%$batMetaSuffix " +
                                    "— below the 80% threshold (iOS Battery Service level)"
                            },
                        )
                    }
                    realHealthPct < 85 -> {
                        concInfo.add(
                            if (isVi) {
                                "Pin thực tế đo từ mạch pin đạt ${realHealthPct}%$batMetaSuffix — " +
                                    "lưu ý dưới 85% mức hiển thị trong Cài đặt iOS chỉ mang tính tương đối cho đến khi máy báo Bảo trì pin"
                            } else {
                                "Measured battery capacity is ${realHealthPct}%$batMetaSuffix — below 85%, " +
                                    "iOS Settings displays an approximate estimate until Service status appears"
                            },
                        )
                    }
                    else -> {
                        concInfo.add(
                            if (isVi) {
                                "Pin thực tế đo từ mạch pin đạt ${realHealthPct}%$batMetaSuffix " +
                                    "(đối chiếu thêm với % Dung lượng tối đa trong Cài đặt > Pin)"
                            } else {
                                "Measured battery capacity is ${realHealthPct}%$batMetaSuffix " +
                                    "(compare with Maximum Capacity in Settings > Battery)"
                            },
                        )
                    }
                }
            }

            // Three or more restarts add a warning here as well, matching the "w" tone of the
            // system row.
            if (resetCount >= 3) {
                concWarn.add(if (isVi) "Có $resetCount lần khởi động lại bất thường" else "Detected $resetCount abnormal restarts")
            }

            // Any fail sentence forces FAIL even when warnings exist. Info sentences alone keep
            // PASS.
            val level = when {
                concFail.isNotEmpty() -> ConclusionLevel.FAIL
                concWarn.isNotEmpty() -> ConclusionLevel.WARN
                else -> ConclusionLevel.PASS
            }
            // Sentences are joined with ". " and end with a period; e.g. fail ["A"] and warn ["B"]
            // give "A. B.". Warn-only and info-only results start with a fixed reassurance
            // sentence, and an empty set gives the clean sentence alone.
            val detail = when {
                concFail.isNotEmpty() -> (concFail + concWarn + concInfo).joinToString(". ") + "."
                concWarn.isNotEmpty() -> (listOf(if (isVi) "Phần cứng và linh kiện cơ bản ổn" else "Core hardware and components look healthy") + concWarn + concInfo).joinToString(". ") + "."
                concInfo.isNotEmpty() -> (listOf(if (isVi) "Phần cứng, mã Serial linh kiện và nhật ký hệ thống đều sạch" else "Hardware, component serials, and system logs are clean") + concInfo).joinToString(". ") + "."
                else -> if (isVi) "Phần cứng, mã Serial linh kiện và nhật ký hệ thống đều sạch." else "Hardware, component serials, and system logs are clean."
            }

            // The first four rows are always present in this order. Optional rows follow only when
            // their source fields are non-empty, and the component and system rows always close
            // the list.
            val rows = mutableListOf<ResultRow>(
                ResultRow(if (isVi) "Mẫu máy" else "Device Model", listOfNotNull(deviceDisplay, storageText.takeIf { it != "—" }, colorText.takeIf { it.isNotEmpty() }).joinToString(" · "), "g"),
                ResultRow("IMEI / Serial", "$imeiText${if (imei2Text.isNotBlank()) " · IMEI2: $imei2Text" else ""} / $serialText", "n"),
                ResultRow("iCloud · Find My & MDM", icloudStatus, icloudTone),
                ResultRow(if (isVi) "Pin thực tế vs Cài đặt iOS" else "Real Battery vs iOS Settings", batteryStatus, batteryTone),
            )
            val iccidV = ts.optString("iccid", "").trim()
            val iccid2V = ts.optString("iccid2", "").trim()
            // Either ICCID alone is enough for the row; a missing one is left out rather than
            // shown blank.
            if (iccidV.isNotEmpty() || iccid2V.isNotEmpty()) {
                val parts = listOfNotNull(
                    if (iccidV.isNotEmpty()) "ICCID: $iccidV" else null,
                    if (iccid2V.isNotEmpty()) "ICCID2: $iccid2V" else null,
                )
                rows.add(ResultRow(if (isVi) "SIM & Số ICCID" else "SIM & ICCID", parts.joinToString(" · "), "n"))
            }

            val bbVerV = ts.optString("basebandVersion", "").trim()
            val bbStatusV = ts.optString("basebandStatus", "").trim()
            if (bbVerV.isNotEmpty() || bbStatusV.isNotEmpty()) {
                // Any non-empty status lacking "BBInfoAvailable" (compared case-insensitively)
                // counts as abnormal. An empty status is never abnormal, even when only a version
                // is present.
                val bbAbnormal = bbStatusV.isNotEmpty() && !bbStatusV.contains("BBInfoAvailable", ignoreCase = true)
                // The final "ready" text is reached only when no version is set and the status
                // contains the marker.
                val bbText = when {
                    bbAbnormal && bbVerV.isNotEmpty() ->
                        if (isVi) "Modem $bbVerV · bất thường mạch sóng" else "Modem $bbVerV · baseband anomaly"
                    bbAbnormal -> if (isVi) "Không đọc được mạch sóng di động" else "Unable to read cellular baseband"
                    bbVerV.isNotEmpty() ->
                        if (isVi) "Modem $bbVerV · bình thường" else "Modem $bbVerV · normal"
                    else -> if (isVi) "Mạch sóng di động sẵn sàng" else "Cellular baseband ready"
                }
                rows.add(
                    ResultRow(
                        if (isVi) "Mạch sóng di động" else "Cellular Baseband",
                        bbText,
                        when {
                            // Only an abnormal status gives the row "e"; every other case gives
                            // "g".
                            bbAbnormal -> "e"
                            else -> "g"
                        },
                    ),
                )
            }

            // The lk "mlb" value is used only when ts has no mlbSerial key at all; an empty
            // mlbSerial in ts is kept as empty.
            val mlbSerial = ts.optString("mlbSerial", lk.optString("mlb", "")).trim()
            val wifiSerial = ts.optString("wifiSerial", "").trim()
            // An iOS version alone is enough to add this row.
            if (mlbSerial.isNotEmpty() || iosText.isNotEmpty() || wifiSerial.isNotEmpty()) {
                rows.add(
                    ResultRow(
                        label = if (isVi) "iOS & Bo mạch chủ (MLB)" else "iOS & Logic Board (MLB)",
                        value = listOfNotNull(
                            if (iosText.isNotEmpty()) "iOS $iosText" else null,
                            if (mlbSerial.isNotEmpty()) "MLB: $mlbSerial" else null,
                            if (wifiSerial.isNotEmpty()) "WiFi SN: $wifiSerial" else null,
                        ).joinToString(" · "),
                        "n",
                    ),
                )
            }

            // Same precedence: serialPanel is read only when lk has no manHinh key.
            val displaySerial = lk.optString("manHinh", lk.optString("serialPanel", "")).trim()
            if (displaySerial.isNotEmpty()) {
                rows.add(ResultRow(if (isVi) "SN Màn hình" else "Display Serial", displaySerial, "g"))
            }

            val batteryComp = lk.optString("pin", "").trim()
            if (batteryComp.isNotEmpty()) {
                rows.add(ResultRow(if (isVi) "SN Quả Pin" else "Battery Serial", batteryComp, "g"))
            }

            val camSau = lk.optString("cameraSau", "").trim()
            val camGocRong = lk.optString("cameraGocRong", "").trim()
            val camTele = lk.optString("cameraTele", "").trim()
            val camTruoc = lk.optString("cameraTruoc", "").trim()
            // Each camera serial gets its own label, and only non-empty ones are kept. If all four
            // are empty the row is skipped.
            val camLidarRows = listOfNotNull(
                if (camSau.isNotEmpty()) "${if (isVi) "Sau: " else "Rear: "}$camSau" else null,
                if (camGocRong.isNotEmpty()) "${if (isVi) "Rộng: " else "Ultra-Wide: "}$camGocRong" else null,
                if (camTele.isNotEmpty()) "Tele: $camTele" else null,
                if (camTruoc.isNotEmpty()) "${if (isVi) "Trước: " else "Front: "}$camTruoc" else null,
            )
            if (camLidarRows.isNotEmpty()) {
                rows.add(
                    ResultRow(
                        label = if (isVi) "SN Cụm Camera" else "Camera Module Serials",
                        value = camLidarRows.joinToString(" · "),
                        tone = "g",
                    ),
                )
            }

            val camIrCam = lk.optString("cameraIR", "").trim()
            val dotProjector = lk.optString("dotProjector", "").trim()
            val lidar = lk.optString("lidar", "").trim()
            val proximity = lk.optString("tiemCan", "").trim()
            // Same pattern for the IR, dot, LiDAR and proximity serials, all shown with tone "g".
            val faceIdLidarRows = listOfNotNull(
                if (camIrCam.isNotEmpty()) "IR: $camIrCam" else null,
                if (dotProjector.isNotEmpty()) "Dot: $dotProjector" else null,
                if (lidar.isNotEmpty()) "LiDAR: $lidar" else null,
                if (proximity.isNotEmpty()) "${if (isVi) "Tiệm cận: " else "Proximity: "}$proximity" else null,
            )
            if (faceIdLidarRows.isNotEmpty()) {
                rows.add(
                    ResultRow(
                        label = if (isVi) "SN Face ID · LiDAR · Tiệm cận" else "Face ID · LiDAR · Proximity Serials",
                        value = faceIdLidarRows.joinToString(" · "),
                        tone = "g",
                    ),
                )
            }

            // These two rows are appended unconditionally and reuse the status and tone computed
            // earlier.
            rows.add(ResultRow(if (isVi) "Xác thực linh kiện" else "Component Verification", componentStatus, componentTone))
            rows.add(ResultRow(if (isVi) "Lỗi hệ thống (sập nguồn / khởi động lại)" else "System Logs (Crashes / Restarts)", systemErrorsText, systemErrorTone))

            // The system-error part is always present, even at zero, while the battery part
            // appears only with a positive measured health, e.g. "Battery 85% · System errors 0".
            val summary = if (isVi) {
                listOfNotNull(
                    if (realHealthPct > 0) "Pin ${realHealthPct}%" else null,
                    if (panicCount > 0) "Lỗi hệ thống ×$panicCount" else "Lỗi hệ thống 0",
                ).joinToString(" · ")
            } else {
                listOfNotNull(
                    if (realHealthPct > 0) "Battery ${realHealthPct}%" else null,
                    if (panicCount > 0) "System errors ×$panicCount" else "System errors 0",
                ).joinToString(" · ")
            }

            // Every result built here is marked connected = false and processing = true. modelCode
            // gets the raw productType rather than modelCodeStr. reportPath is normalizeServerUrl
            // applied to optNullableString over the serverReportUrl, reportUrl and shareUrl keys.
            return CheckResultDisplay(
                resultId = resultId,
                generatedAtIso = nowIso(),
                connected = false,
                processing = true,
                conclusionLevel = level,
                conclusionDetail = detail,
                summary = summary,
                deviceDisplay = deviceDisplay,
                modelCode = rawProductType,
                storage = storageText,
                color = colorText,
                iosVersion = iosText,
                imei = imeiText,
                imei2 = imei2Text,
                serial = serialText,
                icloudStatus = icloudStatus,
                icloudTone = icloudTone,
                batteryStatus = batteryStatus,
                batteryTone = batteryTone,
                componentStatus = componentStatus,
                componentTone = componentTone,
                systemErrors = systemErrorsText,
                systemErrorTone = systemErrorTone,
                rows = rows,
                mode = modeFromPayload(payload),
                bootCapture = payload.optString("bootCapture", ""),
                note = optNullableString(payload, "internalNote"),
                reportPath = normalizeServerUrl(optNullableString(payload, "serverReportUrl", "reportUrl", "shareUrl")),
            )
        }
    }
}
