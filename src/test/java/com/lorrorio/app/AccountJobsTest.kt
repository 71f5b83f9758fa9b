/*
 * Drives sign-in, the start-up session check, sign-out, language switching and update checks
 * through MainActivity against StubServer, then pins the texts ApiClient.formatHttpError maps and
 * how UiTheme.dp rounds. Each test starts from Jobs.reset, so the server is up, no one is signed
 * in and texts are English. Accounts come from Jobs.newUser, so tests that share the server get
 * distinct nicks. Flow tests find fields by hint and views by text, and poll with waitFor until
 * background work has reached the main looper.
 */
package com.lorrorio.app

import android.content.Intent
import com.lorrorio.app.Jobs.click
import com.lorrorio.app.Jobs.ctx
import com.lorrorio.app.Jobs.has
import com.lorrorio.app.Jobs.input
import com.lorrorio.app.Jobs.root
import com.lorrorio.app.Jobs.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 1 and 8: sign in, session check, sign out, language; rules: 401 and error texts, dp. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A getter rather than a stored value, so each read asks AuthSession for its instance against
     * the current application.
     */
    private val session get() = AuthSession.getInstance(ctx)

    @Before fun setUp() = Jobs.reset()

    @Test
    fun signInFromLoginScreenSavesSessionAndOpensHome() {
        val a = Jobs.launch()
        // The padded ID still ends up as the saved nick, so the sign-in path trims surrounding
        // spaces.
        input(root(a), "Enter account ID").setText(" ${StubServer.ADMIN} ")
        input(root(a), "Enter password").setText(StubServer.ADMIN_PASSWORD)
        click(root(a), "Sign In")
        waitFor("home") { has(a, "USB OTG Connection") }
        assertEquals(StubServer.ADMIN, session.getNick())
        assertEquals("admin", session.getRole())
        assertEquals(200, ApiClient.checkMe(session.getToken()).code)
        assertTrue(has(a, "Admin Console"))
    }

    @Test
    fun wrongPasswordStaysOnLoginWithMessage() {
        val nick = Jobs.newUser()
        val a = Jobs.launch()
        input(root(a), "Enter account ID").setText(nick)
        input(root(a), "Enter password").setText("wrong-pw")
        click(root(a), "Sign In")
        waitFor("login error") { has(a, "Incorrect account ID or password") }
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun revokedTokenIsDroppedBySessionCheckOnStart() {
        val nick = Jobs.newUser()
        val tok = Jobs.signIn(nick)
        // The token is revoked on the server before launch, so the stored session is stale at
        // start-up and the check must get a 401 and drop it.
        assertEquals(200, ApiClient.logout(tok).code)
        val a = Jobs.launch()
        waitFor("login screen after 401") { !session.isLoggedIn() && has(a, "Sign In") }
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signOutClearsSessionRevokesTokenAndDropsMyPhoneRecords() {
        val tok = Jobs.signIn(Jobs.newUser())
        val imei = Jobs.imei()
        MyPhoneCheckStore.getInstance(ctx).saveRecord(MyPhoneRecord("r-$imei", "", imei, "", "iPhone 13", "2026-01-01T00:00:00Z",
            "A", "", "", 0, 0, 0, false))
        val a = Jobs.launch()
        click(root(a), "Sign Out")
        assertFalse(session.isLoggedIn())
        assertTrue(has(a, "Sign In"))
        // Revocation finishes in the background, so the test polls until the old token gets 401.
        waitFor("token revoked") { ApiClient.checkMe(tok).code == 401 }
        // A different user signs in, and the IMEI seeded before sign-out must not show in their My
        // phones list.
        Jobs.signIn(Jobs.newUser())
        val b = Jobs.launch()
        click(root(b), "My phones")
        assertFalse(has(b, imei))
    }

    @Test
    fun languageScreenSwitchesTexts() {
        AppLocale.setCode(ctx, "vi")
        Jobs.signIn(Jobs.newUser())
        val a = Jobs.launch()
        assertTrue(has(a, "Kết nối USB OTG"))
        click(root(a), "Ngôn ngữ")
        click(root(a), "English")
        assertEquals("en", AppLocale.getSavedCode(ctx))
        assertTrue(has(a, "USB OTG Connection"))
        assertEquals("Sign Out", AppLocale.t(ctx, "settings_sign_out"))
        // An unknown key comes back unchanged rather than empty.
        assertEquals("no_such_key", AppLocale.t(ctx, "no_such_key"))
    }

    @Test
    fun checkForUpdateOffersNewerVersionAndSaysWhenUpToDate() {
        Jobs.signIn(Jobs.newUser())
        // Versions are published as key=value strings, and downloadUrl is relative: it must be
        // joined onto the server base that StubServer.start returns, as the view intent shows.
        StubServer.publish("versionCode=131", "versionName=1.3.1", "downloadUrl=/apk/app-1.3.1.apk", "notesEn=Faster battery read")
        val a = Jobs.launch()
        click(root(a), "Check for APK Update")
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val d = Jobs.dialog()
        assertEquals("New Version Available", shadowOf(d).title)
        assertEquals("1.3.1\nFaster battery read", shadowOf(d).message.toString())
        Jobs.positive(d)
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("${StubServer.start()}/apk/app-1.3.1.apk", view.dataString)

        // Version code 130 is not treated as newer, so the check ends in a toast instead of a
        // dialog.
        StubServer.publish("versionCode=130", "versionName=1.3.0")
        click(root(a), "Check for APK Update")
        waitFor("up to date") { ShadowToast.getTextOfLatestToast() == "You are on the latest version" }
    }

    @Test
    fun formatHttpErrorMapsServerRefusals() {
        // Wraps a code and body in an HttpResult with a null third argument; login switches a 401
        // to the sign-in wording.
        fun f(code: Int, body: String, login: Boolean = false) = ApiClient.formatHttpError(HttpResult(code, body, null), login, ctx)
        assertEquals("Unable to connect to server", f(0, ""))
        assertEquals("Incorrect account ID or password", f(401, """{"error":"invalid_credentials"}""", login = true))
        assertEquals("Your IP is temporarily blocked due to too many failed attempts", f(403, """{"error":"ip_blocked"}"""))
        assertEquals("Admin access required", f(403, """{"error":"forbidden"}"""))
        assertEquals("Account is locked", f(423, ""))
        assertEquals("This account ID already exists", f(409, """{"error":"nick_exists"}"""))
        // A server message, once trimmed, wins over the text for its error code.
        assertEquals("Server says no", f(400, """{"error":"invalid_nick","message":" Server says no "}"""))
        // retryAfterSec 90 shows as 2 minutes; a body that is not JSON falls back to 1 minute.
        assertEquals("Try again in 2 minutes", f(429, """{"error":"nick_locked","retryAfterSec":90}"""))
        assertEquals("Try again in 1 minute", f(429, "not json"))
        assertEquals("Unexpected server response (HTTP 500)", f(500, ""))
        // Real server answers go through the same mapping.
        val nick = Jobs.newUser()
        // Creating the nick that Jobs.newUser just made draws the server's duplicate refusal.
        assertEquals("This account ID already exists",
            ApiClient.formatHttpError(ApiClient.createAdminAccount(Jobs.admin, nick, Jobs.PW, "tester", 0), context = ctx))
        // A fresh nick with the role boss is refused for its role alone.
        assertEquals("Role must be tester or admin",
            ApiClient.formatHttpError(ApiClient.createAdminAccount(Jobs.admin, nick + "r", Jobs.PW, "boss", 0), context = ctx))
    }

    /**
     * hdpi gives a density of 1.5: 14 × 1.5 is exactly 21, while 3 × 1.5 = 4.5 shows the rounding.
     */
    @Test
    @Config(qualifiers = "hdpi")
    fun dpScalesByDensityAndRounds() {
        assertEquals(5, UiTheme.dp(ctx, 3))   // 4.5 rounds up
        assertEquals(21, UiTheme.dp(ctx, 14))
    }
}
