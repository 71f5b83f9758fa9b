/*
 * Runs a bundled syslog binary as a child process and scans its output line by line until a
 * deadline, sorting lines into hardware buckets, keeping FDR-related lines and rebuilding AuthCP
 * component blocks that arrive split across several lines. A daemon reader thread passes each line
 * to processLine while the calling thread waits on the process and restarts it if it exits before
 * the deadline. Both threads share the AtomicLong deadline, which the reader can only move
 * earlier, once it has seen an AuthCP block naming a component or a valid maxCap. After the loop,
 * any half-built AuthCP block is flushed, the blocks are reduced to one entry per component name,
 * and everything is packed into a SyslogCaptureResult.
 */
package com.lorrorio.app

import java.io.File
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class NativeIdeviceRunner {

    /**
     * If the binary file is missing, returns at once with zero raw length and a null maxCap;
     * otherwise blocks for about durationMs, plus up to a second for the reader to finish.
     */
    private fun captureAndParseSyslog(durationMs: Long): SyslogCaptureResult {
        val native = nativeLibDir()
        val binary = File(native, "libbin_idevicesyslog.so")

        // Insertion order is kept, and processLine looks these keys up with !!, so its keys must
        // match these exactly.
        val hwLines = linkedMapOf(
            "faceId" to mutableListOf<String>(),
            "touchId" to mutableListOf<String>(),
            "battery" to mutableListOf<String>(),
            "display" to mutableListOf<String>(),
            "camera" to mutableListOf<String>(),
            "sensor" to mutableListOf<String>()
        )
        val interestingLogs = mutableListOf<Map<String, Any>>()
        val authCpBlocks = mutableListOf<String>()
        val fdrLines = mutableListOf<String>()
        // Counts every line read, blank ones included, plus one per line for the stripped line
        // break; lines "ab" and "" add 3 + 1 = 4.
        var rawLength = 0
        var maxCapFromSyslog: Int? = null
        val dateFmt = SimpleDateFormat("HH:mm:ss", Locale.US)

        if (!binary.exists()) {
            return SyslogCaptureResult(
                parseFdrInfo(emptyList(), emptyList()),
                hwLines,
                emptyList<Map<String, Any>>(),
                emptyList<Map<String, Any?>>(),
                0,
                null
            )
        }

        // Deadline toàn cục có thể rút ngắn sau khi thấy component AuthCP + maxCap.
        // Dùng AtomicLong để luồng đọc stdout điều chỉnh deadline cho luồng chính thấy.
        val deadline = AtomicLong(System.currentTimeMillis() + durationMs)
        // While this buffer is non-empty, an AuthCP block is being assembled, and every incoming
        // line is appended to it instead of being classified.
        val authCpBuffer = mutableListOf<String>()
        var authCpSeen = false

        // Đã thấy component AuthCP: chỉ đọc thêm 2 giây (đã có maxCap) hoặc 6 giây.
        fun stopSoonAfterAuth() {
            authCpSeen = true
            // For example, at time 10,000 with maxCap known, soon is 12,000; if the deadline is
            // already 11,000 it stays 11,000, because updateAndGet only ever moves it earlier.
            val extra = if (maxCapFromSyslog != null) 2000L else 6000L
            val soon = System.currentTimeMillis() + extra
            deadline.updateAndGet { minOf(soon, it) }
        }

        // Gộp các dòng AuthCP bị ngắt thành một khối.
        fun flushAuthCpBuffer() {
            if (authCpBuffer.isEmpty()) return
            // Pieces are joined with spaces and capped at 2400 characters.
            val joined = authCpBuffer.joinToString(" ").take(2400)
            authCpBlocks.add(joined)
            // A bare header without any ComponentName does not shorten the capture.
            if (joined.contains("ComponentName")) {
                stopSoonAfterAuth()
            }
            // The 600-entry cap is shared by AuthCP blocks and marker lines alike.
            if (interestingLogs.size < 600) {
                interestingLogs.add(
                    mapOf(
                        "thoiGian" to dateFmt.format(Date()),
                        "tienTrinh" to "mobilerepaird",
                        "noiDung" to joined
                    )
                )
            }
            // Clearing ends the block, so following lines are classified normally again.
            authCpBuffer.clear()
        }

		fun processLine(line: String) {
			// Counted before trimming and before the empty check.
			rawLength += line.length + 1
			val normalized = line.trim()
			if (normalized.isEmpty()) return

			if (normalized.contains("maxCap=")) {
				// Chỉ nhận maxCap hợp lý (1..100)
				val capMatch = Regex("\\bmaxCap=(\\d{1,3})\\b").find(normalized)
				val cap = capMatch?.groupValues?.get(1)?.toIntOrNull()
				if (cap != null && cap in 1..100) {
					maxCapFromSyslog = cap
					// Đã có AuthCP và maxCap: dừng sớm sau 2 giây.
					if (authCpSeen) {
						val soon = System.currentTimeMillis() + 2000L
						deadline.updateAndGet { minOf(soon, it) }
					}
				}
			}
            // This check runs after the maxCap scan, so continuation lines can still set maxCap,
            // but they skip the FDR and hardware checks. A block ends on a line ending with ")" or
            // when it reaches 45 lines.
            if (authCpBuffer.isNotEmpty()) {
                authCpBuffer.add(normalized)
                if (normalized.endsWith(")") || normalized == ")" || authCpBuffer.size >= 45) {
                    flushAuthCpBuffer()
                }
                return
            }

            // A header line that already ends with ")" is a complete block and is stored at once;
            // otherwise buffering starts with it.
            if (normalized.contains("AuthCP Components:")) {
                if (normalized.endsWith(")")) {
                    authCpBlocks.add(normalized.take(2400))
                    if (normalized.contains("ComponentName")) {
                        stopSoonAfterAuth()
                    }
                    if (interestingLogs.size < 600) {
                        interestingLogs.add(
                            mapOf(
                                "thoiGian" to dateFmt.format(Date()),
                                "tienTrinh" to "mobilerepaird",
                                "noiDung" to normalized.take(2400)
                            )
                        )
                    }
                } else {
                    authCpBuffer.add(normalized)
                }
                return
            }

            // At most 100 FDR lines of 500 characters each; only "ssrp" is matched
            // case-insensitively.
            if (
                (normalized.contains("FdrClasses") ||
                    normalized.contains("FdrSslCert") ||
                    normalized.contains("SubCC") ||
                    normalized.contains("PrCL") ||
                    normalized.contains("ssrp", ignoreCase = true)) &&
                fdrLines.size < 100
            ) {
                fdrLines.add(normalized.take(500))
            }

            // These tests are independent, so one line can fill several buckets; a line containing
            // "TouchID" also contains "Touch" and lands in both touchId and display.
            if (normalized.contains("Pearl", ignoreCase = true) || normalized.contains("BiometricKit")) {
                addHwLine(hwLines["faceId"]!!, normalized)
            }
            if (normalized.contains("TouchID") || normalized.contains("Mesa")) {
                addHwLine(hwLines["touchId"]!!, normalized)
            }
            if (normalized.contains("AppleSmartBattery")) addHwLine(hwLines["battery"]!!, normalized)
            if (normalized.contains("IOMobileFramebuffer") || normalized.contains("Touch")) {
                addHwLine(hwLines["display"]!!, normalized)
            }
            if (
                normalized.contains("AppleH13CamIn") ||
                normalized.contains("AppleH10CamIn") ||
                normalized.contains("AppleH14CamIn") ||
                normalized.contains("AppleH15CamIn") ||
                normalized.contains("AppleH16CamIn") ||
                normalized.contains("ISP")
            ) {
                addHwLine(hwLines["camera"]!!, normalized)
            }
            if (normalized.contains("ALS") || normalized.contains("Prox") || normalized.contains("Compass") || normalized.contains("Gyro")) {
                addHwLine(hwLines["sensor"]!!, normalized)
            }

            // Stored for any line containing one of SYSLOG_KEY_MARKERS, truncated to 700
            // characters.
            if (interestingLogs.size < 600 && SYSLOG_KEY_MARKERS.any { normalized.contains(it) }) {
				interestingLogs.add(
                    mapOf(
                        "thoiGian" to dateFmt.format(Date()),
                        "tienTrinh" to "syslog",
						"noiDung" to normalized.take(700)
                    )
                )
            }
        }

        // Restarts the binary whenever it exits before the deadline.
        while (System.currentTimeMillis() < deadline.get()) {
            var process: Process? = null
            try {
                val builder = ProcessBuilder(listOf(binary.absolutePath)).apply {
                    environment().putAll(buildEnvMap())
                    redirectErrorStream(true)
                }
                process = builder.start()
                val proc = process

                // The deadline is only checked between lines; a readLine blocked on a silent
                // process ends when the process is destroyed below. Any error simply ends this
                // thread.
                val reader = Thread {
                    try {
                        proc.inputStream.bufferedReader(StandardCharsets.UTF_8).use { r ->
                            while (System.currentTimeMillis() < deadline.get()) {
                                val line = r.readLine() ?: break
                                processLine(line)
                            }
                        }
                    } catch (_: Throwable) {
                    }
                }
                // Daemon, so a reader stuck in readLine cannot keep the JVM alive.
                reader.isDaemon = true
                reader.start()

                // Waiting in 500 ms steps lets a deadline shortened by the reader take effect
                // within about half a second.
                while (proc.isAlive && System.currentTimeMillis() < deadline.get()) {
                    proc.waitFor(500, TimeUnit.MILLISECONDS)
                }
                if (proc.isAlive) proc.destroyForcibly()
                reader.join(1000)
                // Short pause before the next restart when the process quit early.
                if (System.currentTimeMillis() < deadline.get()) Thread.sleep(500)
            } catch (e: InterruptedException) {
                process?.destroyForcibly()
                throw e
            } catch (_: Throwable) {
                process?.destroyForcibly()
                break
            }
        }

        // Catches a block cut off by the deadline; any deadline change it makes no longer matters
        // here.
        flushAuthCpBuffer()
        val authCpEntries = parseAuthCpEntries(authCpBlocks)

        return SyslogCaptureResult(
            parseFdrInfo(authCpBlocks, fdrLines),
            hwLines,
            interestingLogs,
            authCpEntries,
            rawLength,
            maxCapFromSyslog
        )
    }

    private fun addHwLine(bucket: MutableList<String>, line: String) {
        // Each bucket holds at most 25 lines of 300 characters.
        if (bucket.size < 25) bucket.add(line.take(300))
    }

    private fun parseAuthCpEntries(authCpBlocks: List<String>): List<Map<String, Any?>> {
        val byName = linkedMapOf<String, Map<String, Any?>>()
        // Matches only brace groups with no nested braces inside.
        val itemRegex = Regex("\\{[^{}]*\\}")
        for (block in authCpBlocks) {
            val start = block.indexOf("AuthCP Components:")
            val payload = if (start >= 0) block.substring(start) else block
            val items = itemRegex.findAll(payload).map { it.value }.toList()
            for (item in items) {
                val name = extractField(item, "ComponentName") ?: continue
                // A repeated ComponentName replaces the earlier entry but keeps its original
                // position in the LinkedHashMap, so later reports win without reordering.
                byName[name] = mapOf(
                    "ten" to name,
                    "qua" to parseBool(extractField(item, "AuthPassed")),
                    "tinCay" to parseBool(extractField(item, "isTrusted")),
                    "tinCayUI" to parseBool(extractField(item, "isTrustedForUI")),
                    "mota" to extractField(item, "authErrorDescription")
                )
            }
        }
        return byName.values.toList()
    }

    private fun extractField(block: String, field: String): String? {
        // The value must end with ";", so a final field without one is missed; the word boundary
        // stops "AuthPassed" from matching inside a longer name, and "isTrusted" does not match
        // "isTrustedForUI = 1;" because "F" is not "=".
        val regex = Regex("\\b${Regex.escape(field)}\\s*=\\s*([^;]+);")
        return regex.find(block)?.groupValues?.getOrNull(1)?.trim()
    }

    private fun parseBool(v: String?): Boolean? {
        // Matching is exact and case-sensitive; "yes", null or any other text gives null.
        return when (v) {
            "1", "YES", "true" -> true
            "0", "NO", "false" -> false
            else -> null
        }
    }

}
