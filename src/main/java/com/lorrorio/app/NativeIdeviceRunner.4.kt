/*
 * Gathers raw hardware and diagnostic output from a connected iOS device by running the
 * libimobiledevice command-line tools through runTool and keeping each tool's text output as
 * returned. The phase methods each issue a fixed set of queries, and several of them skip or
 * replace a query depending on marker strings in an earlier result. Component outputs are bundled
 * into ComponentXmls, which buildFullRawForensicMap merges with already-parsed maps into one
 * ordered map. collectCrashReports wipes and refills the directory from crashDir on every call,
 * then sorts the downloaded files by name into panic, reset-counter and battery-capacity evidence.
 */
package com.lorrorio.app

import java.io.File
import java.util.Locale

class NativeIdeviceRunner {

    /**
     * Creates a named daemon thread, so a worker that is still running does not keep the JVM alive
     * at exit.
     */
    private fun threadFactory(r: Runnable): Thread {
        return Thread(r, "PhoneIdPhase1Worker").apply { isDaemon = true }
    }

    private fun phaseOneBattery(): Pair<String, String> {
        val bat = runTool("idevicediagnostics", listOf("ioregentry", "AppleSmartBattery"), 8000)
        // The lockdown battery domain is only queried when the ioreg entry lacks the key fields
        val safeBat = if (bat.contains("CycleCount") && bat.contains("DesignCapacity")) {
            ""
        } else {
            runTool("ideviceinfo", listOf("-q", "com.apple.mobile.battery", "-x"), 8000)
        }
        // An empty second value means the ioreg entry already had both CycleCount and
        // DesignCapacity.
        return Pair(bat, safeBat)
    }

    private fun phaseTwoPanels(): Triple<String, String, String> {
        val charger = runTool("idevicediagnostics", listOf("ioregentry", "AppleARMPE"), 8000)
        val clcd = runTool("idevicediagnostics", listOf("ioregentry", "AppleCLCD2"), 8000)
        // The framebuffer entry is queried only when the AppleCLCD2 output has none of the three
        // panel markers. When any marker is present, the third value is empty.
        val iomfb = if (
            clcd.contains("Panel_ID") ||
            clcd.contains("raw-panel-serial-number") ||
            clcd.contains("MultiTouchSerialNumber")
        ) {
            ""
        } else {
            runTool("idevicediagnostics", listOf("ioregentry", "IOMobileFramebuffer"), 8000)
        }
        return Triple(charger, clcd, iomfb)
    }

    private fun phaseThreeStorage(): List<String> {
        val dsk = runTool("ideviceinfo", listOf("-q", "com.apple.disk_usage", "-x"), 6000)
        val cha = runTool("ideviceinfo", listOf("-q", "com.apple.mobile.chaperone", "-x"), 6000)
        val wir = runTool("ideviceinfo", listOf("-q", "com.apple.mobile.wireless_lockdown", "-x"), 6000)
        // Output without "<plist" is replaced by the "options" entry. That fallback result is
        // returned without checking it.
        val nvr = runTool("idevicediagnostics", listOf("ioregentry", "IODTNVRAM"), 6000).let { out ->
            if (out.contains("<plist")) out else runTool("idevicediagnostics", listOf("ioregentry", "options"), 6000)
        }
        // Callers read this list by position: disk usage, chaperone, wireless lockdown, then
        // NVRAM.
        return listOf(dsk, cha, wir, nvr)
    }

    private fun phaseFourComponents(): ComponentXmls {
        return readOptionalComponentXmls()
    }

