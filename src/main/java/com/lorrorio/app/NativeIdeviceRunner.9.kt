/*
 * Reads a live battery snapshot from an iPhone attached over USB OTG by running libimobiledevice
 * command-line tools through runTool and turning their plist XML output into a
 * LiveBatterySnapshot. readLiveBatterySnapshot is the entry point. It checks the descriptor,
 * starts the environment and usbmuxd, then tries diagnostics queries in a fixed fallback order,
 * calling waitForDeviceUdid and ensurePairedQuick only after the first query yields no plist.
 * Parsed values are looked up in several nested maps in priority order, mostly with -1 standing
 * for a missing number. Each failure, including a thrown exception, returns an ok=false snapshot
 * carrying Vietnamese and English messages.
 */
package com.lorrorio.app

import android.util.Log
import java.util.Locale
import kotlin.math.roundToInt

class NativeIdeviceRunner {

    fun readLiveBatterySnapshot(usbFd: Int, devPath: String): LiveBatterySnapshot {
        // runCatching takes an inline lambda, so each return inside it leaves
        // readLiveBatterySnapshot directly with its own error snapshot. Only thrown exceptions
        // reach getOrElse below.
        return runCatching {
            if (usbFd < 0) {
                return LiveBatterySnapshot(
                    ok = false,
                    error = "Chưa có kết nối USB OTG hợp lệ tới iPhone.",
                    errorEn = "No valid USB OTG connection to iPhone."
                )
            }
            // The || short-circuits, so ensureUsbmuxd is not called when ensureEnvironment returns
            // false.
            if (!ensureEnvironment() || !ensureUsbmuxd(usbFd)) {
                Log.e("PhoneID", "readLiveBatterySnapshot usbmuxd failed fd=$usbFd devPath=$devPath")
                return LiveBatterySnapshot(
                    ok = false,
                    error = "Không khởi động được dịch vụ USB (usbmuxd). Hãy rút và cắm lại cáp OTG.",
                    errorEn = "Failed to start USB service (usbmuxd). Please replug the OTG cable."
                )
            }
            var xml = runTool(
                binName = "idevicediagnostics",
                args = listOf("ioregentry", "AppleSmartBattery"),
                timeoutMs = 6000L
            )
            // A "<plist" marker is the only success test for tool output. When the first query
            // lacks it, the code confirms a device is listed and paired, then retries in order:
            // AppleSmartBattery again, then diagnostics GasGauge, then plain diagnostics.
            if (!xml.contains("<plist")) {
                val udid = waitForDeviceUdid(usbFd, timeoutMs = 3000L)
                // An empty UDID means idevice_id listed no device within about 3 s.
                if (udid.isEmpty()) {
                    return LiveBatterySnapshot(
                        ok = false,
                        error = "Không tìm thấy iPhone qua cáp OTG. Kiểm tra cáp hoặc mở khóa màn hình iPhone.",
                        errorEn = "No iPhone detected over OTG. Check the cable or unlock the iPhone."
                    )
                }
                
                // Kiểm tra và khởi tạo Pairing nhanh để đảm bảo tin cậy
                val pairErr = ensurePairedQuick()
                // A non-null result is a (Vietnamese, English) message pair and ends the read
                // here.
                if (pairErr != null) {
                    return LiveBatterySnapshot(
                        ok = false,
                        error = pairErr.first,
                        errorEn = pairErr.second
                    )
                }

                // Thử đọc lại AppleSmartBattery sau khi Pairing
                xml = runTool(
                    binName = "idevicediagnostics",
                    args = listOf("ioregentry", "AppleSmartBattery"),
                    timeoutMs = 6000L
                )

                if (!xml.contains("<plist")) {
                    // Fallback lần 2: Thử đọc GasGauge
                    xml = runTool(
                        binName = "idevicediagnostics",
                        args = listOf("diagnostics", "GasGauge"),
                        timeoutMs = 6000L
                    )
                    if (!xml.contains("<plist")) {
                        // Thử đọc System diagnostics chung
                        xml = runTool(
                            binName = "idevicediagnostics",
                            args = listOf("diagnostics"),
                            timeoutMs = 6000L
                        )
                    }
                }
            }
            // Still no plist after every attempt, so the raw output is checked for pairing or lock
            // wording to pick the more specific message.
            if (!xml.contains("<plist")) {
                val trimmed = xml.trim()
                if (looksLikePairOrTrustError(trimmed)) {
                    return LiveBatterySnapshot(
                        ok = false,
                        error = "iPhone chưa mở khóa hoặc chưa bấm \"Tin cậy\" (Trust). Hãy mở khóa màn hình và bấm Tin cậy.",
                        errorEn = "iPhone is locked or not trusted. Unlock the screen and tap Trust."
                    )
                }
                return LiveBatterySnapshot(
                    ok = false,
                    error = "Không đọc được dữ liệu pin AppleSmartBattery từ iPhone.",
                    errorEn = "Failed to read AppleSmartBattery data from iPhone."
                )
            }

            val parsed = parsePlistXml(xml)
            // Battery keys are searched first in the top-level IORegistry map, then in a nested
            // IORegistry or GasGauge map, and finally in the whole parsed document. batData and
            // adapterDetails can be null and are read with ?.get.
            val ioReg = (parsed["IORegistry"] as? Map<*, *>)
                ?: findNestedMap(parsed, "IORegistry")
                ?: findNestedMap(parsed, "GasGauge")
                ?: parsed
            val batData = (ioReg["BatteryData"] as? Map<*, *>)
                ?: findNestedMap(parsed, "BatteryData")
            val adapterDetails = (ioReg["AdapterDetails"] as? Map<*, *>)
                ?: findNestedMap(ioReg, "AdapterDetails")
                ?: findNestedMap(parsed, "AdapterDetails")

            // Dải 0–100, không nhầm với CurrentCapacity tuyệt đối (mAh) để tính lại %.
            val rawCap = asInt(ioReg["CurrentCapacity"]) ?: asInt(parsed["CurrentCapacity"])
            // The extra ideviceinfo call is skipped only when CurrentCapacity is already 0–100 and
            // both IsCharging and ExternalConnected exist. For example, rawCap 85 with both flags
            // skips it, while rawCap 2900 or a missing flag triggers it.
            val needBatteryDomain =
                rawCap == null ||
                        !(rawCap in 0..100 &&
                                (ioReg["IsCharging"] != null || parsed["IsCharging"] != null) &&
                                (ioReg["ExternalConnected"] != null || parsed["ExternalConnected"] != null))
            val batteryDomain =
                if (needBatteryDomain) {
                    val batteryDomainRaw = runTool(
                        binName = "ideviceinfo",
                        args = listOf("-q", "com.apple.mobile.battery", "-x"),
                        timeoutMs = 5000L
                    )
                    parsePlistXml(batteryDomainRaw)
                } else {
                    emptyMap<String, Any?>()
                }
            val domainCurrentCap = asInt(batteryDomain["BatteryCurrentCapacity"])
            // The priority is a 0–100 raw value, then the battery domain's percentage, then a raw
            // mAh value divided by the first of MaxCapacity, NominalChargeCapacity or
            // AppleRawMaxCapacity. For example, 2400 / 3000 gives 80. Any other case gives -1.
            val normalizedPercent = when {
                rawCap != null && rawCap in 0..100 -> rawCap
                domainCurrentCap != null && domainCurrentCap in 0..100 -> domainCurrentCap
                rawCap != null && rawCap > 100 -> {
                    val maxCap = asInt(ioReg["MaxCapacity"])
                        ?: asInt(ioReg["NominalChargeCapacity"])
                        ?: asInt(ioReg["AppleRawMaxCapacity"])
                    if (maxCap != null && maxCap > 0) {
                        ((rawCap.toDouble() / maxCap.toDouble()) * 100.0).roundToInt().coerceIn(0, 100)
                    } else {
                        -1
                    }
                }
                else -> -1
            }
            val currentPct = normalizedPercent
            // The first key that parses wins, and a zero or negative reading becomes -1 on the
            // next statement.
            val voltageRaw = asInt(ioReg["Voltage"])
                ?: asInt(ioReg["AppleRawBatteryVoltage"])
                ?: asInt(batData?.get("Voltage"))
                ?: asInt(parsed["AppleRawBatteryVoltage"])
                ?: asInt(parsed["Voltage"])
                ?: -1
            val voltageMv = if (voltageRaw > 0) voltageRaw else -1
            // This defaults to 0 rather than -1 when no amperage key parses, so a missing reading
            // looks like zero current.
            val amperageMa = parseSignedAmperageMa(ioReg["InstantAmperage"])
                ?: parseSignedAmperageMa(batData?.get("InstantAmperage"))
                ?: parseSignedAmperageMa(parsed["InstantAmperage"])
                ?: 0
            // The product is computed in Long so it cannot overflow Int. mV times mA is µW, hence
            // the division by one million. For example, 4000 mV × -500 mA gives 2.0 W, because abs
            // drops the sign.
            val powerWatts = if (voltageMv > 0) {
                kotlin.math.abs(voltageMv.toLong() * amperageMa.toLong()).toDouble() / 1_000_000.0
            } else {
                0.0
            }
            val temperatureRaw = asInt(ioReg["Temperature"])
                ?: asInt(batData?.get("Temperature"))
                ?: asInt(parsed["Temperature"])
            // Magnitudes above 100 are read as hundredths of a degree and rounded to one decimal,
            // so 3050 gives 30.5 and -150 gives -1.5. Values of 100 or less are taken as whole
            // degrees, and a missing value gives -1.0.
            val temperatureC = when {
                temperatureRaw == null -> -1.0
                kotlin.math.abs(temperatureRaw) > 100 -> (temperatureRaw / 100.0 * 10.0).roundToInt() / 10.0
                else -> temperatureRaw.toDouble()
            }
            val cycleCount = asInt(ioReg["CycleCount"])
                ?: asInt(batData?.get("CycleCount"))
                ?: asInt(parsed["CycleCount"])
                ?: -1
            // Both flags fall back to false when no source has them, so false cannot be told apart
            // from unknown.
            val isCharging = asBool(ioReg["IsCharging"])
                ?: asBool(parsed["IsCharging"])
                ?: asBool(batteryDomain["BatteryIsCharging"])
                ?: false
            val externalConnected = asBool(ioReg["ExternalConnected"])
                ?: asBool(parsed["ExternalConnected"])
                ?: asBool(batteryDomain["ExternalConnected"])
                ?: false
            // Adapter values are -1 when AdapterDetails is absent or lacks the key.
            val adapterWatts = asInt(adapterDetails?.get("Watts")) ?: -1
            val adapterVoltageMv = asInt(adapterDetails?.get("Voltage"))
                ?: asInt(adapterDetails?.get("AdapterVoltage"))
                ?: -1
            val adapterCurrentMa = asInt(adapterDetails?.get("Current"))
                ?: asInt(adapterDetails?.get("AdapterCurrent"))
                ?: -1
            val designCapRaw = asInt(ioReg["DesignCapacity"])
                ?: asInt(batData?.get("DesignCapacity"))
                ?: asInt(parsed["DesignCapacity"])
                ?: -1
            val designCap = if (designCapRaw > 0) designCapRaw else -1
            // AppleRawMaxCapacity is used only when NominalChargeCapacity is found in none of
            // ioReg, batData or parsed.
            val nominalRaw =
                asInt(ioReg["NominalChargeCapacity"])
                    ?: asInt(batData?.get("NominalChargeCapacity"))
                    ?: asInt(parsed["NominalChargeCapacity"])
                    ?: asInt(ioReg["AppleRawMaxCapacity"])
                    ?: asInt(batData?.get("AppleRawMaxCapacity"))
                    ?: -1
            val nominal = if (nominalRaw > 0) nominalRaw else -1
            // This is the local time of the read, formatted with Locale.US so its digits are ASCII
            // whatever the device language.
            val measuredAt = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                .format(java.util.Date())
            // The read counts as empty only when percent, voltage, cycle count, design capacity
            // and nominal capacity are all missing. Temperature, amperage and the charging flags
            // do not count toward success.
            val hasAnyMetric = !(currentPct < 0 && voltageMv <= 0 && cycleCount < 0 && designCap <= 0 && nominal <= 0)
            if (!hasAnyMetric) {
                return LiveBatterySnapshot(
                    ok = false,
                    error = "Dữ liệu pin trả về trống. Hãy kiểm tra lại kết nối cáp và trạng thái Tin cậy của iPhone.",
                    errorEn = "Battery data returned empty. Check the OTG connection and iPhone Trust status."
                )
            }
            LiveBatterySnapshot(
                ok = true,
                error = null,
                errorEn = null,
                currentPercent = currentPct,
                voltageMv = voltageMv,
                instantAmperageMa = amperageMa,
                powerWatts = powerWatts,
                temperatureC = temperatureC,
                cycleCount = cycleCount,
                isCharging = isCharging,
                externalConnected = externalConnected,
                adapterWatts = adapterWatts,
                adapterVoltageMv = adapterVoltageMv,
                adapterCurrentMa = adapterCurrentMa,
                designCapacityMah = designCap,
                nominalCapacityMah = nominal,
                measuredAtText = measuredAt
            )
        }.getOrElse { t ->
            Log.e("PhoneID", "readLiveBatterySnapshot exception devPath=$devPath", t)
            LiveBatterySnapshot(
                ok = false,
                error = "Lỗi khi đọc thông số pin Live: ${t.message ?: t.javaClass.simpleName}",
                errorEn = "Error reading live battery snapshot: ${t.message ?: t.javaClass.simpleName}"
            )
        }
    }

