/*
 * Runs command-line tools bundled as .so files in the app's native library directory against an
 * iOS device reached through a USB file descriptor. getBaseDir and ensureEnvironment pick a
 * writable base directory, build a prefix of lib, run, lockdown, home and tmp folders under it,
 * and link every bundled .so into us/lib. ensureUsbmuxd starts a usbmuxd daemon on the USB
 * descriptor and waits for its socket. runTool then starts other tools with an environment
 * pointing at that socket and library path, so the daemon must be up first. One shared instance,
 * from getInstance, owns the worker thread and the tracked daemon pid and descriptor.
 */
package com.lorrorio.app

import android.content.Context
import android.os.Looper
import android.system.Os
import android.util.Base64
import android.util.Log
import android.util.Xml
import com.emeicheck.otg.OtgNativeFork
import java.io.File
import java.io.StringReader
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * The constructor is private, so getInstance is the only way to get an instance.
 */
class NativeIdeviceRunner private constructor(context: Context) {

    companion object {
    private const val TAG = "PhoneID"
        /**
         * Tried first as the base directory; if it cannot be made into a writable directory, the
         * app's dataDir is used.
         */
        private const val HARDCODED_DATA_DIR = "/data/data/com.lorrorio.app"
        private const val RECONNECT_HINT_AFTER_MS = 1500L
        private const val RECONNECT_TIMEOUT_MS = 90000L
        private const val DISCONNECT_WAIT_MS = 25000L
        private const val PAIR_WAIT_TIMEOUT_MS = 60000L
        private const val PAIR_VALIDATE_INTERVAL_MS = 3500L
        private const val MAX_JSON_BODY_BYTES = 460000
        private const val SYSLOG_AFTER_AUTHCP_MS = 6000L
        private const val SYSLOG_AFTER_BOTH_MS = 2000L
        private const val SYSLOG_DURATION_MS = 90000L
        @Volatile private var instance: NativeIdeviceRunner? = null

        private val IMPORTANT_FLATTEN_KEYS: Set<String> = setOf(
            "CycleCount", "DesignCapacity", "NominalChargeCapacity", "AppleRawMaxCapacity", "FullChargeCapacity",
            "MaximumCapacityPercent", "Serial", "BatteryHealthMetric", "Temperature", "Voltage",
            "AppleRawBatteryVoltage", "InstantAmperage", "IsCharging", "ExternalConnected", "BootArgs",
            "raw-panel-serial-number", "Panel_ID", "fm-account-masked", "fm-activation-locked", "obliteration",
            "BackCameraModuleSerialNumString", "BackSuperWideCameraModuleSerialNumString",
            "BackTeleCameraModuleSerialNumString", "FrontCameraModuleSerialNumString",
            "FrontIRCameraModuleSerialNumString", "FrontIRStructuredLightProjectorSerialNumString", "JasperSNUM",
            "SerialNumber", "vendor-name", "Model Number", "default-bits-per-cell", "DeviceColor", "EnclosureColor",
            "DeviceIsSupervised", "DeviceIsChaperoned", "OrganizationName", "ChemID", "AlgoChemID", "WeightedRa",
            "ChemicalWeightedRa", "BasebandMasterKeyHash", "SIMGID1", "kCTSIMSupportSIMGID1",
            "CarrierBundleInfoArray", "WiFiAddress", "BluetoothAddress", "MultiTouchSerialNumber", "boot-args",
            "com.apple.System.boot-nonce", "boot-nonce", "oblit-inprogress"
        )

        private val SYSLOG_KEY_MARKERS: List<String> = listOf(
            "AuthCP", "mobilerepaird", "powerd", "maxCap=", "Updated battery health", "NominalCapacity", "Panic",
            "panic", "IOPort", "AppleSMC", "SpringBoard", "backboardd", "biometrickitd", "CommCenter", "wifid",
            "bluetoothd", "cameracaptured", "kernel", "kr=0x", "Fault", "FdrClasses", "FdrSslCert", "SubCC", "PrCL",
            "ssrp", "SSRP"
        )

        /**
         * Double-checked locking on the volatile field: only the first caller's context is used,
         * and later contexts are ignored.
         */
        fun getInstance(context: Context): NativeIdeviceRunner {
            return instance ?: synchronized(this) {
                instance ?: NativeIdeviceRunner(context).also { instance = it }
            }
        }
    }

