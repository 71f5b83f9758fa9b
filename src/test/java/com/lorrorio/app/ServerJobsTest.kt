/*
 * Drives the queue, history, compare and online IMEI jobs against the local server through the
 * shared Jobs helpers, then checks the parsing and ordering rules directly. Each test starts from
 * Jobs.reset and an empty queue directory, signs in a fresh user and either works through the
 * launched activity or calls ApiClient itself. UI steps wait for asynchronous network results with
 * waitFor before asserting.
 */
package com.lorrorio.app

import com.lorrorio.app.Jobs.click
import com.lorrorio.app.Jobs.ctx
import com.lorrorio.app.Jobs.has
import com.lorrorio.app.Jobs.imei
import com.lorrorio.app.Jobs.input
import com.lorrorio.app.Jobs.root
import com.lorrorio.app.Jobs.texts
import com.lorrorio.app.Jobs.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 4 (queue), 5 (history, compare) and 6 (online IMEI lookup); rules: queue owners, lock parsing, sort order. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    /**
     * A getter rather than a stored field, so each use fetches the singleton for the current
     * context.
     */
    private val queue get() = ResultQueueManager.getInstance(ctx)
    private fun t(key: String) = AppLocale.t(ctx, key)
    /**
     * Uploads straight through the API and insists on HTTP 200, so later UI steps start with known
     * server data.
     */
    private fun upload(tok: String, rid: String, imei: String, lock: Boolean = false) =
        assertEquals(200, ApiClient.uploadCableLog(tok, Jobs.payload(rid, imei, lock), ctx).code)
    /**
     * Returns resultIds in the order the server lists them; the !! fails the test if the reply is
     * not JSON.
     */
    private fun history(tok: String) = ApiClient.fetchHistory(tok, ctx).jsonOrNull()!!.getJSONArray("items")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("resultId") } }

    @Before fun setUp() {
        Jobs.reset()
        // Queue files left by other tests (untagged ones count for every account) are dropped.
        queue.enqueue("probe", JSONObject()).parentFile!!.listFiles()!!.forEach { it.delete() }
    }

    @Test
    fun queuedResultIsCountedAndUploadedBySyncNow() {
        val tok = Jobs.signIn(Jobs.newUser())
        val rid = "q${System.nanoTime()}"
        queue.enqueue(rid, Jobs.payload(rid, imei()))
        val a = Jobs.launch()
        assertTrue(has(a, "${t("home_pending_queue")}: 1"))
        click(root(a), t("result_retry"))
        waitFor("upload") { has(a, t("settings_synced_all")) }
        // The toast reports how many items the sync uploaded, here exactly the one queued.
        assertEquals("${t("settings_sync")}: 1", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(rid), history(tok))
        val cached = queue.loadLocalCache().first()
        assertEquals(rid, cached.resultId)
        assertTrue(cached.uploaded)
    }

    @Test
    fun queueUploadsOnlyTheOwnersItemsAndStopsOnExpiredSession() {
        val otherTok = Jobs.signIn(Jobs.newUser())
        // Queued while another account is signed in, so this item belongs to that account.
        queue.enqueue("qa${System.nanoTime()}", Jobs.payload("x", imei()))
        val nick = Jobs.newUser()
        val tok = Jobs.signIn(nick)
        // The fresh user sees a count of 0, showing another account's items are not counted.
        assertEquals(0, queue.pendingCount())
        val rid = "qb${System.nanoTime()}"
        queue.enqueue(rid, Jobs.payload(rid, imei()))
        assertEquals(1, queue.pendingCount())
        ApiClient.logout(tok)
        // The token was revoked on the server, so the flush uploads nothing and ends the local
        // session too.
        assertEquals(0, queue.flushQueue(true))
        assertFalse(AuthSession.getInstance(ctx).isLoggedIn())
        val tok2 = Jobs.signIn(nick)
        assertEquals(1, queue.flushQueue(true))
        assertEquals(listOf(rid), history(tok2))
        // The other account's item stayed queued and was not sent under this user.
        assertEquals(emptyList<String>(), history(otherTok))
    }

    @Test
    fun historyShowsServerResultsNewestFirstSearchesOpensAndComparesTwo() {
        val tok = Jobs.signIn(Jobs.newUser())
        val (ia, ib) = imei() to imei()
        upload(tok, "ha${System.nanoTime()}", ia)
        // Sleeping over a second gives the two uploads different stored timestamps, so
        // newest-first order is deterministic.
        Thread.sleep(1100) // the server keeps whole seconds
        upload(tok, "hb${System.nanoTime()}", ib, lock = true)
        val a = Jobs.launch()
        click(root(a), t("nav_history"))
        val (cardA, cardB) = "iPhone 13 · $ia" to "iPhone 13 · $ib"
        waitFor("history rows") { has(a, cardA) && has(a, cardB) }
        val shown = texts(root(a))
        assertTrue(shown.indexOf(cardB) < shown.indexOf(cardA))
        // The line after each card shows its mode label at the end.
        assertTrue(shown[shown.indexOf(cardA) + 1], shown[shown.indexOf(cardA) + 1].endsWith(" · ${t("hist_mode_full")}"))
        // Loading history also refreshes the local cache, in the same order as the server.
        assertEquals(history(tok), queue.loadLocalCache().map { it.resultId })

        input(root(a), t("history_search_hint")).setText(ia)
        click(root(a), t("history_refresh"))
        // Searching by the first IMEI must drop the second card.
        waitFor("search") { !has(a, cardB) }
        assertTrue(has(a, cardA))
        click(root(a), cardA)
        assertTrue(has(a, t("result_title")) && has(a, t("result_synced")))
        click(root(a), t("result_qr_btn"))
        assertEquals(t("result_qr_title"), shadowOf(Jobs.dialog()).title)
        // The first Compare press only marks this report; the second, on another report, opens the
        // comparison.
        click(root(a), "Compare")
        assertEquals("Report marked for compare", ShadowToast.getTextOfLatestToast())

        click(root(a), t("nav_history"))
        waitFor("history again") { has(a, cardB) }
        click(root(a), cardB)
        click(root(a), "Compare")
        assertTrue(has(a, "Report compare"))
        val lines = texts(root(a))
        val head = lines.first { it.startsWith("iPhone 13 · IMEI") }
        // The header names the newer report's IMEI and ends with the totals: 4 changed, 1 of them
        // critical.
        assertTrue(head, head.startsWith("iPhone 13 · IMEI $ib\n") && head.endsWith("Changed: 4 (critical 1)"))
        val diffs = lines.dropWhile { it != head }.drop(1)
        assertTrue(diffs[0], diffs[0].startsWith("Device Serial: SN"))   // critical first
        assertEquals("Account / iCloud / MDM: Off → Find My on (Activation Lock)", diffs[1])
        // The four changed items fill indexes 0 to 3, so index 4 is the first unchanged one.
        assertEquals("OS Version: — → —", diffs[4])                      // unchanged after changed
    }

    @Test
    fun onlineImeiLookupFromHomeShowsLockStatusAndSpendsACredit() {
        // A quota of 1 allows exactly one paid lookup.
        val tok = Jobs.signIn(Jobs.newUser(quota = 1))
        val locked = imei()
        upload(tok, "l${System.nanoTime()}", locked, lock = true)
        val a = Jobs.launch()
        val field = input(root(a), t("quick_imei_hint"))
        field.setText("12ab")
        click(root(a), t("quick_imei_btn"))
        // A malformed IMEI is rejected before any request, so it spends no credit; the quota is
        // still 1 for the next lookup.
        assertTrue(has(a, t("quick_imei_invalid")))
        // Surrounding spaces are trimmed before the lookup.
        field.setText(" $locked ")
        click(root(a), t("quick_imei_btn"))
        waitFor("lookup") { has(a, "${t("quick_imei_icloud")}: ON") }
        val out = texts(root(a)).first { it.startsWith("iPhone14,5") }
        assertEquals("iPhone14,5\n${t("quick_imei_icloud")}: ON\n${t("quick_imei_mdm")}: OFF\n" +
            "${t("quick_imei_blacklist")}: unknown\n${t("quick_imei_simlock")}: unknown", out)
        // The one valid lookup spent the only credit, so the next one reports being out of
        // credits.
        assertEquals(0, ApiClient.checkMe(tok).jsonOrNull()!!.getInt("quota"))
        field.setText(imei())
        click(root(a), t("quick_imei_btn"))
        waitFor("out of credits") { has(a, "Out of online check credits") }
    }

    @Test
    fun checkLockReplyParsing() {
        fun p(code: Int, body: String) = ApiClient.parseCheckLockResult(HttpResult(code, body, null), "IN123456", ctx)
        p(200, """{"ok":false,"error":"no_data"}""").let { assertFalse(it.ok); assertEquals("no_data", it.errorMessage) }
        // Server messages are trimmed before being shown.
        p(200, """{"ok":false,"message":" Busy "}""").let { assertEquals("Busy", it.errorMessage) }
        // Wrapped answer: empty top-level values skipped, booleans as ON/OFF, rows as fallback and summary.
        p(200, """{"icloud":"","quotaLeft":3,"fromCache":true,"data":{"fmi":true,"rows":[{"k":"Model","v":"iPhone 13"},
            {"k":"Carrier Lock Status","v":"Locked"},{"k":"","v":"x"},{"k":"MDM","v":" "}]}}""").let {
            assertTrue(it.ok)
            // The blank top-level icloud is skipped, so the nested fmi true gives ON; the rows
            // supply the model and SIM lock, and MDM stays empty because its row is blank.
            assertEquals(listOf("IN123456", "iPhone 13", "ON", "", "", "Locked"),
                listOf(it.imei, it.modelDisplay, it.icloudStatus, it.mdmStatus, it.blacklistStatus, it.simLockStatus))
            // Rows with an empty key or a blank value are left out of the summary.
            assertEquals("Model: iPhone 13\nCarrier Lock Status: Locked", it.rawSummary)
            assertEquals(3, it.remainingQuota)
            assertTrue(it.cached)
        }
        // "null" text is no value; the summary is built from what was found; null quota falls through.
        p(200, """{"icloud":"NULL","activationLock":false,"gsma":"clean","remainingQuota":null,"quota":2,"imei":"X9"}""").let {
            // NULL is treated as no value, activationLock false becomes OFF and gsma fills the
            // blacklist line.
            assertEquals("iCloud: OFF\nBlacklist: clean", it.rawSummary)
            assertEquals(2, it.remainingQuota)
            assertEquals("X9", it.imei)
        }
        p(200, "not json").let {
            // Unparseable bodies keep the requested IMEI and report the HTTP code.
            assertFalse(it.ok); assertEquals("IN123456", it.imei); assertEquals("Unexpected server response (HTTP 200)", it.errorMessage)
        }
    }

    @Test
    fun historyNewestFirstAndCompareChangedBadFirst() {
        fun d(at: String) = CheckResultDisplay.fromHistoryItem(JSONObject().put("resultId", at).put("at", at), false)
        val rows = listOf(d("2026-01-02T10:00:00Z"), d("2026-03-01T09:00:00Z"), d("2026-01-02T09:59:59Z"))
        // Reversed, the saved-at comparator gives newest first, including the one-second gap on
        // the same day.
        assertEquals(listOf("2026-03-01T09:00:00Z", "2026-01-02T10:00:00Z", "2026-01-02T09:59:59Z"),
            rows.sortedWith(HistoryRowSavedAtComparator().reversed()).map { it.resultId })
        fun i(name: String, changed: Boolean, sev: String) = CompareDiffItem(name, name, "a", "b", changed, sev)
        val items = listOf(i("same-bad", false, "bad"), i("warn", true, "warn"), i("ok", false, "ok"), i("bad", true, "bad"))
        // Changed items come first, ordered bad before warn; unchanged items follow in the same
        // severity order.
        assertEquals(listOf("bad", "warn", "same-bad", "ok"),
            items.sortedWith(CompareDiffSeverityComparator()).map { it.labelEn })
    }
}
