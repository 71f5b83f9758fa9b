package com.lorrorio.app

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Drives MainActivity's views and the stand-in server for the job tests. */
object Jobs {
    const val PW = "pass123"
    val ctx get() = RuntimeEnvironment.getApplication()
    private var seq = 0

    /** Fresh state for a test: server up, signed out, English texts. */
    fun reset() {
        StubServer.start()
        AuthSession.getInstance(ctx).clear()
        AppLocale.setCode(ctx, "en")
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Key/value rows as UiTheme.makeKeyValueRow lays them out. */
    fun kv(v: View): Map<String, String> = views(v).filterIsInstance<LinearLayout>()
        .filter { it.orientation == LinearLayout.HORIZONTAL && it.childCount == 2 && it.getChildAt(0) is TextView && it.getChildAt(1) is TextView }
        .associate { (it.getChildAt(0) as TextView).text.toString() to (it.getChildAt(1) as TextView).text.toString() }

    /** A fresh 15-digit IMEI, so tests sharing the server do not see each other's results. */
    fun imei() = (356_000_000_000_000L + System.nanoTime() % 1_000_000_000_000L).toString()

    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

    fun root(a: MainActivity): View = a.window.decorView

    fun has(a: MainActivity, text: String) = texts(root(a)).any { it.contains(text) }

    /** Taps the view (or its nearest clickable parent) whose text equals [text]. */
    fun click(root: View, text: String) {
        var v: View? = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
            ?: throw AssertionError("no view '$text' in ${texts(root)}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        idle()
    }

    fun input(root: View, hint: String): EditText =
        views(root).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog().also { idle() }

    fun positive(d: AlertDialog) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    fun token(nick: String, pw: String = PW): String {
        val res = ApiClient.login(ctx, nick, pw)
        assertEquals(res.body, 200, res.code)
        return JSONObject(res.body).getString("token")
    }

    val admin by lazy { StubServer.start(); token(StubServer.ADMIN, StubServer.ADMIN_PASSWORD) }

    /** A new tester account made through the admin API. */
    fun newUser(quota: Int = 0): String {
        val nick = "u${System.nanoTime() % 100000}x${++seq}"
        assertEquals(200, ApiClient.createAdminAccount(admin, nick, PW, "tester", quota).code)
        return nick
    }

    /** Signs [nick] in as the login screen does; returns the token. */
    fun signIn(nick: String, pw: String = PW, role: String = "tester"): String =
        token(nick, pw).also { AuthSession.getInstance(ctx).saveSession(it, nick, role) }

    /** A check payload shaped like the one the device runner builds. */
    fun payload(rid: String, imei: String, lock: Boolean = false) = JSONObject("""{"resultId":"$rid","mode":"full",
        "panicCount":0,"resetCount":0,"thongSo":{"productType":"iPhone14,5","dungLuongGb":128,"imei":"$imei",
        "serial":"SN${imei.takeLast(8)}","khoaKichHoat":$lock},"pin":{"healthPct":91,"cycleCount":120},"quanLy":{"supervised":false}}""")
}
