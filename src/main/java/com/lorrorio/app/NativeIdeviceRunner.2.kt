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
import android.util.Log
import com.emeicheck.otg.OtgNativeFork
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so getInstance is the only way to get an instance.
 */
class NativeIdeviceRunner private constructor(context: Context) {

    companion object {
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

    @Volatile private var skipRebootRequested = false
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
        val ss = arrayOf(exePath, "-f", "-p", "-v")
        val logPath = File(tmpDir(), "usbmuxd.log").absolutePath
        val pid = OtgNativeFork.spawnDaemon(exePath, ss, buildEnvArray(), usbFd, logPath)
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
     * not 40 or 44 characters long is replaced by the first one obGetList reports. With no device,
     * the result is an empty id and an empty map.
     */
    private fun obDump(mode: String, udid: String, usbFd: Int, phase: String): Pair<String, Map<String, String>> {
        var udid = udid
        // Started first so that ideviceinfo can reach the device through the usbmuxd socket.
        ensureUsbmuxd(usbFd)
        if (udid.length != 40 && udid.length != 44) {
            udid = obGetList(usbFd).firstOrNull() ?: ""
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
}
