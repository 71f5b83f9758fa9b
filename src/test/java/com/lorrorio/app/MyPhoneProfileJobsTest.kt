/*
 * Follows a checked phone from the History list into a saved and synced my-phone record with
 * photos. It also checks the profile dashboard's figures, sections and pull-to-refresh, and pins
 * MyPhonePhotoStore's file order and ProfileAdminFormatter's time, label and role texts. Server
 * state is set up through ApiClient calls with a signed-in token, and each UI result is checked
 * both on screen and by reading the server's copy back.
 */
package com.lorrorio.app

import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView
import com.lorrorio.app.Jobs.click
import com.lorrorio.app.Jobs.ctx
import com.lorrorio.app.Jobs.has
import com.lorrorio.app.Jobs.input
import com.lorrorio.app.Jobs.root
import com.lorrorio.app.Jobs.imei
import com.lorrorio.app.Jobs.kv
import com.lorrorio.app.Jobs.views
import com.lorrorio.app.Jobs.waitFor
import java.io.File
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 7 (my-phone records) and 8 (profile); rules: photo listing, profile formatting. */
@RunWith(RobolectricTestRunner::class)
class MyPhoneProfileJobsTest {
    @Before fun setUp() = Jobs.reset()

    /**
     * Returns the objects in the response's items array; a body that is not JSON fails on the !!.
     */
    private fun items(res: HttpResult): List<JSONObject> =
        res.jsonOrNull()!!.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * The modified time is set after writing, since writing would leave the current time and undo
     * the order the tests rely on.
     */
    private fun photo(dir: File, name: String, body: String, at: Long) =
        File(dir.apply { mkdirs() }, name).apply { writeText(body); setLastModified(at) }

    @Test
    fun myPhoneRecordIsSavedSentWithPhotosAndSyncedBack() {
        val tok = Jobs.signIn(Jobs.newUser())
        val imei = imei()
        val rid = "mp-$imei"
        // Uploading the payload through the cable-log call puts the result into History for the UI
        // to find.
        assertEquals(200, ApiClient.uploadCableLog(tok, Jobs.payload(rid, imei), ctx).code)
        val a = Jobs.launch()
        click(root(a), "History")
        waitFor("history row") { has(a, "iPhone 13 · $imei") }
        click(root(a), "iPhone 13 · $imei")
        click(root(a), "Save to my phones")
        // Ticks the camera and screen boxes, which later show as true in manualChecks on both
        // server copies.
        views(root(a)).filterIsInstance<CheckBox>().filter { it.text == "camera" || it.text == "screen" }.forEach { it.isChecked = true }
        input(root(a), "Cosmetic grade (A/B/C/D)").setText("B")
        input(root(a), "Internal Note").setText("Dent on frame")
        click(root(a), "Save & send")
        waitFor("first save") { has(a, "Synced") }
        val rec = MyPhoneCheckStore.getInstance(ctx).listAll().first { it.linkedResultId == rid }
        assertTrue(rec.synced)

        // Photos go in the record's folder; the form counts them and the next save sends them, oldest first.
        val dir = File(ctx.filesDir, "myphone_photos/${rec.recordId}")
        // b.jpg is older than a.jpg, so it is sent first: photoPaths[0] serves forty B characters.
        photo(dir, "a.jpg", "A".repeat(40), 2_000_000)
        photo(dir, "b.jpg", "B".repeat(40), 1_000_000)
        click(root(a), "Back")
        click(root(a), "Save to my phones")
        // The reopened form counts the two files and keeps grade B from the first save.
        assertTrue(has(a, "Cosmetic Photos: 2"))
        assertEquals("B", input(root(a), "Cosmetic grade (A/B/C/D)").text.toString())
        click(root(a), "Save & send")
        waitFor("second save") { has(a, "Synced") }

        val item = items(ApiClient.fetchMyPhoneChecks(tok, ctx)).single { it.optString("resultId") == rid }
        assertEquals(rec.recordId, item.getString("recordId"))
        assertEquals("B", item.getString("cosmeticGrade"))
        assertEquals("Dent on frame", item.getString("internalNote"))
        assertTrue(item.getJSONObject("manualChecks").getBoolean("camera"))
        assertEquals(2, item.getJSONArray("photoPaths").length())
        // The stored path is relative, so it is joined onto the server base and fetched with the
        // token.
        assertEquals("B".repeat(40), ApiClient.getJson("${StubServer.start()}${item.getJSONArray("photoPaths").getString(0)}", tok).body)
        val result = items(ApiClient.fetchHistory(tok, ctx)).single { it.getString("resultId") == rid }
        assertEquals("Dent on frame", result.getString("internalNote"))
        assertTrue(result.getJSONObject("manualChecks").getBoolean("screen"))

        // A newer copy saved elsewhere replaces the synced local record and stays synced.
        val later = rec.copy(savedAt = "2099-01-01T00:00:00Z", cosmeticGrade = "C")
        // Saved straight to the server under the same record id, so only the server copy holds
        // grade C.
        assertEquals(200, ApiClient.saveMyPhoneCheck(tok, later, JSONObject(rec.manualChecksJson), JSONObject(), ctx).code)
        click(root(a), "My phones")
        click(root(a), "Sync")
        // The row shows grade C and 2/8, where the 2 matches the two boxes ticked earlier.
        waitFor("newer copy") { has(a, "iPhone 13 · $imei · C · 2/8 · Synced") }

        // A phone with no local copy gets the record back from the server.
        MyPhoneCheckStore.getInstance(ctx).clearAll()
        click(root(a), "My phones")
        assertFalse(has(a, imei))
        click(root(a), "Sync")
        waitFor("synced row") { has(a, "iPhone 13 · $imei · C · 2/8 · Synced") }
    }

