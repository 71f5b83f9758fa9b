/*
 * Runs a USB check of an attached device by invoking command-line device tools through a `runTool`
 * helper and turning their plist output into a report payload. Control moves through setup in
 * order: runtime directories, then the usbmuxd bridge on a USB file descriptor, then waiting for a
 * device id, then pairing. After that it reads phase 1 data, with four groups of tools running in
 * parallel. Quick mode stops there. Full mode restarts the device, waits for it to drop off USB
 * and return, and then captures its boot syslog. Every path ends in a `CheckRunOutcome` carrying
 * either a payload or an error code, and progress is reported through `onProgress` as it goes.
 */
package com.lorrorio.app

import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds the skip flag shared with the restart wait loops. All tool calls go through helpers such
 * as `runTool` and `ensureUsbmuxd`.
 */
class NativeIdeviceRunner {

    /**
     * Volatile so that a write made on any thread is seen by the phase 2 loops that poll it. It is
     * reset to false before phase 1, so an earlier request cannot skip a later run's restart wait.
     */
    @Volatile
    private var skipRebootRequested = false

    // Runs the device check: pairing, a phase 1 read of device info and, in full mode,
    // a restart followed by a boot syslog capture. Returns the payload or an error code.
    private fun executeThreePhaseCheck(
        mode: String,
        usbFdProvider: () -> Int,
        onProgress: (label: String, percent: Int?, indeterminate: Boolean) -> Unit,
        quickMode: Boolean,
    ): CheckRunOutcome {
        // Quick mode applies when the flag is set or the mode string matches case-insensitively,
        // e.g. "Quick" or "QUICK".
        val isQuickMode = quickMode || mode.equals("quick", ignoreCase = true)

        try {
            // --- Environment & USB validation ---
            onProgress("READING", 8, true)
            // A failed directory setup stops the check before any USB work, reporting percent 0
            // and ERROR_ENV.
            if (!ensureEnvironment()) { Log.e("PhoneID", "Cannot prepare runtime directories"); onProgress("ERROR_ENV", 0, false); return CheckRunOutcome(false, null, "ERROR_ENV") }

            val fd = usbFdProvider()
            // The `fd < 0` test short-circuits, so `ensureUsbmuxd` is never called with a negative
            // descriptor; a value of 0 still reaches it.
            if (fd < 0 || !ensureUsbmuxd(fd)) {
                Log.e("PhoneID", "USB fd invalid or usbmuxd failed to start: fd=$fd")
                onProgress("ERROR_USB", 0, false)
                return CheckRunOutcome(false, null, "ERROR_USB")
            }

            // --- Device detection & pairing ---
            // Wait up to ~6s for iPhone to appear in usbmuxd, retrying fd periodically.
            var seenUdid = ""
            // This deadline bounds only the loop condition. A round that starts just before it can
            // still spend up to the 3000 ms tool timeout plus the 300 ms sleep.
            val udidDeadline = System.currentTimeMillis() + 6000
            while (System.currentTimeMillis() < udidDeadline) {
                // Refresh the fd on every round.
                val curFd = usbFdProvider()
                // The provider is called again in every round because the descriptor can change
                // while the device enumerates.
                if (curFd > 0) ensureUsbmuxd(curFd)
                val idOut = runTool("idevice_id", listOf("-l"), 3000).trim()
                // Blank output, or output starting with "ERROR", counts as no device yet, and the
                // loop keeps polling.
                if (idOut.isNotEmpty() && !idOut.startsWith("ERROR")) {
                    // `idevice_id -l` lists one id per line; the first non-blank line is kept.
                    seenUdid = idOut.lineSequence().firstOrNull()?.trim().orEmpty()
                    if (seenUdid.isNotEmpty()) break
                }
                Thread.sleep(300)
            }
            Log.i("PhoneID", "Initial idevice_id seenUdid=$seenUdid")

            // Check if already paired; validate is tried twice with a short pause.
            var alreadyPaired = false
            run {
                // `1 until 3` gives attempts 1 and 2, with a 400 ms pause after each failed
                // validate.
                for (attempt in 1 until 3) {
                    val valOut = runTool("idevicepair", listOf("validate"), 6000)
                    Log.i("PhoneID", "Initial validate try=$attempt out=${valOut.trim()}")
                    // Success is a substring match on "SUCCESS" anywhere in the tool's output.
                    if (valOut.contains("SUCCESS")) { alreadyPaired = true; break }
                    Thread.sleep(400)
                }
            }

            if (!alreadyPaired) {
                // Pairing requires the user to tap "Trust" on the iPhone.
                // Up to four attempts, each with a ~14s wait between two pair calls.
                var paired = false
                // Each round passes timeout arguments of 8000, 8000 and 6000 ms plus fourteen 1 s
                // sleeps, so a fully failing round takes roughly 36 s of waits.
                for (attempt in 1..4) {
                    val curFd = usbFdProvider(); if (curFd > 0) ensureUsbmuxd(curFd)
                    // The percent here is 15 + attempt, so 16 through 19 across the four rounds.
                    onProgress("PAIR_WAIT", 15 + attempt, true)
                    val pairOut = runTool("idevicepair", listOf("pair"), 8000)
                    Log.i("PhoneID", "idevicepair pair attempt=$attempt out=${pairOut.trim()}")
                    if (pairOut.contains("SUCCESS")) { paired = true; break }
                    for (sec in 1..14) {
                        Thread.sleep(1000)
                        // The percent rises by one every seven seconds, e.g. attempt 2, sec 7
                        // gives 15 + 2 + 1 = 18, and attempt 4, sec 14 gives 15 + 6 + 2 = 23.
                        onProgress("PAIR_WAIT", (15 + (attempt - 1) * 2 + sec / 7).coerceAtMost(24), true)
                    }
                    // After the wait, pair again and fall back to validate.
                    val curFd2 = usbFdProvider(); if (curFd2 > 0) ensureUsbmuxd(curFd2)
                    val pairAgain = runTool("idevicepair", listOf("pair"), 8000)
                    Log.i("PhoneID", "idevicepair finalize attempt=$attempt out=${pairAgain.trim()}")
                    // Because `||` short-circuits, validate runs only when the second pair call
                    // did not report SUCCESS.
                    if (pairAgain.contains("SUCCESS") || runTool("idevicepair", listOf("validate"), 6000).contains("SUCCESS")) {
                        paired = true; break
                    }
                }
                // Reached only after all four rounds fail without a pair or validate success.
                if (!paired) {
                    Log.w("PhoneID", "Pairing failed after 60s wait")
                    onProgress("ERROR_PAIR", 0, false)
                    return CheckRunOutcome(false, null, "ERROR_PAIR")
                }
            }

            // --- Phase 1: read device info while running ---
            skipRebootRequested = false
            onProgress("READING", 28, true)
            var basicXml = runTool("ideviceinfo", listOf("-x"), 10000)
            // The info read is retried once after 500 ms when its output has no `<plist` tag. A
            // second failure is left for the empty-info check further down.
            if (!basicXml.contains("<plist")) { Thread.sleep(500); basicXml = runTool("ideviceinfo", listOf("-x"), 10000) }

            // Phase 1: read battery, screen, system and component data in parallel on 4 workers.
            val phase1Pool = Executors.newFixedThreadPool(4) { r -> Thread(r).apply { isDaemon = true } }
            // These four values are declared without initial values and assigned exactly once
            // inside the try, so the finally can shut the pool down before they are used.
            val rawBatt: Pair<String, String>
            val rawScr: Triple<String, String, String>
            val rawSys: List<String>
            val racks: ComponentXmls
            try {
                val futBatt    = phase1Pool.submit(Callable {
                    Pair(
                        runTool("idevicediagnostics", listOf("ioregentry", "AppleSmartBattery"), 6000),
                        runTool("ideviceinfo", listOf("-q", "com.apple.mobile.battery", "-x"), 6000),
                    )
                })
                val futScr     = phase1Pool.submit(Callable {
                    Triple(
                        runTool("idevicediagnostics", listOf("ioregentry", "AppleARMPMUCharger"), 6000),
                        runTool("idevicediagnostics", listOf("ioregentry", "AppleCLCD"), 6000),
                        runTool("idevicediagnostics", listOf("ioregentry", "IOMobileFramebuffer"), 6000),
                    )
                })
                val futSys     = phase1Pool.submit(Callable {
                    listOf(
                        runTool("ideviceinfo", listOf("-q", "com.apple.disk_usage", "-x"), 6000),
                        runTool("ideviceinfo", listOf("-q", "com.apple.mobile.chaperone", "-x"), 6000),
                        runTool("ideviceinfo", listOf("-q", "com.apple.mobile.wireless_lockdown", "-x"), 6000),
                        runTool("idevicediagnostics", listOf("ioregentry", "IODTNVRAM"), 6000),
                    )
                })
                val futComp    = phase1Pool.submit(Callable { readComponentXmls() })

                // Each `get` waits at most 18 s (22 s for the component read). A timeout or task
                // failure yields blank strings, which the parsing below treats like missing data
                // rather than aborting the check.
                rawBatt    = try { futBatt.get(18, TimeUnit.SECONDS) }    catch (_: Throwable) { "" to "" }
                rawScr     = try { futScr.get(18, TimeUnit.SECONDS) }     catch (_: Throwable) { Triple("", "", "") }
                rawSys     = try { futSys.get(18, TimeUnit.SECONDS) }     catch (_: Throwable) { listOf("", "", "", "") }
                racks      = try { futComp.get(22, TimeUnit.SECONDS) }    catch (_: Throwable) { ComponentXmls("", "", "") }
            } finally {
                // `shutdownNow` interrupts any task still running a tool after its `get` gave up,
                // so no worker outlives phase 1.
                phase1Pool.shutdownNow()
            }

            val (ggXml, battXml) = rawBatt
            val (chgXml, clcdXml, iofbXml) = rawScr
            // `getOrElse` keeps these four reads safe even if the list were shorter than four
            // entries.
            val diskXml = rawSys.getOrElse(0) { "" }
            val chaperoneXml = rawSys.getOrElse(1) { "" }
            val wirelessXml = rawSys.getOrElse(2) { "" }
            val nvramFallbackXml = rawSys.getOrElse(3) { "" }

            // --- Parse and build payload ---
            val scrXml = if (clcdXml.isNotBlank()) clcdXml else iofbXml
            // A mutable copy is needed because the wireless fields are merged into it next.
            val basicMap = parsePlistXml(basicXml).toMutableMap()

            // Merge Wireless domain fields into basicMap without overriding basic info.
            val wirelessMap = parsePlistXml(wirelessXml)
            // `putIfAbsent` keeps the basic value on duplicate keys: if both maps hold the same
            // key, the `ideviceinfo -x` value stays.
            for ((k, v) in wirelessMap) basicMap.putIfAbsent(k, v)

            val battMap = parsePlistXml(battXml)
            // Battery-domain fields fill only the keys that the ioreg battery entry lacks.
            val ggMap   = parsePlistXml(ggXml).toMutableMap()
            // Merge battery fields into gg map
            for ((k, v) in battMap) ggMap.putIfAbsent(k, v)

            val chgMap  = parsePlistXml(chgXml)
            val scrMap  = parsePlistXml(scrXml).toMutableMap()
            // When CLCD output was used, framebuffer fields fill its gaps. The comparison skips
            // this merge when `scrXml` already is the framebuffer output.
            if (iofbXml.isNotBlank() && scrXml != iofbXml) {
                val iofbFields = parsePlistXml(iofbXml)
                for ((k, v) in iofbFields) scrMap.putIfAbsent(k, v)
            }

            val diskMap            = parsePlistXml(diskXml)
            val chaperoneMap       = parsePlistXml(chaperoneXml)
            val nvramFallbackMap   = parsePlistXml(nvramFallbackXml)

            onProgress("READING", 42, true)
            // The crash result feeds both the battery info (analytics max capacity) and the panic
            // and reset counts in every payload below.
            val crashResult      = collectCrashReports()
            val thongSo          = buildThongSo(basicMap, diskMap, nvramFallbackMap)
            val quanLy           = buildQuanLy(basicMap, chaperoneMap, nvramFallbackMap)
            val pinInfo          = buildPinInfo(ggMap, crashResult.maxCapFromAnalytics)
            val linhKien         = buildLinhKien(ggMap, scrMap, racks)
            val fullRawForensic  = buildFullRawForensicMap(racks, basicMap, nvramFallbackMap, thongSo, linhKien)

            // The read counts as failed only when product type, IMEI and serial are all null; any
            // one of them being present lets the check continue.
            if (thongSo["productType"] == null && thongSo["imei"] == null && thongSo["serial"] == null) {
                Log.e("PhoneID", "Empty device info after reading basicXml len=${basicXml.length}")
                onProgress("ERROR_READ", 0, false)
                return CheckRunOutcome(false, null, "ERROR_READ")
            }

            // Sums the character lengths of the five phase 1 XML strings. The full-mode payload
            // adds the syslog length to this total.
            val phase1RawLength = basicXml.length + battXml.length + ggXml.length + chgXml.length + scrXml.length
            // Placeholders used when no boot syslog is captured.
            val emptyFdrInfo: Map<String, Any?> = mapOf(
                "fdrClassesCount" to 0, "hasSsrp" to false, "subCC" to "",
                "prCL" to "", "fdrSslCert" to "", "verifiedClasses" to emptyList<String>(),
            )
            // The quick and no-reconnect payloads pass these empty placeholders in place of syslog
            // results.
            val emptySyslogHw: Map<String, List<String>> = emptySyslogHwMap()

            // Quick mode returns here with status "done" and never sends the restart command.
            if (isQuickMode) {
                onProgress("SUMMARIZING", 92, true)
                val quickBasic = compactMapForJson(basicMap)
                val quickGg = compactMapForJson(ggMap)
                val quickChg = compactMapForJson(chgMap)
                val quickScr = compactMapForJson(scrMap)
                val quickPayload = buildCableLogPayload(
                    "done", quickBasic, quickGg, quickChg, quickScr,
                    crashResult.panicCount, crashResult.resetCount, crashResult.panicSample,
                    emptyFdrInfo, emptySyslogHw, phase1RawLength, thongSo, pinInfo, linhKien, quanLy,
                    crashResult.crashFiles,
                    emptyList(), emptyList(),
                    fullRawForensic,
                )
                quickPayload.put("checkMode", "quick")
                return CheckRunOutcome(true, quickPayload)
            }

            // Full mode: restart the device to capture its boot log.
            onProgress("RESTARTING", 52, true)
            // The restart output is only logged; the code moves on to the disconnect wait whatever
            // it says.
            val restartOut = runTool("idevicediagnostics", listOf("restart"), 8000)
            Log.i("PhoneID", "restart command out=${restartOut.trim()}")
            // This timestamp is the base for the 25 s disconnect deadline and for the elapsed
            // times in the logs.
            val restartAtMs = System.currentTimeMillis()

            // --- Phase 2: wait for reconnect, capture boot log ---
            // Wait until the iPhone disconnects (up to 25s), then wait for it to reconnect.
            onProgress("RESTARTING", 56, true)
            var sawDisconnect = false
            // The deadline counts from the restart command, not from the start of this loop.
            val goneDeadline = restartAtMs + 25000
            while (System.currentTimeMillis() < goneDeadline) {
                if (skipRebootRequested) break
                val curFd = usbFdProvider()
                // A provider value of 0 or below is taken to mean the device has left USB.
                if (curFd <= 0) { sawDisconnect = true; break }
                Thread.sleep(300)
            }
            // Restart usbmuxd once the device has gone away.
            if (sawDisconnect) resetUsbmuxd()
            Log.i("PhoneID", if (sawDisconnect) "Phase2: iPhone ngat USB sau ${System.currentTimeMillis() - restartAtMs}ms"
                else "Phase2: CANH BAO iPhone KHONG ngat USB trong 25000ms (co the khong khoi dong lai)")
            // Without a disconnect the label stays RESTARTING, and the reconnect loop below does
            // not run at all.
            onProgress(if (sawDisconnect) "RECONNECT_WAIT" else "RESTARTING", 60, true)

            var reconnected = false
            val waitStartMs = System.currentTimeMillis()
            val waitDeadline = waitStartMs + 90000
            var progressLabelSet = sawDisconnect
            var consecutiveEmptyIdeviceId = 0
            // Wait up to 90s for the device to come back, only if it disconnected.
            while (sawDisconnect && !skipRebootRequested && System.currentTimeMillis() < waitDeadline) {
                if (!progressLabelSet && System.currentTimeMillis() - waitStartMs > 1500) {
                    progressLabelSet = true
                    onProgress("RECONNECT_WAIT", 64, true)
                }
                val newFd = usbFdProvider()
                // A new descriptor counts only if usbmuxd starts on it. Otherwise the empty-reply
                // counter is cleared in the else branch.
                if (newFd > 0 && ensureUsbmuxd(newFd)) {
                    val idOut = runTool("idevice_id", listOf("-l"), 4000).trim()
                    if (idOut.isNotEmpty() && !idOut.startsWith("ERROR", ignoreCase = true)) { reconnected = true; break }
                    // After six empty replies in a row, restart usbmuxd.
                    consecutiveEmptyIdeviceId++
                    if (consecutiveEmptyIdeviceId >= 6) {
                        consecutiveEmptyIdeviceId = 0
                        Log.i("PhoneID", "Phase2: idevice_id rong lien tuc, dung lai usbmuxd")
                        resetUsbmuxd()
                    }
                } else {
                    consecutiveEmptyIdeviceId = 0
                }
                Thread.sleep(500)
            }
            val reconEvent = "Phase2: reconnected=$reconnected skipped=$skipRebootRequested sau ${System.currentTimeMillis() - restartAtMs}ms ke tu lenh restart"
            Log.i("PhoneID", reconEvent)
            // A missed reconnect still returns success, carrying phase 1 data with status "phase2"
            // and empty syslog parts.
            if (!reconnected) {
                Log.w("PhoneID", "Phase 2 reconnect ended (skipped=${skipRebootRequested}, sawDisconnect=${sawDisconnect})")
                onProgress("SUMMARIZING", 92, true)
                val timeoutBasic = compactMapForJson(basicMap)
                val timeoutGg = compactMapForJson(ggMap)
                val timeoutChg = compactMapForJson(chgMap)
                val timeoutScr = compactMapForJson(scrMap)
                val timeoutPayload = buildCableLogPayload(
                    "phase2", timeoutBasic, timeoutGg, timeoutChg, timeoutScr,
                    crashResult.panicCount, crashResult.resetCount, crashResult.panicSample,
                    emptyFdrInfo, emptySyslogHw,
                    phase1RawLength, thongSo, pinInfo, linhKien, quanLy,
                    crashResult.crashFiles,
                    emptyList(), emptyList(),
                    fullRawForensic,
                )
                // Skip takes precedence. E.g. a skip request after a seen disconnect reports
                // "skipped", not "timeout"; "norestart" means no disconnect was seen and no skip
                // was requested.
                val timeoutBootCap = when {
                    skipRebootRequested -> "skipped"
                    sawDisconnect -> "timeout"
                    else -> "norestart"
                }
                timeoutPayload.put("bootCapture", timeoutBootCap)
                timeoutPayload.put("checkMode", "full")
                return CheckRunOutcome(true, timeoutPayload)
            }

            // --- Phase 3: syslog capture after reconnect (up to 90s) ---
            onProgress("BOOT_READING", 76, true)
            // Passes a 90000 ms budget for reading and parsing the boot syslog.
            val syslogResult = captureAndParseSyslog(90000)

            Log.i("PhoneID", "Phase2: syslog rawLength=${syslogResult.rawLength} entries=${syslogResult.syslogEntries.size} authCp=${syslogResult.authCpList.size}")

            val finalPinInfo = pinInfo.toMutableMap()
            // Fall back to the syslog max capacity when pinInfo has none.
            if (finalPinInfo["maxCapacityPctIos"] == null && syslogResult.maxCapFromSyslog != null) {
                finalPinInfo["maxCapacityPctIos"] = syslogResult.maxCapFromSyslog
            }

            // --- Build payload ---
            onProgress("SUMMARIZING", 92, true)
            val payload = buildCableLogPayload(
                "phase2",
                compactMapForJson(basicMap),
                compactMapForJson(ggMap),
                compactMapForJson(chgMap),
                compactMapForJson(scrMap),
                crashResult.panicCount,
                crashResult.resetCount,
                crashResult.panicSample,
                syslogResult.fdrInfo,
                syslogResult.syslogHw,
                phase1RawLength + syslogResult.rawLength,
                thongSo,
                finalPinInfo,
                linhKien,
                quanLy,
                crashResult.crashFiles,
                syslogResult.syslogEntries,
                syslogResult.authCpList,
                fullRawForensic,
            )
            // "empty" marks a capture that ran after reconnect but produced no syslog entries.
            payload.put("bootCapture", if (syslogResult.syslogEntries.isEmpty()) "empty" else "ok")
            payload.put("checkMode", "full")
            return CheckRunOutcome(true, payload)

        } catch (ie: InterruptedException) {
            // `Thread.sleep` and the tool calls can throw here; restoring the interrupt flag lets
            // the caller still see the interruption.
            Thread.currentThread().interrupt()
            Log.w("PhoneID", "Check interrupted", ie)
            onProgress("ERROR_INTERRUPTED", 0, false)
            return CheckRunOutcome(false, null, "ERROR_INTERRUPTED")
        } catch (t: Throwable) {
            Log.e("PhoneID", "Check failed with exception", t)
            onProgress("ERROR_UNKNOWN", 0, false)
            return CheckRunOutcome(false, null, "ERROR_UNKNOWN")
        }
    }

}
