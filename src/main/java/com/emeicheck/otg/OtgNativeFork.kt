/*
 * Starts a bundled daemon as a background process that is handed the USB file descriptor, and
 * checks or ends it by pid. The descriptor number goes to the child in USB_FD, with the given
 * environment; its output goes to the log file.
 */
package com.emeicheck.otg

import java.io.File

object OtgNativeFork {

    /** Returns the child's pid, or -1 if it could not be started. */
    fun spawnDaemon(exePath: String, args: Array<String>, env: Array<String>, usbFd: Int, logPath: String): Int {
        return try {
            val argv = if (args.isNotEmpty() && args[0] == exePath) args.toList() else listOf(exePath) + args
            val pb = ProcessBuilder(argv).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(File(logPath).also { it.parentFile?.mkdirs() }))
            env.forEach { kv -> val i = kv.indexOf('='); if (i > 0) pb.environment()[kv.substring(0, i)] = kv.substring(i + 1) }
            pb.environment()["USB_FD"] = usbFd.toString()
            pb.start().pid().toInt()
        } catch (e: Exception) {
            -1
        }
    }

    fun isPidAlive(pid: Int): Boolean =
        pid > 0 && ProcessHandle.of(pid.toLong()).map { it.isAlive }.orElse(false)

    /** Signal 9 ends the process forcibly; any other signal asks it to end. */
    fun killPid(pid: Int, signal: Int): Boolean {
        val handle = ProcessHandle.of(pid.toLong()).orElse(null) ?: return false
        return if (signal == 9) handle.destroyForcibly() else handle.destroy()
    }
}