    @Test
    fun profileShowsSummaryRecentChecksActivityAndLedger() {
        val nick = Jobs.newUser()
        // The reason is sent with spaces around it and shows trimmed, as promo, at the end of its
        // ledger row.
        assertEquals(200, ApiClient.adjustAdminAccountQuota(Jobs.admin, nick, "add", 5, " promo ").code)
        val tok = Jobs.signIn(nick)
        val imei = imei()
        val q = ResultQueueManager.getInstance(ctx)
        q.enqueue("pf-$imei", Jobs.payload("pf-$imei", imei))
        // flushQueue returns the number sent, 1 here; the resent report is what the upload_retry
        // poll below waits for.
        assertEquals(1, q.flushQueue(true))
        // The online check costs one credit, so 5 granted and 1 used leave 4.
        assertTrue(ApiClient.quickCheckImeiOnline(tok, imei, context = ctx).ok)
        waitFor("retry activity") { ApiClient.fetchMySummary(tok).body.contains("upload_retry") }
        val a = Jobs.launch()
        click(root(a), "Dashboard")
        waitFor("summary") { has(a, "Credit ledger") }
        // Reads key/value rows by label: nick with role, credits left, granted / used and the
        // check count.
        assertEquals(listOf("$nick · Technician", "4", "5 / 1", "1"), listOf("Nick", "Credits left", "Granted / used", "Checks").map { kv(root(a))[it] })
        val t = Jobs.texts(root(a))
        // Section headers split the flat text list: recent checks end at Activity, and the ledger
        // runs to the end.
        val (activity, ledger) = t.indexOf("Activity") to t.indexOf("Credit ledger")
        assertTrue(t.subList(t.indexOf("Recent checks"), activity).containsAll(listOf("iPhone 13", "IMEI: $imei", "Passed")))
        val acts = t.subList(activity + 1, ledger)
        assertTrue(acts.toString(), acts.containsAll(listOf("Report Resent", "Signed In", "Credits Added")))
        assertTrue(acts.toString(), acts.any { it.startsWith("iPhone 13 · IMEI: $imei") })
        val led = t.subList(ledger + 1, t.size)
        // Each ledger entry fills four texts, newest first: the −1 online check at balance 4, then
        // the +5 addition at balance 5.
        assertEquals(listOf("Online Check", "  -1 credit", "Bal: 4"), led.subList(0, 3))
        assertTrue(led[3], led[3].endsWith("By: $nick · IMEI: $imei · 61+54"))
        assertEquals(listOf("Added", "  +5 credits", "Bal: 5"), led.subList(4, 7))
        assertTrue(led[7], led[7].endsWith("By: ${StubServer.ADMIN} · promo"))
        // A pull that starts on plain text, which no child takes, refreshes the page.
        val scroll = views(root(a)).filterIsInstance<ScrollView>().first()
        val (at, s) = IntArray(2) to IntArray(2)
        views(root(a)).filterIsInstance<TextView>().first { it.text == "Recent checks" }.getLocationInWindow(at)
        scroll.getLocationInWindow(s)
        // Touches land 2 px inside the Recent checks label, in the scroll view's coordinates, then
        // drag down by 30 and by 300 px.
        for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 30f, MotionEvent.ACTION_MOVE to 300f))
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] - s[0] + 2f, at[1] - s[1] + 2f + dy, 0))
        // A null parent shows that the old scroll view was taken out when the page was rebuilt.
        assertEquals(null, scroll.parent)
        waitFor("summary again") { has(a, "Credit ledger") }
        // A recent check opens its report (from the saved copy, as a tester may not read admin results).
        click(root(a), "IMEI: $imei")
        waitFor("report") { has(a, "Save to my phones") }
    }

    @Test
    fun photoListingIsOldestFirstThenByNameFilesOnly() {
        val dir = File(ctx.filesDir, "myphone_photos/rec-1")
        // a.jpg and c.jpg share a time, so name order decides between them; z.jpg is oldest and
        // leads.
        photo(dir, "c.jpg", "c", 2_000_000)
        photo(dir, "a.jpg", "a", 2_000_000)
        photo(dir, "z.jpg", "z", 1_000_000)
        // Neither the sub folder nor the rec-2 file may appear, because only files in the record's
        // own folder count.
        File(dir, "sub").mkdirs()
        photo(File(ctx.filesDir, "myphone_photos/rec-2"), "b.jpg", "b", 500_000)
        assertEquals(listOf("z.jpg", "a.jpg", "c.jpg"), MyPhonePhotoStore.listPhotoFiles(ctx, "rec-1").map { it.name })
        assertEquals(emptyList<File>(), MyPhonePhotoStore.listPhotoFiles(ctx, "none"))
    }

    @Test
    fun profileFormatterTimesLabelsAndRoles() {
        val tz = TimeZone.getDefault()
        // UTC fixes the formatted wall-clock times, and the previous zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val f = ProfileAdminFormatter
            // Seconds and fractions are dropped; vi switches to day/month/year order.
            assertEquals("2024-03-05 10:05", f.formatTime("2024-03-05T10:05:30.123Z", false))
            assertEquals("05/03/2024 10:05", f.formatTime("2024-03-05T10:05:30Z", true))
            assertEquals("N/A", f.formatTime(" ", false))
            // Unparsable text is cut to its first 16 characters, the length of yyyy-MM-dd HH:mm.
            assertEquals("yesterday-at-noo", f.formatTime("yesterday-at-noon", false))
            val soon = MyPhoneCheckStore.nowIsoUtc().let { java.time.Instant.parse(it).plusSeconds(150).toString() }
            // A time 150 seconds ahead shows as 3 minutes; a past time or unparsable text gives an
            // empty string.
            assertEquals("3m left", f.formatMinutesLeft(soon, false))
            assertEquals("còn 3p", f.formatMinutesLeft(soon, true))
            assertEquals("", f.formatMinutesLeft("2000-01-01T00:00:00Z", false))
            assertEquals("", f.formatMinutesLeft("soon", false))
        } finally { TimeZone.setDefault(tz) }
        assertEquals("Other Activity" to "n", ProfileAdminFormatter.translateActivityType("Login", false))
        // With no language argument the label is Vietnamese, and the underscore form check_lock is
        // not recognised.
        assertEquals("Tra khoá máy" to "i", ProfileAdminFormatter.translateLedgerReason("check-lock"))
        assertEquals("Other" to "n", ProfileAdminFormatter.translateLedgerReason("check_lock", false))
        assertEquals("Administrator", ProfileAdminFormatter.roleDisplay("admin", false))
        // Summary parsing: "null" strings read as empty, check_start is not listed, ledger defaults to 0.
        val me = MeSummaryData.fromJson(JSONObject("""{"lastSeenAt":"null","recentActivity":[{"type":"check_start"},
            {"type":"check_done","resultId":"r1"},1],"recentLedger":[{"reason":"set","delta":"x"}]}"""))
        assertEquals(listOf("", "tester", "check_done", "0"),
            listOf(me.lastSeenAt, me.role, me.recentActivity.single().type, me.recentLedger.single().delta.toString()))
        // Ledger row: zero takes the plural, the actor shows only when asked.
        val row = ProfileAdminUi.makeLedgerRow(ctx, me.recentLedger.single().copy(by = "boss"), showBy = false)
        // The default delta of 0 prints as 0 credits, and showBy false hides boss.
        assertTrue(Jobs.texts(row).containsAll(listOf("Balance Set", "  0 credits", "Bal: 0")))
        assertFalse(Jobs.texts(row).any { it.contains("boss") })
        // Only a check_done row with a result links to the report.
        var opened = ""
        ProfileAdminUi.makeActivityRow(ctx, me.recentActivity.single()) { opened = it }.performClick()
        assertEquals("r1", opened)
        // check_fail gets no click listener even though the row has a result id.
        assertFalse(ProfileAdminUi.makeActivityRow(ctx, me.recentActivity.single().copy(type = "check_fail")) { opened = "x" }.hasOnClickListeners())
    }
}
