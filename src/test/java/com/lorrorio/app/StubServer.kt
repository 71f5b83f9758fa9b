package com.lorrorio.app

import java.io.File

/** Starts stubs/server/server.py once per JVM and points ApiClient at it (lorrorio.apiBaseUrl). */
object StubServer {
    const val ADMIN = "admin"
    const val ADMIN_PASSWORD = "secret1"

    fun start(): String {
        System.getProperty("lorrorio.apiBaseUrl")?.let { return it }
        synchronized(System::class.java) {
            System.getProperty("lorrorio.apiBaseUrl")?.let { return it }
            val base = File(System.getProperty("project.basedir") ?: ".")
            val db = File.createTempFile("lorrorio", ".db").also { it.delete(); it.deleteOnExit() }
            val proc = ProcessBuilder("python3", File(base, "stubs/server/server.py").path, "--port", "0",
                "--db", db.path, "--admin", "$ADMIN:$ADMIN_PASSWORD").redirectError(ProcessBuilder.Redirect.INHERIT).start()
            Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
            val port = proc.inputStream.bufferedReader().readLine()?.trim() ?: error("server did not start")
            val url = "http://127.0.0.1:$port"
            System.setProperty("lorrorio.apiBaseUrl", url)
            return url
        }
    }
}