    private fun readOptionalComponentXmls(): ComponentXmls {
        var camXml = ""
        // Probes AppleH19CamIn down to AppleH10CamIn and stops at the first output containing
        // SerialNumString. That takes at most ten calls, and camXml stays empty if none match.
        for (i in 19 downTo 10) {
            val res = runTool("idevicediagnostics", listOf("ioregentry", "AppleH${i}CamIn"), 2500)
            if (res.contains("SerialNumString")) {
                camXml = res
                break
            }
        }
        val touchXml = runTool("idevicediagnostics", listOf("ioregentry", "AppleProxHIDEventDriver"), 2500)
        var nandXml = ""
        // Tries the three storage entries in this order. Once one output holds a vendor or model
        // marker, the isEmpty guard skips the remaining queries. If none match, nandXml stays
        // empty.
        listOf("AppleANS3NVMeController", "AppleANS2NVMeController", "ASPStorage").forEach { reg ->
            if (nandXml.isEmpty()) {
                val res = runTool("idevicediagnostics", listOf("ioregentry", reg), 2500)
                if (
                    res.contains("vendor-name") ||
                    res.contains("Model Number") ||
                    res.contains("default-bits-per-cell")
                ) {
                    nandXml = res
                }
            }
        }
        val sysCfgXml = runTool("idevicediagnostics", listOf("ioregentry", "AppleDiagnosticDataSysCfg"), 2500)
        val authCpXml = runTool("idevicediagnostics", listOf("ioregentry", "AppleAuthCPRelay"), 2500)
        val dcpsecXml = runTool("idevicediagnostics", listOf("ioregentry", "DCPSEC"), 2500)
        // The arguments are positional, so this order must match the ComponentXmls constructor.
        return ComponentXmls(
            camXml,
            touchXml,
            nandXml,
            sysCfgXml,
            authCpXml,
            dcpsecXml
        )
    }

    private fun buildFullRawForensicMap(
        comp: ComponentXmls,
        v: Map<String, Any?>,
        nvramMap: Map<String, Any?>,
        thongSo: Map<String, Any?>,
        linhKien: Map<String, Any?>
    ): Map<String, Any> {
        // A LinkedHashMap keeps insertion order, with component entries first. Later puts on the
        // same key overwrite the component value.
        val rawForensic = LinkedHashMap<String, Any>()
        rawForensic.putAll(comp.toRawForensicMap())
        // nvramMap takes precedence over v. For the boot nonce, the lookup falls through three
        // keys until one yields a non-null string.
        val bootArgs = asString(nvramMap["boot-args"]) ?: asString(v["boot-args"])
        val bootNonce = asString(nvramMap["com.apple.System.boot-nonce"])
            ?: asString(nvramMap["boot-nonce"])
            ?: asString(v["com.apple.System.boot-nonce"])
        val oblitInProgress = asString(nvramMap["oblit-inprogress"]) ?: asString(v["oblit-inprogress"])
        // Keys are added only when a value was found, so absent values leave no entry rather than
        // a null.
        if (bootArgs != null) rawForensic["boot-args"] = bootArgs
        if (bootNonce != null) rawForensic["com.apple.System.boot-nonce"] = bootNonce
        if (oblitInProgress != null) rawForensic["oblit-inprogress"] = oblitInProgress
        (thongSo["mlbSerial"] as? String)?.let { rawForensic["mlbSerial"] = it }
        (thongSo["wifiMac"] as? String)?.let { rawForensic["wifiMac"] = it }
        (thongSo["bluetoothMac"] as? String)?.let { rawForensic["bluetoothMac"] = it }
        (thongSo["iccid"] as? String)?.let { rawForensic["iccid"] = it }
        (thongSo["iccid2"] as? String)?.let { rawForensic["iccid2"] = it }
        (thongSo["simStatus"] as? String)?.let { rawForensic["simStatus"] = it }
        (thongSo["simTrayStatus"] as? String)?.let { rawForensic["simTrayStatus"] = it }
        (thongSo["basebandVersion"] as? String)?.let { rawForensic["basebandVersion"] = it }
        (thongSo["basebandStatus"] as? String)?.let { rawForensic["basebandStatus"] = it }
        (thongSo["basebandCertId"] as? String)?.let { rawForensic["basebandCertId"] = it }
        (thongSo["basebandMasterKeyHash"] as? String)?.let { rawForensic["basebandMasterKeyHash"] = it }
        (thongSo["simGid1"] as? String)?.let { rawForensic["simGid1"] = it }
        (thongSo["carrierBundleInfoArray"] as? List<*>)?.takeIf { it.isNotEmpty() }?.let { rawForensic["carrierBundleInfoArray"] = it }
        (linhKien["camUngSerial"] as? String)?.let { rawForensic["touchMtSn"] = it }
        return rawForensic
    }

