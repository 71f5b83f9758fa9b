/*
 * Runs the Python server script as a child process once per JVM and records its base URL and
 * database path in system properties. Everything that talks to the API reads lorrorio.apiBaseUrl;
 * publish reuses the same database in a second short-lived process.
 */
package com.lorrorio.app

import java.io.File

/** Starts stubs/server/server.py once per JVM and points ApiClient at it (lorrorio.apiBaseUrl). */
object StubServer {
    const val ADMIN = "admin"
    const val ADMIN_PASSWORD = "secret1"

    private val script get() = File(File(System.getProperty("project.basedir") ?: "."), "stubs/server/server.py")
    /** Publishes the latest app version into the running stand-in's database through its --meta start option. */
    fun publish(vararg meta: String) {
        start()
        // Starts a second process on the running server's database with the given --meta options.
        val proc = ProcessBuilder(listOf("python3", script.path, "--port", "0", "--db", System.getProperty("lorrorio.stubDb")) + meta.flatMap { listOf("--meta", it) })
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // The first line of output is taken as success; end of output without a line fails the
        // call.
        proc.inputStream.bufferedReader().readLine() ?: error("--meta refused")
        proc.destroy()
    }

    fun start(): String {
        // The system property acts as the started flag; the second check inside the lock stops two
        // threads from starting two servers.
        System.getProperty("lorrorio.apiBaseUrl")?.let { return it }
        synchronized(System::class.java) {
            System.getProperty("lorrorio.apiBaseUrl")?.let { return it }
            // The temporary file is deleted right away, so only its unique path is handed to the
            // script.
            val db = File.createTempFile("lorrorio", ".db").also { it.delete(); it.deleteOnExit() }
            val proc = ProcessBuilder("python3", script.path, "--port", "0",
                "--db", db.path, "--admin", "$ADMIN:$ADMIN_PASSWORD").redirectError(ProcessBuilder.Redirect.INHERIT).start()
            Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
            // With port 0 the script picks a free port and prints it as its first output line;
            // reading that line waits until the server is up.
            val port = proc.inputStream.bufferedReader().readLine()?.trim() ?: error("server did not start")
            val url = "http://127.0.0.1:$port"
            System.setProperty("lorrorio.stubDb", db.path)
            System.setProperty("lorrorio.apiBaseUrl", url)
            return url
        }
    }
}