    /**
     * Keeps the application context rather than a possibly short-lived one; falls back to the
     * given context if that is null.
     */
    private val appContext = context.applicationContext ?: context
    /**
     * A single thread means checks posted from the main thread run one after another; the daemon
     * flag keeps it from holding the process open.
     */
    private val workerExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "PhoneIdRunnerThread").apply { isDaemon = true }
    }
    /**
     * Cached by getBaseDir on first use, but ensureEnvironment overwrites it on every call, so all
     * path helpers follow the latest choice.
     */
    @Volatile private var resolvedBaseDir: File? = null

    private fun nativeLibDir(): File = File(appContext.applicationInfo.nativeLibraryDir)
    private fun getBaseDir(): File {
        resolvedBaseDir?.let { return it }
        val fixedDir = File(HARDCODED_DATA_DIR)
        val chosen = if (canUseDirectory(fixedDir)) fixedDir else appContext.dataDir
        resolvedBaseDir = chosen
        return chosen
    }

    /**
     * The mkdirs result is ignored; only the final isDirectory and canWrite state decides, and any
     * exception counts as unusable.
     */
    private fun canUseDirectory(dir: File): Boolean {
        return try {
            if (!dir.exists()) dir.mkdirs()
            dir.isDirectory && dir.canWrite()
        } catch (_: Throwable) {
            false
        }
    }
    private fun usLibDir(): File = File(getBaseDir(), "us/lib")
    private fun usVarRunDir(): File = File(getBaseDir(), "us/var/run")
    private fun usLockdownDir(): File = File(getBaseDir(), "us/var/lib/lockdown")
    private fun homeDir(): File = File(getBaseDir(), "hom")
    private fun tmpDir(): File = File(getBaseDir(), "tmp")
    private fun crashDir(): File = File(getBaseDir(), "tmp/crash")
    private fun socketFile(): File = File(usVarRunDir(), "usbmuxd")
    private fun pidFile(): File = File(usVarRunDir(), "usbmuxd.pid")

    /**
     * Volatile so that a write made on any thread is seen by the phase 2 loops that poll it. It is
     * reset to false before phase 1, so an earlier request cannot skip a later run's restart wait.
     */
    @Volatile
    private var skipRebootRequested = false

    fun requestSkipReboot() { skipRebootRequested = true }

    /**
     * Returns false only if a folder cannot be created under either base, or if an exception is
     * thrown, including a symlink failure in createSoSymlinks.
     */
    fun ensureEnvironment(): Boolean {
        return try {
            val fixedDir = File(HARDCODED_DATA_DIR)
            resolvedBaseDir = if (canUseDirectory(fixedDir)) fixedDir else appContext.dataDir
            val dirs = listOf(usLibDir(), usVarRunDir(), usLockdownDir(), homeDir(), tmpDir(), crashDir())
            dirs.forEach { d ->
                if (!d.exists() && !d.mkdirs()) {
                    // One fallback: switch the base to dataDir and retry there; if dataDir was
                    // already the base, there is nothing left to try.
                    if (resolvedBaseDir != appContext.dataDir) {
                        resolvedBaseDir = appContext.dataDir
                        // The path helpers all derive from resolvedBaseDir, so after the switch
                        // the retried list points under dataDir.
                        return ensureEnvironmentWithFallbackDirs()
                    }
                    return false
                }
            }
            createSoSymlinks()
            true
        } catch (t: Throwable) {
            Log.e("PhoneID", "ensureEnvironment failed", t)
            false
        }
    }

    private fun ensureEnvironmentWithFallbackDirs(): Boolean {
        val dirs = listOf(usLibDir(), usVarRunDir(), usLockdownDir(), homeDir(), tmpDir(), crashDir())
        dirs.forEach { d ->
            if (!d.exists() && !d.mkdirs()) return false
        }
        createSoSymlinks()
        return true
    }

    /**
     * Each .so gets a same-named link in us/lib, then two extra names, libcrypto.so.3 and
     * libssl.so.3, are added. Each of these points at the _3 file's absolute path when it exists,
     * or else at a bare relative name resolved inside us/lib itself.
     */
    private fun createSoSymlinks() {
        val srcDir = nativeLibDir()
        val dstDir = usLibDir()
        srcDir.listFiles { f -> f.isFile && f.name.endsWith(".so") }?.forEach { src ->
            val dst = File(dstDir, src.name)
            recreateSymlink(src.absolutePath, dst)
        }
        val cryptoSrc = File(srcDir, "libcrypto_3.so")
        if (cryptoSrc.exists()) recreateSymlink(cryptoSrc.absolutePath, File(dstDir, "libcrypto.so.3"))
        else recreateSymlink("libcrypto_3.so", File(dstDir, "libcrypto.so.3"))
        val sslSrc = File(srcDir, "libssl_3.so")
        if (sslSrc.exists()) recreateSymlink(sslSrc.absolutePath, File(dstDir, "libssl.so.3"))
        else recreateSymlink("libssl_3.so", File(dstDir, "libssl.so.3"))
    }

    /**
     * If Os.remove throws (for example because no link exists yet), File.delete is tried. An
     * exception from Os.symlink is not caught here and ends ensureEnvironment with false.
     */
    private fun recreateSymlink(targetPath: String, linkFile: File) {
        try {
            Os.remove(linkFile.absolutePath)
        } catch (_: Throwable) {
            if (linkFile.exists()) linkFile.delete()
        }
        Os.symlink(targetPath, linkFile.absolutePath)
    }

    private fun buildEnvMap(): Map<String, String> {
        val libDir = nativeLibDir().absolutePath
        // linkedSetOf keeps order and drops repeats: when the base is the fixed directory, its
        // us/lib entry equals usLibDir, so the path holds two entries, not three.
        val ldPaths = linkedSetOf(
            libDir,
            "$HARDCODED_DATA_DIR/us/lib",
            usLibDir().absolutePath,
        ).joinToString(":")
        val sockPath = socketFile().absolutePath
        return mapOf(
            "LD_LIBRARY_PATH" to ldPaths,
            "USBMUXD_SOCKET_ADDRESS" to sockPath,
            "HOME" to homeDir().absolutePath,
            "TMPDIR" to tmpDir().absolutePath,
            "PATH" to "${libDir}:/system/bin"
        )
    }

    /**
     * Turns the same map into KEY=value strings for spawnDaemon, so usbmuxd and runTool tools see
     * identical settings.
     */
    private fun buildEnvArray(): Array<String> = buildEnvMap().map { (k, v) -> "$k=$v" }.toTypedArray()

    /**
     * Both are -1 when no daemon is tracked.
     */
    @Volatile private var lastUsbmuxdPid = -1
    @Volatile private var lastUsbmuxdFd = -1

    /**
     * Synchronized so two callers cannot spawn two daemons. The running one is reused only if its
     * pid is alive, it was started on this same descriptor and its socket file exists.
     */
    @Synchronized
    fun ensureUsbmuxd(usbFd: Int): Boolean {
        if (usbFd < 0) return false
        ensureEnvironment()
        val sockFile = socketFile()
        if (lastUsbmuxdPid > 0 && OtgNativeFork.isPidAlive(lastUsbmuxdPid) &&
            lastUsbmuxdFd == usbFd && sockFile.exists()) return true
        if (lastUsbmuxdPid > 0) {
            // Passes 15 and then, after 150 ms, 9, the POSIX numbers for SIGTERM and SIGKILL.
            OtgNativeFork.killPid(lastUsbmuxdPid, 15)
            try { Thread.sleep(150) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            OtgNativeFork.killPid(lastUsbmuxdPid, 9)
            lastUsbmuxdPid = -1; lastUsbmuxdFd = -1
        }
        val pidPath = pidFile()
        // Stale socket and pid files are removed so the wait loop below only sees a socket made by
        // the new daemon.
        if (sockFile.exists()) sockFile.delete()
        if (pidPath.exists()) pidPath.delete()

        val exePath = File(nativeLibDir(), "libbin_usbmuxd.so").absolutePath
        val argv = arrayOf(exePath, "-f", "-p", "-v")
        val logPath = File(tmpDir(), "usbmuxd.log").absolutePath
        val pid = OtgNativeFork.spawnDaemon(exePath, argv, buildEnvArray(), usbFd, logPath)
        if (pid <= 0) {
            Log.e("PhoneID", "spawnDaemon usbmuxd failed pid=$pid")
            return false
        }
        // Polls every 100 ms for up to 2500 ms; an interrupt restores the flag and stops waiting
        // early.
        val deadline = System.currentTimeMillis() + 2500
        while (System.currentTimeMillis() < deadline) { if (sockFile.exists()) break; try { Thread.sleep(100) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break } }
        // Recorded even if the daemon died, so the next call kills that pid before spawning again.
        lastUsbmuxdPid = pid; lastUsbmuxdFd = usbFd
        val alive = sockFile.exists() && OtgNativeFork.isPidAlive(pid)
        Log.i("PhoneID", "usbmuxd started pid=$pid fd=$usbFd alive=$alive")
        return alive
    }

    @Synchronized
    fun resetUsbmuxd() {
        if (lastUsbmuxdPid > 0) {
            OtgNativeFork.killPid(lastUsbmuxdPid, 15)
            try { Thread.sleep(150) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            OtgNativeFork.killPid(lastUsbmuxdPid, 9)
        }
        lastUsbmuxdPid = -1; lastUsbmuxdFd = -1
    }

    /**
     * A name such as "ideviceinfo" maps to libbin_ideviceinfo.so. The result is "" if the binary
     * is missing or starting it fails; otherwise it is the combined stdout and stderr, possibly
     * cut short by the timeout.
     */
    fun runTool(binName: String, args: List<String>, timeoutMs: Long = 12000): String {
        val exeFile = File(nativeLibDir(), "libbin_$binName.so")
        if (!exeFile.exists()) { Log.w("PhoneID", "Binary missing: ${exeFile.absolutePath}"); return "" }
        var process: Process? = null
        return try {
            val pb = ProcessBuilder(listOf(exeFile.absolutePath) + args)
            // Added on top of the inherited environment, replacing any keys with the same names.
            pb.environment().putAll(buildEnvMap())
            pb.redirectErrorStream(true)
            process = pb.start()
            val p = process

            val sb = StringBuilder()
            // Drains output on its own thread so a full pipe cannot block the child while waitFor
            // runs.
            val readerThread = Thread {
                // Read errors end the reader quietly; whatever was read so far is kept.
                try {
                    p.inputStream.bufferedReader(StandardCharsets.UTF_8).use { br ->
                        val buf = CharArray(4096)
                        var n: Int
                        while (br.read(buf).also { n = it } != -1) { sb.append(buf, 0, n) }
                    }
                } catch (_: Throwable) {
                }
            }
            readerThread.isDaemon = true
            readerThread.start()

            val finished = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            // Killing the process closes its output, which ends the reader; the join below waits
            // at most 1000 ms more.
            if (!finished) p.destroyForcibly()
            readerThread.join(1000)
            sb.toString()
        } catch (t: Throwable) {
            Log.w("PhoneID", "runTool $binName error: ${t.message}")
            process?.destroyForcibly()
            ""
        }
    }

    fun runThreePhaseCheck(
        mode: String,
        usbFdProvider: () -> Int,
        onProgress: (String, Int, Boolean) -> Unit,
        onFinished: (CheckRunOutcome) -> Unit
    ) {
        runThreePhaseCheck(mode, usbFdProvider, onProgress, onFinished, false)
    }

    /**
     * onFinished runs on the worker thread when called from the main thread, and otherwise on the
     * caller's thread, after the check returns.
     */
    fun runThreePhaseCheck(
        mode: String,
        usbFdProvider: () -> Int,
        onProgress: (String, Int, Boolean) -> Unit,
        onFinished: (CheckRunOutcome) -> Unit,
        quickMode: Boolean
    ) {
        // Never run the check on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            workerExecutor.execute {
                val outcome = executeThreePhaseCheck(mode, usbFdProvider, onProgress, quickMode)
                onFinished(outcome)
            }
        } else {
            val outcome = executeThreePhaseCheck(mode, usbFdProvider, onProgress, quickMode)
            onFinished(outcome)
        }
    }

    fun runQuickCheck(
        usbFdProvider: () -> Int,
        onProgress: (String, Int, Boolean) -> Unit,
        onFinished: (CheckRunOutcome) -> Unit
    ) {
        // Same flow with mode "quick" and quickMode set.
        runThreePhaseCheck("quick", usbFdProvider, onProgress, onFinished, true)
    }

    /**
     * Returns the device id actually used paired with the flattened battery values. An id that is
     * not 40 or 44 characters long is replaced by the first one listUdids reports. With no device,
     * the result is an empty id and an empty map.
     */
    private fun dumpBatteryDomain(mode: String, udid: String, usbFd: Int, phase: String): Pair<String, Map<String, String>> {
        var udid = udid
        // Started first so that ideviceinfo can reach the device through the usbmuxd socket.
        ensureUsbmuxd(usbFd)
        if (udid.length != 40 && udid.length != 44) {
            udid = listUdids(usbFd).firstOrNull() ?: ""
            if (udid.isEmpty()) return "" to emptyMap()
        }
        // Asks for the com.apple.mobile.battery domain as XML; a blank reply, including a timeout
        // or missing binary, gives an empty map.
        val dumpXml = runTool(
            "ideviceinfo",
            listOf("-u", udid, "-x", "-q", "com.apple.mobile.battery"),
            timeoutMs = 10000
        )
        if (dumpXml.isBlank()) return udid to emptyMap()
        return udid to flattenDump(dumpXml, mode, phase, includeAll = false)
    }
    /** UDIDs that idevice_id -l lists through the usbmuxd on usbFd, one per non-blank line. */
    private fun listUdids(usbFd: Int): List<String> {
        if (!ensureUsbmuxd(usbFd)) return emptyList()
        return runTool("idevice_id", listOf("-l"), 4000).lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Flattens a plist dump into key -> text; without includeAll only IMPORTANT_FLATTEN_KEYS stay.
     * mode and phase only label the log line.
     */
    private fun flattenDump(xml: String, mode: String, phase: String, includeAll: Boolean): Map<String, String> {
        val flat = LinkedHashMap<String, Any?>()
        flattenDictInto(parsePlistXml(xml), flat)
        val out = flat.filter { (k, v) -> v != null && (includeAll || k in IMPORTANT_FLATTEN_KEYS) }
            .mapValues { it.value.toString() }
        Log.i("PhoneID", "flattenDump mode=$mode phase=$phase keys=${out.size}")
        return out
    }

    // Runs the device check: pairing, a phase 1 read of device info and, in full mode,
    // a restart followed by a boot syslog capture. Returns the payload or an error code.
    private fun executeThreePhaseCheck(
        mode: String,
        usbFdProvider: () -> Int,
        onProgress: (label: String, percent: Int, indeterminate: Boolean) -> Unit,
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
            val componentXmls: ComponentXmls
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
                val futComp    = phase1Pool.submit(Callable { readOptionalComponentXmls() })

                // Each `get` waits at most 18 s (22 s for the component read). A timeout or task
                // failure yields blank strings, which the parsing below treats like missing data
                // rather than aborting the check.
                rawBatt    = try { futBatt.get(18, TimeUnit.SECONDS) }    catch (_: Throwable) { "" to "" }
                rawScr     = try { futScr.get(18, TimeUnit.SECONDS) }     catch (_: Throwable) { Triple("", "", "") }
                rawSys     = try { futSys.get(18, TimeUnit.SECONDS) }     catch (_: Throwable) { listOf("", "", "", "") }
                componentXmls = try { futComp.get(22, TimeUnit.SECONDS) }    catch (_: Throwable) { ComponentXmls("", "", "") }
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
            val linhKien         = buildLinhKien(ggMap, scrMap, componentXmls)
            val fullRawForensic  = buildFullRawForensicMap(componentXmls, basicMap, nvramFallbackMap, thongSo, linhKien)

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
            val goneDeadline = restartAtMs + DISCONNECT_WAIT_MS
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
            val waitDeadline = waitStartMs + RECONNECT_TIMEOUT_MS
            var progressLabelSet = sawDisconnect
            var consecutiveEmptyIdeviceId = 0
            // Wait up to 90s for the device to come back, only if it disconnected.
            while (sawDisconnect && !skipRebootRequested && System.currentTimeMillis() < waitDeadline) {
                if (!progressLabelSet && System.currentTimeMillis() - waitStartMs > RECONNECT_HINT_AFTER_MS) {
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
            Log.i("PhoneID", "Phase2: reconnected=$reconnected skipped=$skipRebootRequested sau ${System.currentTimeMillis() - restartAtMs}ms ke tu lenh restart")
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
            val syslogResult = captureAndParseSyslog(SYSLOG_DURATION_MS)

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
        val batteryDomainXml = if (bat.contains("CycleCount") && bat.contains("DesignCapacity")) {
            ""
        } else {
            runTool("ideviceinfo", listOf("-q", "com.apple.mobile.battery", "-x"), 8000)
        }
        // An empty second value means the ioreg entry already had both CycleCount and
        // DesignCapacity.
        return Pair(bat, batteryDomainXml)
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
        basic: Map<String, Any?>,
        nvramMap: Map<String, Any?>,
        thongSo: Map<String, Any?>,
        linhKien: Map<String, Any?>
    ): Map<String, Any> {
        // A LinkedHashMap keeps insertion order, with component entries first. Later puts on the
        // same key overwrite the component value.
        val rawForensic = LinkedHashMap<String, Any>()
        rawForensic.putAll(comp.toRawForensicMap())
        // nvramMap takes precedence over basic. For the boot nonce, the lookup falls through three
        // keys until one yields a non-null string.
        val bootArgs = asString(nvramMap["boot-args"]) ?: asString(basic["boot-args"])
        val bootNonce = asString(nvramMap["com.apple.System.boot-nonce"])
            ?: asString(nvramMap["boot-nonce"])
            ?: asString(basic["com.apple.System.boot-nonce"])
        val oblitInProgress = asString(nvramMap["oblit-inprogress"]) ?: asString(basic["oblit-inprogress"])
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
        val resetCounterFiles = ArrayList<File>()
        val crashFiles = ArrayList<Map<String, String>>()
        var maxCapFromAnalytics: Int? = null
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
                    if (crashFiles.size < 12) {
                        val txt = readPrefix(f, 12_000)
                        crashFiles.add(mapOf("name" to f.name, "text" to txt))
                    }
                }

                lower.contains("resetcounter") -> {
                    resetCounterFiles.add(f)
                    if (crashFiles.size < 12) {
                        val txt = readPrefix(f, 8_000)
                        crashFiles.add(mapOf("name" to f.name, "text" to txt))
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
                                    if (n != null && n in 1..100) maxCapFromAnalytics = n
                                }
                                for (r in maxCapB.findAll(line)) {
                                    val n = r.groupValues[1].toIntOrNull()
                                    if (n != null && n in 1..100) maxCapFromAnalytics = n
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
        val latestPanicText = latestPanic?.let { readPrefix(it, 12_000) } ?: ""
        return CrashScanResult(
            panicFiles.size,
            resetCounterFiles.size,
            latestPanicText,
            crashFiles,
            maxCapFromAnalytics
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
            val extra = if (maxCapFromSyslog != null) SYSLOG_AFTER_BOTH_MS else SYSLOG_AFTER_AUTHCP_MS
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
						val soon = System.currentTimeMillis() + SYSLOG_AFTER_BOTH_MS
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

    /**
     * Merges the auth entries and the FDR lines into a summary of FDR classes and flags.
     */
    private fun parseFdrInfo(authBlocks: List<String>, fdrLines: List<String>): Map<String, Any> {
        val authEntries = parseAuthCpEntries(authBlocks)
        val verifiedClasses = linkedSetOf<String>()

        for (entry in authEntries) {
            val className = entry[""] as? String ?: continue
            val ok = entry[""] as? Boolean
            if (ok != false) verifiedClasses.add(className)
        }

        var ssrpFlag = false
        var subCc: Any = ""
        var prCl: Any = ""
        var sslCert: Any = ""
        var explicitFdrCount = 0

        for (block in authBlocks + fdrLines) {
            if (block.contains("", ignoreCase = true)) ssrpFlag = true

            Regex("")
                .find(block)?.let { subCc = it.groupValues[1].trim() }

            Regex("")
                .find(block)?.let { prCl = it.groupValues[1].trim() }

            Regex("")
                .find(block)?.let { sslCert = it.groupValues[1].trim() }

            Regex("")
                .find(block)?.let { m ->
                    val raw = m.groupValues[1].trim(*charArrayOf())
                    val parts = raw.split(',', ' ', ';')
                        .map { it.trim().trim(*charArrayOf()) }
                        .filter { it.isNotEmpty() }
                    if (parts.isNotEmpty()) {
                        verifiedClasses.addAll(parts)
                        explicitFdrCount = maxOf(explicitFdrCount, parts.size)
                    }
                }
        }

        val fdrClassesCount = maxOf(
            explicitFdrCount,
            maxOf(verifiedClasses.size, authEntries.size)
        )

        return mapOf(
            "fdrClassesCount" to fdrClassesCount,
            "" to ssrpFlag,
            "subCC" to subCc,
            "" to prCl,
            "fdrSslCert" to sslCert,
            "verifiedClasses" to verifiedClasses.toList()
        )
    }

    // ===== Pure-Kotlin plist parser =====

    /**
     * Parse plist XML start tag (dict/array). Uses pull parser on first dict/array so
     * extra text/comments/plist version do not break parsing.
     */
    internal fun parsePlistXml(xmlText: String): Map<String, Any?> {
        if (xmlText.isBlank()) {
            return emptyMap()
        }
        val xmlStart = xmlText.indexOf("<?xml").takeIf { it >= 0 }
            ?: xmlText.indexOf("<plist")
        if (xmlStart < 0) {
            return emptyMap()
        }
        val cleanXml = xmlText.substring(xmlStart).replace(Regex("<!DOCTYPE[^>]*>"), "")
        return try {
            val parser = Xml.newPullParser()
            parser.setFeature("", false)
            parser.setInput(StringReader(cleanXml))
            var root: Any? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "dict", "array" -> {
                            root = readPlistElement(parser, parser.name)
                            break
                        }
                    }
                }
                event = parser.next()
            }
            @Suppress("UNCHECKED_CAST")
            val map = (root as? Map<String, Any?>)?.toMutableMap() ?: linkedMapOf()
            flattenDictInto(map.toMap(), map)
            map
        } catch (t: Throwable) {
            Log.e(TAG, "parsePlistXml error: ${t.javaClass.simpleName}: ${t.message}")
            emptyMap()
        }
    }

    private fun readPlistElement(parser: XmlPullParser, tagName: String): Any? =
        when (tagName) {
            "dict" -> readPlistDict(parser)
            "array" -> readPlistArray(parser)
            "string" -> readTagText(parser, tagName)
            "integer" -> {
                val raw = readTagText(parser, tagName).trim()
                val asLong = raw.toLongOrNull()
                if (asLong != null) {
                    asLong
                } else {
                    val asBig = raw.toBigIntegerOrNull()
                    asBig?.toString() ?: raw
                }
            }
            "real" -> {
                val raw = readTagText(parser, tagName).trim()
                raw.toDoubleOrNull() ?: raw
            }
            "true" -> {
                consumeToEndTag(parser, tagName)
                true
            }
            "false" -> {
                consumeToEndTag(parser, tagName)
                false
            }
            "data" -> {
                val b64 = readTagText(parser, tagName).replace(Regex(""), "")
                decodePlistData(b64)
            }
            "date" -> readTagText(parser, tagName)
            else -> {
                consumeToEndTag(parser, tagName)
                null
            }
        }

    private fun readPlistDict(parser: XmlPullParser): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        var currentKey: String? = null
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    if (name == "key") {
                        currentKey = readTagText(parser, "key")
                    } else {
                        val value = readPlistElement(parser, name)
                        if (currentKey != null) {
                            map[currentKey] = value
                            currentKey = null
                        }
                    }
                }
                XmlPullParser.END_TAG -> if (parser.name == "dict") break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        return map
    }

    private fun readPlistArray(parser: XmlPullParser): List<Any?> {
        val list = mutableListOf<Any?>()
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> list.add(readPlistElement(parser, parser.name))
                XmlPullParser.END_TAG -> if (parser.name == "array") break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        return list
    }

    private fun readTagText(parser: XmlPullParser, expectedTag: String): String {
        val sb = StringBuilder()
        while (true) {
            when (parser.next()) {
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> sb.append(parser.text ?: "")
                XmlPullParser.START_TAG -> consumeToEndTag(parser, parser.name)
                XmlPullParser.END_TAG -> if (parser.name == expectedTag) break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        return sb.toString()
    }

    private fun consumeToEndTag(parser: XmlPullParser, tagName: String) {
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> break
            }
        }
    }

    private fun decodePlistData(b64: String): String {
        if (b64.isEmpty()) return ""
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            val trimmed = bytes.dropLastWhile { it == 0.toByte() }.toByteArray()
            val text = String(trimmed, StandardCharsets.UTF_8)
            // Return decoded text only when every char is printable; otherwise keep the base64.
            if (text.isNotEmpty() && text.all {
                    it == '\n' || it == '\r' || it == '\t' || it.code in 32..126 || it.code >= 160
                }) {
                text.trim()
            } else {
                b64.take(512)
            }
        } catch (e: Throwable) {
            b64.take(512)
        }
    }

    // Nested dicts are merged into the top level; lists are kept only for important keys.
    private fun flattenDictInto(source: Map<*, *>, target: MutableMap<String, Any?>) {
        for ((kRaw, v) in source.entries.toList()) {
            val k = kRaw as? String ?: continue
            when (v) {
                is Map<*, *> -> flattenDictInto(v, target)
                is List<*> -> if (k in IMPORTANT_FLATTEN_KEYS) target.putIfAbsent(k, v)
                else -> {
                    target.putIfAbsent(k, v)
                }
            }
        }
    }

    private fun compactMapForJson(source: Map<String, Any?>): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>()
        for ((k, v) in source) {
            when (v) {
                null -> out[k] = null
                is String -> out[k] = if (v.length > 1024) v.take(1024) else v
                is Number, is Boolean -> out[k] = v
                is Map<*, *> -> {
                    if (k in setOf("GasGauge", "LifetimeData", "BatteryData", "NonVolatileRAM")) {
                        out[k] = v.mapNotNull { (kk, vv) ->
                            if (kk !is String) return@mapNotNull null
                            when (vv) {
                                null, is Boolean, is Number, is String -> kk to (if (vv is String && vv.length > 512) vv.take(512) else vv)
                                else -> null
                            }
                        }.toMap()
                    }
                }
                is List<*> -> {
                    if (k == "CarrierBundleInfoArray") {
                        val compact = compactCarrierBundleList(v)
                        if (compact.isNotEmpty()) out[k] = compact
                    }
                }
                else -> {}
            }
        }
        return out
    }

    private fun compactCarrierBundleList(raw: Any?): List<Map<String, Any?>> {
        val list = raw as? List<*> ?: return emptyList()
        val out = ArrayList<Map<String, Any?>>()
        for (item in list.take(6)) {
            val map = item as? Map<*, *> ?: continue
            val compact = map.mapNotNull { (k, v) ->
                if (k !is String) return@mapNotNull null
                when (v) {
                    is String, is Number, is Boolean ->
                        k to (if (v is String && v.length > 256) v.take(256) else v)
                    else -> null
                }
            }.toMap()
            if (compact.isNotEmpty()) out.add(compact)
        }
        return out
    }

    private fun asString(v: Any?): String? {
        if (v == null) return null
        return when (v) {
            is String -> v.trim().takeIf { it.isNotEmpty() }
            is Number, is Boolean -> v.toString()
            else -> null
        }
    }

    private fun asInt(v: Any?): Int? {
        return when (v) {
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull()
            else -> null
        }
    }

    private fun asLong(v: Any?): Long? {
        return when (v) {
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull()
            else -> null
        }
    }

    private fun asBool(v: Any?): Boolean? {
        return when (v) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> when (v.trim().uppercase(Locale.US)) {
                "1", "YES", "TRUE" -> true
                "0", "NO", "FALSE" -> false
                else -> null
            }
            else -> null
        }
    }

    /** Build thongSo map với struct ánh xạ thành field UI. */
    private fun buildThongSo(
        basic: Map<String, Any?>,
        disk: Map<String, Any?>,
        nvramFallback: Map<String, Any?>,
    ): Map<String, Any?> {
        val modelNumber = asString(basic["ModelNumber"])
        val region = asString(basic["RegionInfo"])
        // Joins model number and region with no separator, so "MQ8N3" and "VN/A" give "MQ8N3VN/A".
        // If only one is present it is used alone, and if both are null the empty result becomes
        // null.
        val partNumber = listOfNotNull(modelNumber, region).joinToString("").ifEmpty { null }

        // Total disk bytes → map to marketing storage tier (16/32/64/128/256/512 GB ...).
        val dungLuongGb: Int? = asLong(disk["TotalDiskCapacity"])?.let { total ->
            if (total <= 0) return@let null
            // Divides by 10^9, so these are decimal gigabytes rather than binary ones;
            // non-positive totals have already become null above.
            val gb = total / 1_000_000_000.0
            // First standard tier (16, 32, 64, 128, 256, 512, 1024, 2048) within 15% tolerance.
            val tiers = listOf(16, 32, 64, 128, 256, 512, 1024, 2048)
            // Tests tiers in ascending order by relative error. For example, 127,968,497,664 bytes
            // is about 127.97 GB, which misses 16 through 64 and matches 128 with an error near
            // 0.0002. The 15% bands around neighbouring tiers do not overlap, so at most one tier
            // can match. A value such as 45 GB falls between bands and yields null.
            tiers.firstOrNull { abs(gb - it) / it < 0.15 }
        }

        // NVRAM fallback khi basic thiếu fm-account-masked, fm-activation-locked, obliteration.
        val appleIdChe = asString(basic["fm-account-masked"])
            ?: asString(nvramFallback["fm-account-masked"])
        // The basic entry wins whenever it converts to a non-null string, even if that string is
        // not YES or NO; NVRAM is consulted only when it is null.
        val khoaKichHoat: String? = asString(basic["fm-activation-locked"])
            ?: asString(nvramFallback["fm-activation-locked"])
        // Upper-casing with Locale.US makes the match case-insensitive regardless of the device
        // locale, so "yes" becomes true. Any other text maps to null, not false.
        val khoaKichHoatBool: Boolean? = khoaKichHoat?.uppercase(Locale.US)?.let {
            when (it) { "YES" -> true; "NO" -> false; else -> null }
        }
        val nvramXoa = asString(basic["obliteration"])
            ?: asString(nvramFallback["obliteration"])

        // DeviceColor, fallback EnclosureColor.
        val deviceColor = asString(basic["DeviceColor"])
            ?: asString(basic["EnclosureColor"])

        // Every key is written even when its value is null, so consumers always see the same key
        // set; "ok" is unconditionally true.
        return buildMap {
            put("ok", true)
            put("productType", asString(basic["ProductType"]))
            put("modelNumber", modelNumber)
            put("region", region)
            put("partNumber", partNumber)
            put("deviceColor", deviceColor)
            put("iosVersion", asString(basic["ProductVersion"]))
            put("imei", asString(basic["InternationalMobileEquipmentIdentity"]))
            put("imei2", asString(basic["InternationalMobileEquipmentIdentity2"]))
            put("iccid", asString(basic["IntegratedCircuitCardIdentity"]))
            put("iccid2", asString(basic["IntegratedCircuitCardIdentity2"]))
            put("simStatus", asString(basic["SIMStatus"]))
            put("simTrayStatus", asString(basic["SIMTrayStatus"]))
            // Modem firmware (baseband).
            put("basebandVersion", asString(basic["BasebandVersion"]))
            put("basebandStatus", asString(basic["BasebandStatus"]))
            put("basebandCertId", asString(basic["BasebandCertId"]))
            put("basebandMasterKeyHash", asString(basic["BasebandMasterKeyHash"]))
            // SIMGID1, fallback `kCTSIMSupportSIMGID1`.
            put(
                "simGid1",
                asString(basic["SIMGID1"])
                    ?: asString(basic["kCTSIMSupportSIMGID1"]),
            )
            // CarrierBundleInfoArray rút gọn; null nếu rỗng.
            put("carrierBundleInfoArray", compactCarrierBundleList(basic["CarrierBundleInfoArray"]).takeIf { it.isNotEmpty() })
            put("serial", asString(basic["SerialNumber"]))
            put("mlbSerial", asString(basic["MLBSerialNumber"]))
            put("wifiSerial", asString(basic["WirelessBoardSerialNumber"]))
            put("wifiMac", asString(basic["WiFiAddress"]))
            put("bluetoothMac", asString(basic["BluetoothAddress"]))
            put("udid", asString(basic["UniqueDeviceID"]))
            put("ecid", asString(basic["UniqueChipID"]))
            put("activationState", asString(basic["ActivationState"]))
            put("coMatKhau", asBool(basic["PasswordProtected"]))
            // Null when the disk total is missing or non-positive, or when it lies outside every
            // tier band.
            put("dungLuongGb", dungLuongGb)
            // Apple ID che — fm-account-masked, NVRAM fallback.
            put("appleIdChe", appleIdChe)
            // iCloud activation lock — YES/NO → Boolean.
            put("khoaKichHoat", khoaKichHoatBool)
            // nvramXoa = obliteration marker — giữ String.
            put("nvramXoa", nvramXoa)
        }
    }

    /** Build quanLy map — activation lock, supervision, MDM và jailbroken (hai field cuối luôn false). */
    private fun buildQuanLy(
        basic: Map<String, Any?>,
        chaperone: Map<String, Any?>,
        nvramFallback: Map<String, Any?>,
    ): Map<String, Any?> {
        // NVRAM fallback khi basic thiếu field.
        val appleIdChe = asString(basic["fm-account-masked"])
            ?: asString(nvramFallback["fm-account-masked"])
        // Mirrors the fallback in buildThongSo; both copies must stay identical or the two maps
        // can report different lock states.
        val khoaKichHoat = asString(basic["fm-activation-locked"])
            ?: asString(nvramFallback["fm-activation-locked"])
        val khoaBool: Boolean? = khoaKichHoat?.uppercase(Locale.US)?.let {
            when (it) { "YES" -> true; "NO" -> false; else -> null }
        }
        val nvramXoa = asString(basic["obliteration"])
            ?: asString(nvramFallback["obliteration"])
        // Supervised: chaperone DeviceIsSupervised → chaperone DeviceIsChaperoned →
        // basic IsSupervised → basic DeviceIsChaperoned. Mặc định false.
        val supervised = asBool(chaperone["DeviceIsSupervised"])
            ?: asBool(chaperone["DeviceIsChaperoned"])
            ?: asBool(basic["IsSupervised"])
            ?: asBool(basic["DeviceIsChaperoned"])
            ?: false
        // Organization name: chaperone preferred, basic fallback.
        val toChucGiamSat = asString(chaperone["OrganizationName"])
            ?: asString(basic["OrganizationName"])

        // supervised is never null because its chain ends in false; the lock fields and the
        // organization name can still be null.
        return mapOf(
            "appleIdChe" to appleIdChe,
            "khoaKichHoat" to khoaBool,
            "nvramXoa" to nvramXoa,
            "supervised" to supervised,
            "toChucGiamSat" to toChucGiamSat,
            // Luôn false.
            "mdmInstalled" to false,
            // Luôn false.
            "jailbroken" to false,
        )
    }

    /** Build pinInfo map từ gg (IORegistry subtree cho nhiệt độ/điện áp nếu có). */
    private fun buildPinInfo(gg: Map<String, Any?>, maxCapAnalytics: Int?): Map<String, Any?> {
        // gg trước, fallback BatteryData khi gg thiếu field.
        val batData = gg["BatteryData"] as? Map<String, Any?>
        // Prefers the top-level count over BatteryData. The BatteryData value is also reported on
        // its own as batDataCycleCount.
        val cycleCount = asInt(gg["CycleCount"]) ?: asInt(batData?.get("CycleCount"))
        // The >200 filter runs after a source is chosen, so a top-level value of 150 hides a valid
        // BatteryData value and yields 0. Zero stands for "rejected" here so the health math can
        // test > 0, and it is turned back into null in the output.
        val designCap = (asInt(gg["DesignCapacity"])
            ?: asInt(batData?.get("DesignCapacity")))
            ?.takeIf { it > 200 } ?: 0 // phone battery ≤ 200 mAh = reject noise.
        // NominalChargeCapacity hoặc FullChargeCapacity = mAh hiện tại. Thứ tự:
        //   1) gg[NominalChargeCapacity]
        //   2) batData[NominalChargeCapacity]
        //   3) gg[AppleRawMaxCapacity]
        //   4) gg[FullChargeCapacity]
        // Lấy giá trị đầu tiên > 200 mAh.
        val nomCandidates = listOfNotNull(
            asInt(gg["NominalChargeCapacity"]),
            asInt(batData?.get("NominalChargeCapacity")),
            asInt(gg["AppleRawMaxCapacity"]),
            asInt(gg["FullChargeCapacity"]),
        )
        // The threshold skips percent-like or noisy candidates, so [95, 2850] gives 2850, and 0 if
        // none exceed 200. The same list feeds the percent fallback below, where 95 would qualify.
        val nominalCap = nomCandidates.firstOrNull { it > 200 } ?: 0
        // MaximumCapacityPercent → maxCapAnalytics → ứng viên đầu tiên trong 50..105;
        // chỉ nhận 1..110.
        val maxCapIos = (asInt(gg["MaximumCapacityPercent"])
            ?: asInt(batData?.get("MaximumCapacityPercent"))
            ?: maxCapAnalytics
            ?: nomCandidates.firstOrNull { it in 50..105 })?.takeIf { it in 1..110 }
        // IORegistry-subtree fields: Temperature / Voltage / AppleRawBatteryVoltage.
        val ioRegTop = (gg["IORegistry"] as? Map<String, Any?>) ?: gg
        // Uses the IORegistry sub-map when present, otherwise gg itself; in the second case the gg
        // fallback repeats the same lookup.
        val temperatureRaw = asInt(ioRegTop["Temperature"])
            ?: asInt(gg["Temperature"])
        // Dividing by 100 treats the raw value as hundredths of a degree, rounded to one decimal.
        // For example, 3050 gives 305.0, rounds to 305, and ends as 30.5 °C. Raw values of 100 or
        // below become null.
        val nhietDoC = temperatureRaw?.takeIf { it > 100 }?.let {
            (it / 100.0 * 10).roundToInt().toDouble() / 10.0
        }
        // The first non-null voltage is chosen before the positivity check. A zero or negative
        // value therefore yields null without trying the later sources.
        val dienApMv = (asInt(ioRegTop["Voltage"])
            ?: asInt(ioRegTop["AppleRawBatteryVoltage"])
            ?: asInt(gg["AppleRawBatteryVoltage"])
            ?: asInt(gg["Voltage"]))
            ?.takeIf { it > 0 }
        // Health is nominal over design capacity, rounded to a whole percent: 2850 / 3227 ≈ 88.3%
        // gives 88. It can exceed 100, and it is null when either capacity was rejected.
        val healthPct = if (designCap > 0 && nominalCap > 0) {
            ((nominalCap.toDouble() / designCap) * 100).roundToInt()
        } else null
        // LifetimeData: gg trước, fallback batData.
        val lifetime = (gg["LifetimeData"] as? Map<String, Any?>)
            ?: (batData?.get("LifetimeData") as? Map<String, Any?>)
        // As in the device map, every key is present; internal zeros for the rejected capacities
        // are written as null.
        return buildMap {
            put("cycleCount", cycleCount)
            put("designCapacity", designCap.takeIf { it > 0 })
            put("nominalCapacity", nominalCap.takeIf { it > 0 })
            put("healthPct", healthPct)
            put("maxCapacityPctIos", maxCapIos)
            // nhietDoC: độ C; dienApMv: millivolt.
            put("nhietDoC", nhietDoC)
            put("dienApMv", dienApMv)
            // Field thô: gg trước, fallback LifetimeData/BatteryData.
            put("rawMaxCapacity",
                (asInt(gg["AppleRawMaxCapacity"])
                    ?: asInt(batData?.get("AppleRawMaxCapacity")))?.takeIf { it > 200 })
            // Reads BatteryData only, so it can differ from cycleCount when a top-level count
            // exists.
            put("batDataCycleCount",
                asInt(batData?.get("CycleCount")))
            put("chemId",
                asInt(gg["ChemID"])
                    ?: asInt(batData?.get("ChemID")))
            put("algoChemId",
                asInt(gg["AlgoChemID"])
                    ?: asInt(batData?.get("AlgoChemID")))
            // Tries the top level, then LifetimeData under both key names, then BatteryData under
            // both. LifetimeData itself comes from the top level before BatteryData.
            put("weightedRa",
                asInt(gg["WeightedRa"])
                    ?: asInt(lifetime?.get("WeightedRa"))
                    ?: asInt(lifetime?.get("ChemicalWeightedRa"))
                    ?: asInt(batData?.get("WeightedRa"))
                    ?: asInt(batData?.get("ChemicalWeightedRa")))
            put("flashWriteCount",
                asInt(gg["FlashWriteCount"])
                    ?: asInt(lifetime?.get("FlashWriteCount"))
                    ?: asInt(batData?.get("FlashWriteCount")))
            put("totalOperatingTime",
                asInt(gg["TotalOperatingTime"])
                    ?: asInt(lifetime?.get("TotalOperatingTime"))
                    ?: asInt(batData?.get("TotalOperatingTime")))
            put("maximumQmax", asInt(gg["MaximumQmax"])
                ?: asInt(lifetime?.get("MaximumQmax"))
                ?: asInt(batData?.get("MaximumQmax")))
            // InstantAmperage and VirtualTemperature skip LifetimeData and pass the converted
            // integers through with no range check, so negative amperage is kept as is.
            put("instantAmperage", asInt(gg["InstantAmperage"])
                ?: asInt(batData?.get("InstantAmperage")))
            put("virtualTemperature", asInt(gg["VirtualTemperature"])
                ?: asInt(batData?.get("VirtualTemperature")))
        }
    }


    /**
     * Each key is written only when asString (or asInt) yields a non-null value, so missing
     * sources leave no key at all rather than a null entry. Insertion order is kept by
     * linkedMapOf, and some serials are stored under two keys.
     */
    private fun buildLinhKien(
        gg: Map<String, Any?>,
        scr: Map<String, Any?>,
        comp: ComponentXmls,
    ): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>()

        asString(gg["Serial"])?.let {
            out["pin"] = it
            out["pinSerial"] = it
        }
        // Panel_ID wins; raw-panel-serial-number is used only when Panel_ID gives no string.
        val manHinh =
            asString(scr["Panel_ID"])
                ?: asString(scr["raw-panel-serial-number"])
        if (manHinh != null) {
            out["manHinh"] = manHinh
            // For "A+B+C+D", serialPanel is "A" and coverCode is "C+D". For "A+B+C", only
            // serialPanel is set. A value with no "+" becomes serialPanel as a whole.
            val parts = manHinh.split("+")
            if (parts.isNotEmpty() && parts[0].isNotBlank()) {
                out["serialPanel"] = parts[0]
                out["manHinhSerial"] = parts[0]
            }
            if (parts.size >= 4) out["coverCode"] = "${parts[2]}+${parts[3]}"
        }
        // A blank dcpsec blob is not parsed. The screen map's MultiTouchSerialNumber takes
        // priority over the dcpsec one.
        val dcpsecDict = if (comp.dcpsecXml.isNotBlank()) parsePlistXml(comp.dcpsecXml) else emptyMap()
        (asString(scr["MultiTouchSerialNumber"])
            ?: asString(dcpsecDict["MultiTouchSerialNumber"]))
            ?.let {
                out["camUngSerial"] = it
            }
        // Every XML blob is parsed only when non-blank, so a blank blob adds no keys.
        if (comp.cameraXml.isNotBlank()) {
            val cm = parsePlistXml(comp.cameraXml)
            asString(cm["BackCameraModuleSerialNumString"])?.let {
                out["cameraSau"] = it
                out["cameraSauSerial"] = it
            }
            asString(cm["BackSuperWideCameraModuleSerialNumString"])?.let {
                out["cameraGocRong"] = it
            }
            asString(cm["BackTeleCameraModuleSerialNumString"])?.let {
                out["cameraTele"] = it
            }
            asString(cm["FrontCameraModuleSerialNumString"])?.let {
                out["cameraTruoc"] = it
                out["cameraTruocSerial"] = it
            }
            asString(cm["FrontIRCameraModuleSerialNumString"])?.let {
                out["cameraIR"] = it
            }
            asString(cm["FrontIRStructuredLightProjectorSerialNumString"])?.let {
                out["dotProjector"] = it
            }
            asString(cm["JasperSNUM"])?.let { out["lidar"] = it }
        }
        if (comp.proxXml.isNotBlank()) {
            asString(parsePlistXml(comp.proxXml)["SerialNumber"])?.let { out["tiemCan"] = it }
        }
        if (comp.nandXml.isNotBlank()) {
            val nm = parsePlistXml(comp.nandXml)
            asString(nm["vendor-name"])?.let { out["nandVendor"] = it }
            asString(nm["Model Number"])?.let { out["nandModel"] = it }
            // Stored only when asInt can turn the value into an Int.
            asInt(nm["default-bits-per-cell"])?.let { out["nandBits"] = it }
        }

        return out
    }

    /**
     * The local assemble function reads cf and sl at call time. Reassigning them and calling
     * assemble again therefore rebuilds the whole object with the shorter lists.
     */
    private fun buildCableLogPayload(
        phase: String,
        basic: Map<String, Any?>,
        gasGauge: Map<String, Any?>,
        charger: Map<String, Any?>,
        screen: Map<String, Any?>,
        panicCount: Int,
        resetCount: Int,
        panicSample: String,
        fdrInfo: Map<String, Any?>,
        syslogHw: Map<String, List<String>>,
        rawLength: Int,
        thongSo: Map<String, Any?>,
        pin: Map<String, Any?>,
        linhKien: Map<String, Any?>,
        quanLy: Map<String, Any?>,
        crashFiles: List<Map<String, Any?>>,
        syslogEntries: List<Map<String, Any?>>,
        authCp: List<Map<String, Any?>>,
        rawForensic: Map<String, Any?> = emptyMap(),
    ): JSONObject {
        var cf = crashFiles
        var sl = syslogEntries
        // The last four sections are left out entirely when empty. The earlier ones are always
        // present, even if their maps are empty.
        fun assemble(): JSONObject = JSONObject().apply {
            put("platform", "ios")
            put("schemaVersion", 2)
            put("phase", phase)
            put("basic", toJsonValue(basic))
            put("gasGauge", toJsonValue(gasGauge))
            put("charger", toJsonValue(charger))
            put("screen", toJsonValue(screen))
            put("panicCount", panicCount)
            put("resetCount", resetCount)
            put("panicSample", panicSample)
            put("fdrInfo", toJsonValue(fdrInfo))
            put("syslogHw", toJsonValue(syslogHw))
            put("rawLength", rawLength)
            put("thongSo", toJsonValue(thongSo))
            put("pin", toJsonValue(pin))
            put("linhKien", toJsonValue(linhKien))
            put("quanLy", toJsonValue(quanLy))
            if (cf.isNotEmpty()) put("crashFiles", toJsonValue(cf))
            if (sl.isNotEmpty()) put("syslogEntries", toJsonValue(sl))
            if (authCp.isNotEmpty()) put("authCp", toJsonValue(authCp))
            if (rawForensic.isNotEmpty()) put("rawForensic", toJsonValue(rawForensic))
        }
        var payload = assemble()
        // Shrink the payload when it grows too large: first trim syslog entries, then crash files.
        // Size is measured in UTF-8 bytes of the serialized text. Example: a 500,000-byte payload
        // with 400 syslog entries keeps the first 150 and is rebuilt. If it is still over 460,000
        // bytes and has 10 crash files, those drop to the first 3. These are the only two
        // reductions, and the final size is not checked again.
        if (payload.toString().toByteArray(Charsets.UTF_8).size > MAX_JSON_BODY_BYTES && sl.size > 150) {
            sl = sl.take(150)
            payload = assemble()
        }
        if (payload.toString().toByteArray(Charsets.UTF_8).size > MAX_JSON_BODY_BYTES && cf.size > 3) {
            cf = cf.take(3)
            payload = assemble()
        }
        return payload
    }

    /**
     * Recurses through nested maps, iterables and arrays. Entries with null keys are dropped, and
     * other keys become their toString form; when two keys share a string form, the later put
     * overwrites the earlier one. Byte arrays become single-line Base64, and any other type falls
     * back to toString.
     */
    private fun toJsonValue(value: Any?): Any {
        return when (value) {
            null -> JSONObject.NULL
            is JSONObject, is JSONArray, is Boolean, is Number, is String -> value
            is Map<*, *> -> JSONObject().apply {
                value.forEach { (k, v) ->
                    if (k != null) put(k.toString(), toJsonValue(v))
                }
            }
            is Iterable<*> -> JSONArray().apply {
                value.forEach { put(toJsonValue(it)) }
            }
            is Array<*> -> JSONArray().apply {
                value.forEach { put(toJsonValue(it)) }
            }
            is ByteArray -> Base64.encodeToString(value, Base64.NO_WRAP)
            else -> value.toString()
        }
    }

    /**
     * Never throws: every path returns a PowerActionOutcome with ok set and matching Vietnamese
     * and English messages. devPath is used only in log lines.
     */
    fun runDevicePowerAction(
        usbFd: Int,
        devPath: String = "",
        action: String,
    ): PowerActionOutcome {
        // Input is trimmed and lowercased, so " Restart " is accepted as "restart".
        val cmd = action.trim().lowercase(Locale.US)
        if (cmd != "restart" && cmd != "shutdown") {
            return PowerActionOutcome(
                ok = false,
                messageVi = "Lệnh nguồn không hợp lệ: \"$action\" (chỉ hỗ trợ restart hoặc shutdown).",
                messageEn = "Invalid power action: \"$action\" (only restart or shutdown supported).",
            )
        }
        if (usbFd < 0) {
            return PowerActionOutcome(
                ok = false,
                messageVi = "Chưa có kết nối USB OTG hợp lệ tới iPhone.",
                messageEn = "No valid USB OTG connection to iPhone.",
            )
        }
        return try {
            // The returns inside try exit the whole function, so later steps run only after every
            // earlier check passes.
            if (!ensureEnvironment() || !ensureUsbmuxd(usbFd)) {
                Log.e("PhoneID", "runDevicePowerAction($cmd) usbmuxd failed fd=$usbFd devPath=$devPath")
                return PowerActionOutcome(
                    ok = false,
                    messageVi = "Không khởi động được dịch vụ USB (usbmuxd). Hãy rút và cắm lại cáp OTG.",
                    messageEn = "Failed to start USB service (usbmuxd). Please replug the OTG cable.",
                )
            }
            val diagExe = File(nativeLibDir(), "libbin_idevicediagnostics.so")
            if (!diagExe.exists()) {
                return PowerActionOutcome(
                    ok = false,
                    messageVi = "Thiếu công cụ chẩn đoán hệ thống (libbin_idevicediagnostics.so) trong ứng dụng.",
                    messageEn = "Missing system diagnostics binary (libbin_idevicediagnostics.so).",
                )
            }
            // An empty UDID is treated as no device in normal mode.
            val udid = waitForDeviceUdid(usbFd, 4_000)
            if (udid.isEmpty()) {
                return PowerActionOutcome(
                    ok = false,
                    messageVi = "Không tìm thấy iPhone ở chế độ bình thường qua cáp OTG. Kiểm tra cáp hoặc xem máy có đang ở Recovery/DFU không.",
                    messageEn = "No iPhone detected in normal mode over OTG. Check the cable or whether the device is in Recovery/DFU mode.",
                )
            }
            // A null result means pairing is fine. Otherwise the pair carries the Vietnamese
            // message first and the English one second.
            val pairFail = ensurePairedQuick()
            if (pairFail != null) {
                return PowerActionOutcome(ok = false, messageVi = pairFail.first, messageEn = pairFail.second)
            }
            val out = runTool("idevicediagnostics", listOf(cmd), timeoutMs = 12_000).trim()
            Log.i("PhoneID", "runDevicePowerAction($cmd) devPath=$devPath out=$out")
            // The trust check runs before the generic failure check, so a trust-related output
            // gets the specific unlock-and-trust message instead of a raw snippet.
            if (looksLikePairOrTrustError(out)) {
                return PowerActionOutcome(
                    ok = false,
                    messageVi = "iPhone chưa mở khóa hoặc chưa bấm \"Tin cậy\" (Trust) máy tính này. Hãy mở khóa iPhone, bấm Tin cậy rồi thử lại.",
                    messageEn = "iPhone is locked or not trusted yet. Unlock your iPhone, tap Trust, and try again.",
                )
            }
            if (looksLikeCommandFailure(out)) {
                // The snippet is the first non-blank output line, capped at 160 characters. If
                // every line is blank, it falls back to the first 160 characters of the whole
                // output.
                val snippet = out.lineSequence().firstOrNull { it.isNotBlank() }?.take(160) ?: out.take(160)
                return PowerActionOutcome(
                    ok = false,
                    messageVi = "Không thực hiện được lệnh $cmd: $snippet",
                    messageEn = "Failed to execute $cmd command: $snippet",
                )
            }
            // Runs only after output passed both checks, just before the success outcome is
            // returned.
            resetUsbmuxd()
            when (cmd) {
                "restart" -> PowerActionOutcome(
                    ok = true,
                    messageVi = "Đã gửi lệnh khởi động lại tới iPhone. Máy sẽ tự tắt màn hình và khởi động lại sau vài giây.",
                    messageEn = "Restart command sent to iPhone. The device will reboot shortly.",
                )
                else -> PowerActionOutcome(
                    ok = true,
                    messageVi = "Đã gửi lệnh tắt nguồn tới iPhone. Máy sẽ tắt hoàn toàn sau vài giây.",
                    messageEn = "Shutdown command sent to iPhone. The device will power off shortly.",
                )
            }
        } catch (t: Throwable) {
            // The error text uses the exception message, or the class's simple name when the
            // message is null.
            Log.e("PhoneID", "runDevicePowerAction($cmd) exception", t)
            PowerActionOutcome(
                ok = false,
                messageVi = "Lỗi khi gửi lệnh $cmd: ${t.message ?: t.javaClass.simpleName}",
                messageEn = "Error running $cmd: ${t.message ?: t.javaClass.simpleName}",
            )
        }
    }

    fun readLiveBatterySnapshot(usbFd: Int, devPath: String): LiveBatterySnapshot {
        // runCatching takes an inline lambda, so each return inside it leaves
        // readLiveBatterySnapshot directly with its own error snapshot. Only thrown exceptions
        // reach getOrElse below.
        return runCatching {
            if (usbFd < 0) {
                return LiveBatterySnapshot(
                    ok = false,
                    errorVi = "Chưa có kết nối USB OTG hợp lệ tới iPhone.",
                    errorEn = "No valid USB OTG connection to iPhone."
                )
            }
            if (!ensureEnvironment() || !ensureUsbmuxd(usbFd)) {
                Log.e("PhoneID", "readLiveBatterySnapshot usbmuxd failed fd=$usbFd devPath=$devPath")
                return LiveBatterySnapshot(
                    ok = false,
                    errorVi = "Không khởi động được dịch vụ USB (usbmuxd). Hãy rút và cắm lại cáp OTG.",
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
                        errorVi = "Không tìm thấy iPhone qua cáp OTG. Kiểm tra cáp hoặc mở khóa màn hình iPhone.",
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
                        errorVi = pairErr.first,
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
                        errorVi = "iPhone chưa mở khóa hoặc chưa bấm \"Tin cậy\" (Trust). Hãy mở khóa màn hình và bấm Tin cậy.",
                        errorEn = "iPhone is locked or not trusted. Unlock the screen and tap Trust."
                    )
                }
                return LiveBatterySnapshot(
                    ok = false,
                    errorVi = "Không đọc được dữ liệu pin AppleSmartBattery từ iPhone.",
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
            val currentPct = when {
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
                    errorVi = "Dữ liệu pin trả về trống. Hãy kiểm tra lại kết nối cáp và trạng thái Tin cậy của iPhone.",
                    errorEn = "Battery data returned empty. Check the OTG connection and iPhone Trust status."
                )
            }
            LiveBatterySnapshot(
                ok = true,
                currentPct = currentPct,
                voltageMv = voltageMv,
                instantAmperageMa = amperageMa,
                powerWatts = powerWatts,
                tempCelsius = temperatureC,
                cycleCount = cycleCount,
                isCharging = isCharging,
                externalConnected = externalConnected,
                adapterWatts = adapterWatts,
                adapterVoltageMv = adapterVoltageMv,
                adapterCurrentMa = adapterCurrentMa,
                designCapMah = designCap,
                nominalCapMah = nominal,
                measuredAt = measuredAt
            )
        }.getOrElse { t ->
            Log.e("PhoneID", "readLiveBatterySnapshot exception devPath=$devPath", t)
            LiveBatterySnapshot(
                ok = false,
                errorVi = "Lỗi khi đọc thông số pin Live: ${t.message ?: t.javaClass.simpleName}",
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
    private fun looksLikeCommandFailure(raw: String): Boolean {
        if (raw.isBlank()) return false
        // Locale.US keeps lowercasing independent of the device language, and matching is by
        // substring, so any text containing "not found" counts as a failure.
        val lower = raw.lowercase(Locale.US)
        return lower.contains("error") ||
            lower.contains("unable") ||
            lower.contains("failed") ||
            lower.contains("no device found") ||
            lower.contains("could not connect") ||
            lower.contains("not found")
    }

    private fun findNestedMap(source: Map<*, *>, targetKey: String): Map<*, *>? {
        // A non-map value under targetKey is skipped and the search continues depth-first into
        // children in iteration order, returning the first match.
        val direct = source[targetKey] as? Map<*, *>
        if (direct != null) return direct
        for (v in source.values) {
            val nested = (v as? Map<*, *>)?.let { findNestedMap(it, targetKey) }
            if (nested != null) return nested
        }
        return null
    }

    /**
     * Parsing de l’ampérage signé (entier ou texte).
     */
    private fun parseSignedAmperageMa(value: Any?): Int? {
        // Numbers are truncated to Long then Int, so 12.7 gives 12 and 4294967295 wraps to -1.
        return when (value) {
            null -> null
            is Number -> value.toLong().toInt()
            is String -> {
                val s = value.trim()
                if (s.isEmpty()) {
                    null
                } else {
                    // Text beyond the Long range goes to BigInteger, whose toLong then toInt keep
                    // only the low bits, so "18446744073709551615" becomes -1; non-numeric text
                    // such as "12mA" throws and yields null.
                    val longVal = s.toLongOrNull()
                    when {
                        longVal != null -> longVal.toInt()
                        else -> try {
                            BigInteger(s).toLong().toInt()
                        } catch (_: Throwable) {
                            null
                        }
                    }
                }
            }
            else -> null
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // XML FETCH
    // ══════════════════════════════════════════════════════════════════════

    private data class ComponentXmls(
        val cameraXml: String,
        val proxXml: String,
        val nandXml: String,
        val syscfgXml: String      = "",
        val authCpXml: String      = "",
        val dcpsecXml: String      = ""
    ) {
        /**
         * Only non-blank payloads are added, each cut to its cap; nandXml is stored as
         * aspStorageXml, and cameraXml and proxXml are left out.
         */
        fun toRawForensicMap(): Map<String, String> {
            val m = mutableMapOf<String, String>()
            if (syscfgXml.isNotBlank())  m["syscfgXml"]      = syscfgXml.take(180_000)
            if (authCpXml.isNotBlank())  m["authCpXml"]      = authCpXml.take(80_000)
            if (dcpsecXml.isNotBlank())  m["dcpsecXml"]      = dcpsecXml.take(80_000)
            if (nandXml.isNotBlank())    m["aspStorageXml"]  = nandXml.take(80_000)
            return m
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // CRASH SCAN
    // ══════════════════════════════════════════════════════════════════════

    internal data class CrashScanResult(
        val panicCount: Int,
        val resetCount: Int,
        val panicSample: String,
        val crashFiles: List<Map<String, Any>>,
        val maxCapFromAnalytics: Int?
    )

    // ══════════════════════════════════════════════════════════════════════
    // SYSLOG
    // ══════════════════════════════════════════════════════════════════════

    private data class SyslogCaptureResult(
        val fdrInfo: Map<String, Any?>,
        val syslogHw: Map<String, List<String>>,
        val syslogEntries: List<Map<String, Any?>>,
        val authCpList: List<Map<String, Any?>>,
        val rawLength: Int,
        val maxCapFromSyslog: Int?
    )
}