    private fun collectCrashReports(): CrashScanResult {
        val dir = crashDir()
        // Clearing first ensures that only reports from this download are scanned.
        cleanDirectoryContents(dir)
        runTool("idevicecrashreport", listOf("-k", dir.absolutePath), 12000)
        val panicFiles = ArrayList<File>()
        val causeFiles = ArrayList<File>()
        val analyticsTexts = ArrayList<Map<String, String>>()
        var maxCapFromCycleHeuristics: Int? = null
        // Files are sorted oldest first. A capacity value found in a newer file therefore
        // overwrites one from an older file.
        val recursiveFiles = dir.walkTopDown()
            .filter { it.isFile }
            .sortedBy { it.lastModified() }
            .toList()
        // Matches "MaximumCapacityPercent": 87 and also the last_value_ prefixed key. maxCapB
        // matches maxCap=87 in plain text.
        val maxCapA = Regex("\"(?:last_value_)?MaximumCapacityPercent\"\\s*:\\s*(\\d{1,3})")
        val maxCapB = Regex("\\bmaxCap=(\\d{1,3})\\b")
        for (f in recursiveFiles) {
            val lower = f.name.lowercase(Locale.US)
            when {
                // Branch order matters: a name containing "panic" is counted as a panic even if it
                // also contains "battery".
                lower.contains("panic-full") || lower.contains("panic") -> {
                    panicFiles.add(f)
                    // The cap of 12 excerpts is shared with reset-counter files. With 15
                    // oldest-first panic files, all 15 are counted but only the 12 oldest get
                    // text.
                    if (analyticsTexts.size < 12) {
                        val txt = readPrefix(f, 12_000)
                        analyticsTexts.add(mapOf("name" to f.name, "text" to txt))
                    }
                }

                lower.contains("resetcounter") -> {
                    causeFiles.add(f)
                    if (analyticsTexts.size < 12) {
                        val txt = readPrefix(f, 8_000)
                        analyticsTexts.add(mapOf("name" to f.name, "text" to txt))
                    }
                }

                lower.contains("analytics") || lower.contains("jetsam") || lower.contains("power") || lower.contains("battery") -> {
                    try {
                        f.useLines { lines ->
                            lines.forEach { line ->
                                if (!line.contains("MaximumCapacityPercent") && !line.contains("maxCap=")) return@forEach
                                for (r in maxCapA.findAll(line)) {
                                    val n = r.groupValues[1].toIntOrNull()
                                    // Values outside 1..100, such as 0 or 150, are ignored. On one
                                    // line, maxCapB runs after maxCapA, so its match wins.
                                    if (n != null && n in 1..100) maxCapFromCycleHeuristics = n
                                }
                                for (r in maxCapB.findAll(line)) {
                                    val n = r.groupValues[1].toIntOrNull()
                                    if (n != null && n in 1..100) maxCapFromCycleHeuristics = n
                                }
                            }
                        }
                    } catch (_: Throwable) {
                        // Unreadable files are skipped.
                    }
                }
            }
        }
        // The newest panic by modification time is chosen, with ties broken by the greater name.
        val latestPanic = panicFiles.maxWithOrNull(compareBy<File> { it.lastModified() }.thenBy { it.name })
        val panicTextAll = latestPanic?.let { readPrefix(it, 12_000) } ?: ""
        return CrashScanResult(
            panicFiles.size,
            causeFiles.size,
            panicTextAll,
            analyticsTexts,
            maxCapFromCycleHeuristics
        )
    }

    private fun cleanDirectoryContents(dir: File) {
        // A missing directory is created and needs no cleanup. Otherwise only its children are
        // deleted and the directory itself is kept.
        if (!dir.exists()) {
            dir.mkdirs()
            return
        }
        dir.listFiles()?.forEach { child ->
            child.deleteRecursively()
        }
    }

    private fun readPrefix(file: File, maxChars: Int): String {
        return try {
            file.bufferedReader().use { r ->
                val buf = CharArray(maxChars)
                // A single read call may return fewer than maxChars characters. It returns -1 at
                // end of file, which yields an empty string.
                val n = r.read(buf, 0, maxChars)
                if (n > 0) String(buf, 0, n) else ""
            }
        } catch (_: Throwable) {
            ""
        }
    }

    private fun emptySyslogHwMap(): Map<String, List<String>> {
        // Provides the six hardware categories, each with an empty list.
        return mapOf(
            "faceId" to emptyList<String>(),
            "touchId" to emptyList<String>(),
            "battery" to emptyList<String>(),
            "display" to emptyList<String>(),
            "camera" to emptyList<String>(),
            "sensor" to emptyList<String>()
        )
    }

}
