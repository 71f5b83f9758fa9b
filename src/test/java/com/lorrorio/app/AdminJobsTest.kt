/*
 * Runs admin work through the Admin Console against StubServer: creating an account, locking and
 * unlocking it, resetting its password and adding credits, then releasing a locked nick and a
 * blocked address from the Security page. Each UI step is confirmed by the server itself, through
 * login status codes or the quota in the admin accounts list. The last test calls ProfileAdminUi's
 * preview and quota dialog directly to pin their arithmetic and input checks.
 */
package com.lorrorio.app

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lorrorio.app.Jobs.click
import com.lorrorio.app.Jobs.ctx
import com.lorrorio.app.Jobs.has
import com.lorrorio.app.Jobs.input
import com.lorrorio.app.Jobs.root
import com.lorrorio.app.Jobs.texts
import com.lorrorio.app.Jobs.views
import com.lorrorio.app.Jobs.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: admin accounts and security pages; rules: quota preview and its validation. */
@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    @Before fun setUp() = Jobs.reset()

    /**
     * Returns only the status code, which is how lock, unlock and password changes are observed:
     * 423, 200 or 401.
     */
    private fun login(nick: String, pw: String = Jobs.PW) = ApiClient.login(ctx, nick, pw).code
    /**
     * Form fields are searched in the latest dialog's own window, because dialog views are not
     * under the activity's decor view.
     */
    private fun dv() = Jobs.dialog().window!!.decorView
    private fun ok() = Jobs.positive(Jobs.dialog())
    private fun admin(): MainActivity {
        Jobs.signIn(StubServer.ADMIN, StubServer.ADMIN_PASSWORD, "admin")
        return Jobs.launch().also { click(root(it), "Admin Console") }
    }
    private fun open(a: MainActivity, nick: String) {
        waitFor("card $nick") { has(a, "Tap to manage $nick ›") }
        click(root(a), "Tap to manage $nick ›")
    }
    /**
     * Matches buttons by the start of their text, since the full text goes on past the prefix the
     * test knows.
     */
    private fun tapStarting(a: MainActivity, prefix: String) =
        views(root(a)).filterIsInstance<Button>().first { it.text.startsWith(prefix) }.performClick().also { Jobs.idle() }
    /**
     * Reads the quota straight from the server's account list; the test fails if the nick is
     * absent.
     */
    private fun quota(nick: String) = ApiClient.fetchAdminAccounts(Jobs.admin).jsonOrNull()!!.getJSONArray("accounts")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("nick") == nick }.getInt("quota") }

    @Test
    fun adminCreatesLocksUnlocksResetsPasswordAndAdjustsCredits() {
        val a = admin()
        // n plus up to six digits, which stays within the 2–32 limit that the field's hint states.
        val nick = "n${System.nanoTime() % 1_000_000}"
        click(root(a), "Create account")
        input(dv(), "Account ID (2–32 chars)").setText(nick)
        input(dv(), "Password (min 6 chars)").setText(Jobs.PW)
        input(dv(), "0").setText("2")
        ok()
        open(a, nick)
        assertEquals(2, quota(nick))
        click(root(a), "Lock")
        waitFor("locked") { login(nick) == 423 }
        open(a, nick)
        click(root(a), "Unlock")
        waitFor("unlocked") { login(nick) == 200 }

        open(a, nick)
        click(root(a), "Change password")
        input(dv(), "New password (min 6 chars)").setText("newpass9")
        // Two positive presses, each on whichever dialog is latest at that moment.
        ok()
        ok()
        waitFor("new password") { login(nick, "newpass9") == 200 }
        assertEquals(401, login(nick))

        click(root(a), "Add credits")
        val form = dv()
        // With 2 credits, the form previews its default amount as 2 + 10 = 12; typing 5 changes
        // the preview to 7, which is the quota the server ends with.
        assertTrue(texts(form).contains("Before: 2 credits  →  After: 12 credits"))
        input(form, "10").setText("5")
        assertTrue(texts(form).contains("Before: 2 credits  →  After: 7 credits"))
        ok()
        ok()
        waitFor("credits") { quota(nick) == 7 }
        open(a, nick)
        waitFor("ledger") { has(a, "  +5 credits") }
    }

    @Test
    fun securityPageListsAndReleasesLockedNicksAndBlockedIp() {
        val victim = Jobs.newUser()
        // Five failed logins lock the nick, so even the right password gets 429 and the Security
        // row shows the count 5.
        repeat(5) { login(victim, "wrong-pw") }
        assertEquals(429, login(victim))
        val a = admin()
        click(root(a), "Security")
        waitFor("locked nick") { has(a, "$victim · 5 · ") }
        assertTrue(has(a, "127.0.0.1 · "))
        tapStarting(a, "$victim · 5 · ")
        waitFor("nick released") { !has(a, "$victim · ") && has(a, "Watched IPs") }
        assertEquals(200, login(victim))
        try {
            var guard = 0
            // Each extra round adds five failures from fresh nicks until the shared client address
            // is blocked; guard allows at most three rounds.
            while (login(victim) != 403 && guard++ < 3) { val n = Jobs.newUser(); repeat(5) { login(n, "wrong-pw") } }
            assertEquals(403, login(victim))
            click(root(a), "Security")
            waitFor("blocked ip") { views(root(a)).any { it is Button && it.text.startsWith("127.0.0.1 · ") } }
            tapStarting(a, "127.0.0.1 · ")
            waitFor("ip released") { login(victim) == 200 }
        } finally {
            // Unblocked in finally because every test reaches the server from the same address,
            // and a block left in place would fail later logins.
            ApiClient.unblockIp(Jobs.admin, "127.0.0.1")
        }
    }

    @Test
    fun quotaPreviewArithmeticAndSubmitValidation() {
        // Starting from 5 credits gives the Before figure in every preview below.
        val acc = AdminAccountItem("amy", "tester", 5, 1, false, "", "")
        val field = EditText(ctx)
        val out = TextView(ctx)
        fun prev(text: String, add: Boolean, vi: Boolean = false) =
            ProfileAdminUi.updatePreview(field.apply { setText(text) }, add, acc, out, vi) to out.text.toString()
        assertEquals(10 to "Before: 5 credits  →  After: 15 credits", prev("10", true))
        assertEquals(3 to "Before: 5 credits  →  After: 8 credits", prev(" 3 ", true))
        assertEquals(null to "Before: 5 credits  →  After: 5 credits", prev("0", true))
        assertEquals(0 to "Before: 5 credits  →  After: 0 credits", prev("0", false))
        assertEquals(null to "Before: 5 credits  →  After: 5 credits", prev("-1", false))
        assertEquals(3 to "Trước: 5 lượt  →  Sau: 3 lượt", prev("3", false, vi = true))
        // The dialog refuses an invalid amount without calling the server.
        val a = Jobs.launch()
        var sent: Int? = null
        // The callback records the amount it receives, so its staying null proves that an empty
        // field never reaches it.
        ProfileAdminUi.showAdjustQuotaDialog(a, acc, "set") { n, _, _ -> sent = n }
        val form = dv()
        assertTrue(texts(form).contains("Before: 5 credits  →  After: 5 credits"))
        input(form, "0").setText("")
        ok()
        assertTrue(texts(form).contains("New credit balance must be a whole number >= 0."))
        assertNull(sent)
    }
}
