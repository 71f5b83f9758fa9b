/*
 * Runs MainActivity under Robolectric as a program. main hands the Run class to JUnit and exits
 * with 0 on success, or with 1 after printing each failure's trace.
 */
package com.lorrorio.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the launcher activity under Robolectric and keeps its main looper going (README's start command). */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Run {
        @Test
        fun launch() {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Runs for lorrorio.runSeconds seconds, or 20 when the property is unset; a value that
            // is not a number throws.
            val until = System.currentTimeMillis() + (System.getProperty("lorrorio.runSeconds") ?: "20").toLong() * 1000
            while (System.currentTimeMillis() < until) {
                // Idling the main looper every 200 ms lets posted work run while real time passes.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(200)
            }
            // EditText is a TextView, so typed field text is printed too.
            println(texts(activity.window.decorView).joinToString("\n"))
        }

        private fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