    /**
     * Polls idevice_id -l about every 250 ms and returns the first output line as the UDID once
     * the output is non-empty and not an error. It returns "" on timeout or interrupt. The
     * deadline is checked only at the top of the loop, so one 2.5 s tool call can run past it.
     */
    private fun waitForDeviceUdid(usbFd: Int, timeoutMs: Long): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Only a positive descriptor re-runs ensureUsbmuxd on each pass, so a descriptor of 0
            // skips it.
            if (usbFd > 0) ensureUsbmuxd(usbFd)
            val idOut = runTool("idevice_id", listOf("-l"), timeoutMs = 2500L).trim()
            // Output starting with ERROR, in any letter case, is treated as no device.
            if (idOut.isNotEmpty() && !idOut.startsWith("ERROR", ignoreCase = true)) {
                val udid = idOut.lineSequence().firstOrNull()?.trim().orEmpty()
                if (udid.isNotEmpty()) return udid
            }
            try {
                Thread.sleep(250L)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag so callers still see the interruption, then stops
                // polling and returns an empty UDID.
                Thread.currentThread().interrupt()
                break
            }
        }
        return ""
    }

    /**
     * Returns null as soon as any idevicepair call prints SUCCESS, matched case-sensitively. It
     * tries validate, then pair, then validate again, which can take up to 12 s in total.
     * Otherwise it returns the (Vietnamese, English) trust message.
     */
    private fun ensurePairedQuick(): Pair<String, String>? {
        val validateOut = runTool("idevicepair", listOf("validate"), timeoutMs = 4000L).trim()
        if (validateOut.contains("SUCCESS")) return null

        val pairOut = runTool("idevicepair", listOf("pair"), timeoutMs = 4500L).trim()
        if (pairOut.contains("SUCCESS")) return null

        val revalidateOut = runTool("idevicepair", listOf("validate"), timeoutMs = 3500L).trim()
        if (revalidateOut.contains("SUCCESS")) return null

        val msg = "iPhone chưa mở khóa hoặc chưa bấm \"Tin cậy\" (Trust) máy tính này. Hãy mở khóa iPhone, bấm Tin cậy rồi thử lại."
        val msgEn = "iPhone is locked or not trusted yet. Unlock your iPhone, tap Trust, and try again."
        return Pair(msg, msgEn)
    }

    /**
     * Runs a case-insensitive substring test on tool output, and blank text never counts as a
     * trust error.
     */
    private fun looksLikePairOrTrustError(raw: String): Boolean {
        if (raw.isBlank()) return false
        // Locale.US keeps lowercasing stable under locales such as Turkish, where "I" lowercases
        // differently.
        val t = raw.lowercase(Locale.US)
        return t.contains("passcode") ||
            t.contains("password protected") ||
            t.contains("trust") ||
            t.contains("pairing") ||
            t.contains("denied") ||
            t.contains("lockdownd")
    }
}
