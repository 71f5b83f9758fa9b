/*
 * Runs the app's report jobs against a real Android runtime under Robolectric: a sample check
 * payload goes through the result queue and local cache, and the display read back feeds the
 * report screen, the compare helper and the QR renderer. The private helpers payload,
 * displayThroughQueue, texts and click are shared by all four tests. For the QR test, QrReader
 * decodes the rendered module matrix independently of the app's encoder, so that test passes only
 * if the bitmap really holds the report link.
 */
package com.lorrorio.app

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.lorrorio.app.Jobs.kv
import com.lorrorio.app.Jobs.views
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's jobs end to end: report screen, compare, QR of a report. */
@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test so every English label and sentence asserted below matches; the locale
     * is set on the same application context the tests use.
     */
    @Before fun english() = AppLocale.setCode(ctx, "en")

    /** Payload shaped like the one NativeIdeviceRunner assembles. */
    private fun payload(rid: String, cycles: Int = 412, display: String = "DSP123") = JSONObject("""{
        "resultId":"$rid","mode":"full","panicCount":1,"resetCount":0,"internalNote":"Scratch on back glass",
        "shareUrl":"/r/$rid",
        "thongSo":{"productType":"iPhone14,5","modelNumber":"MLPF3","region":"VN/A","dungLuongGb":128,
          "deviceColor":"Midnight","iosVersion":"17.5","imei":"356789012345678","serial":"F2LXK0ABCD",
          "appleIdChe":"a***@x.com","khoaKichHoat":true,"mlbSerial":"C07123"},
        "pin":{"designCapacity":3000,"nominalCapacity":2550,"maxCapacityPctIos":92,"cycleCount":$cycles},
        "linhKien":{"manHinh":"$display","pin":"BAT456","cameraSau":"CAM789"},
        "quanLy":{},
        "authCp":[{"name":"Display","qua":true,"tinCay":true},{"name":"Battery","qua":false}]}""")

    /** As the check service does: queue the payload, cache its tentative display, read it back. */
    private fun displayThroughQueue(rid: String, p: JSONObject = payload(rid)): CheckResultDisplay {
        // The queue is a per-context singleton, so results queued by earlier tests may still be
        // there; lookups below always filter by resultId.
        val q = ResultQueueManager.getInstance(ctx)
        q.enqueue(rid, p)
        // The tentative display is computed from the raw payload and then written to the local
        // cache, which is the path the check service takes.
        q.saveToLocalCache(CheckResultDisplay.computeLocalTentative(ctx, p, rid))
        assertTrue(q.listPendingDisplays().any { it.resultId == rid })
        // Returns the copy read back from the cache, not the object just computed, so the tests
        // also cover what survives caching.
        return q.loadLocalCache().first { it.resultId == rid }
    }

    /**
     * Collects the text of every TextView that views() yields under v; tests index into this list
     * and test membership in it.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    private fun click(root: View, prefix: String) {
        // first() throws if no TextView text starts with the prefix, so a missing label fails here
        // before the null check.
        var v: View? = views(root).filterIsInstance<TextView>().first { it.text.startsWith(prefix) }
        // Walks up from the label to the nearest ancestor with a click listener, because section
        // headers are often a text inside a clickable row.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        assertNotNull("nothing clickable for $prefix", v)
        v!!.performClick()
    }

    @Test
    fun reportScreenShowsEverySectionOfAQueuedCheck() {
        // In the payload, 1 panic, 412 cycles, 2550 of 3000 mAh and one failing authCp entry
        // (Battery) drive the verdict, battery and component lines asserted below.
        val d = displayThroughQueue("rid-report")
        val view = ForensicReportUi.buildReportView(ctx, d)
        val t = texts(view)
        val kv = kv(view)
        // The first three texts are the verdict title, device line and summary; the summary is
        // checked only as a prefix because more text may follow.
        assertEquals("Hardware Alert", t[0])
        assertEquals("iPhone 13 (MLPF3VN/A)", t[1])
        assertTrue(t[2], t[2].startsWith("Detected 1 system crash log. 1 component failed verification. iCloud: Signed in (a***@x.com, Find My ON)"))
        assertEquals("iPhone 13 (MLPF3VN/A)", kv["Device Model"])
        assertEquals("128 GB", kv["Storage"])
        assertEquals("Midnight", kv["Color"])
        assertEquals("17.5", kv["OS Version"])
        assertEquals("356789012345678", kv["IMEI"])
        assertEquals("F2LXK0ABCD", kv["Serial"])
        assertEquals("Signed in to iCloud (a***@x.com · Find My ON)", kv["Account & Management"])
        // Real capacity is 2550 / 3000 = 85%, and the delta is iOS's 92% minus 85% = 7%.
        assertEquals("Real 85% · iOS Settings 92% (7% delta) · 412 cycles · 2550/3000 mAh", kv["Battery & Cycles"])
        assertEquals("Mismatch (1 unverified part)", kv["Components"])
        assertEquals("1 system crash record", kv["System Stability"])
        assertTrue(t.contains("▾ Internal Note"))
        assertTrue(t.contains("Scratch on back glass"))
        assertTrue(t.contains("https://reports.example/r/rid-report"))
    }

    @Test
    fun togglesRedrawSectionsDrawerAndManualChecks() {
        val d = displayThroughQueue("rid-toggle")
        var done: Pair<CheckResultDisplay?, Boolean?>? = null
        // The callback captures what the screen reports when it closes: the display and whether
        // anything changed.
        val view = ForensicReportUi.buildReportView(ctx, d) { x, changed -> done = x to changed }
        // The long details list starts closed; its header opens and closes it again.
        assertTrue(texts(view).contains("▸ Hardware & Component Details"))
        assertFalse(kv(view).containsKey("Display Serial"))
        click(view, "▸ Hardware & Component Details")
        // Serials only appear after the header click, which shows the details list is rebuilt on
        // toggle rather than hidden.
        assertEquals("DSP123", kv(view)["Display Serial"])
        assertEquals("BAT456", kv(view)["Battery Serial"])
        assertEquals("Mismatch (1 unverified part)", kv(view)["Component Verification"])
        click(view, "▾ Hardware & Component Details")
        assertFalse(kv(view).containsKey("Display Serial"))
        // An open section closes.
        click(view, "▾ Status")
        assertFalse(kv(view).containsKey("Battery & Cycles"))
        // Verdict drawer shows the id once opened.
        assertFalse(kv(view).containsKey("ID"))
        click(view, "▾ Details")
        assertEquals("rid-toggle", kv(view)["ID"])
        // Manual checks: a tick is counted in the title and reported as changed.
        assertTrue(texts(view).contains("Manual checks · 0/8"))
        // Setting isChecked fires the box's change listener; that listener bumps the counter in
        // the title.
        views(view).filterIsInstance<CheckBox>().first { it.text == "camera" }.isChecked = true
        assertTrue(texts(view).contains("Manual checks · 1/8"))
        // The box is looked up again because the toggle can redraw the list; the tick must survive
        // that redraw.
        assertTrue(views(view).filterIsInstance<CheckBox>().first { it.text == "camera" }.isChecked)
        views(view).filterIsInstance<Button>().first { it.text == "Back" }.performClick()
        // Back hands over the same display object with changed = true, since one manual check was
        // ticked.
        assertEquals(d to true, done)
    }

    @Test
    fun compareFindsAndRanksDifferencesBetweenTwoChecks() {
        val older = CheckResultDisplay.computeLocalTentative(ctx, payload("c1"), "c1")
        // The two payloads differ only in cycle count (412 to 120) and display serial (DSP123 to
        // DSP999), so exactly two items should change.
        val newer = CheckResultDisplay.computeLocalTentative(ctx, payload("c2", cycles = 120, display = "DSP999"), "c2")
        val s = ReportCompareHelper.compareResults(older, newer)
        val changed = s.items.filter { it.changed }.associateBy { it.labelEn }
        assertEquals(setOf("Battery", "Display Serial"), changed.keys)
        assertEquals("bad", changed.getValue("Battery").severity) // cycle count went down
        assertEquals("DSP123" to "DSP999", changed.getValue("Display Serial").let { it.oldVal to it.newVal })
        assertEquals("bad", changed.getValue("Display Serial").severity) // a part was replaced
        assertEquals(2, s.changedCount)
        // Both changes are rated bad, so the critical count equals the changed count.
        assertEquals(2, s.criticalChangedCount)
        assertEquals("356789012345678", s.imei)
        // As the compare screen lists them: critical changes first, unchanged last.
        val shown = s.items.sortedWith(CompareDiffSeverityComparator())
        assertEquals(setOf("Battery", "Display Serial"), shown.take(2).map { it.labelEn }.toSet())
        assertTrue(shown.drop(2).none { it.changed })
    }

    @Test
    fun qrBitmapOfAReportEncodesItsLink() {
        val url = displayThroughQueue("rid-qr").serverReportUrl
        assertEquals("https://reports.example/r/rid-qr", url)
        val bmp = QrCodeBitmap.renderBitmap(url)
        // The bitmap size is fixed at 560 pixels whatever the URL length.
        assertEquals(560, bmp.width)
        // Locate the top-left finder: its first row is 7 dark modules.
        val size = bmp.width
        val dark = { x: Int, y: Int -> bmp.getPixel(x, y) == Color.BLACK }
        // y0 is the first row holding any dark pixel, which is the top edge of the top-left
        // finder.
        val y0 = (0 until size).first { y -> (0 until size).any { dark(it, y) } }
        val x0 = (0 until size).first { dark(it, y0) }
        // The finder's top row is 7 modules wide, so a dark run of 140 pixels would give a scale
        // of 20 pixels per module.
        val scale = (x0 until size).takeWhile { dark(it, y0) }.count() / 7
        // The last dark pixel on that row is the right edge of the top-right finder, so the span
        // divided by scale is the module count.
        val xLast = (0 until size).last { dark(it, y0) }
        val n = (xLast - x0 + 1) / scale
        assertEquals(x0, y0) // centred square
        // Each module is sampled at its centre pixel, avoiding anti-aliased or rounded edges.
        val m = Array(n) { r -> BooleanArray(n) { c -> dark(x0 + c * scale + scale / 2, y0 + r * scale + scale / 2) } }
        assertEquals(url, QrReader.read(m))
    }
}

/**
 * Reads the text back from a QR module matrix the way a scanner does (versions 1–5, level L, one
 * block): format word with its BCH check, unmasking, zigzag order, Reed-Solomon syndromes, then the
 * byte-mode segment.
 */
private object QrReader {
    /**
     * EXP is twice the field size so mul can add two logarithms (at most 254 + 254) without taking
     * a modulus.
     */
    private val EXP = IntArray(512)
    private val LOG = IntArray(256)
    init {
        var x = 1
        // Builds GF(256) powers of 2 by doubling and reducing with the QR field polynomial
        // whenever bit 8 is set; LOG is the inverse table.
        for (i in 0 until 255) { EXP[i] = x; LOG[x] = i; x = x shl 1; if (x and 0x100 != 0) x = x xor 0x11D }
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }
    private fun mul(a: Int, b: Int) = if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]
    /**
     * Total and data codeword counts for versions 1 to 5 at level L; their difference is the
     * number of error-correction codewords.
     */
    private val TOTAL = intArrayOf(26, 44, 70, 100, 134)
    private val DATA_L = intArrayOf(19, 34, 55, 80, 108)

    /**
     * The eight QR mask conditions, with i as the row and j as the column; a true result means the
     * module was inverted when encoded.
     */
    private fun masked(mask: Int, i: Int, j: Int) = when (mask) {
        0 -> (i + j) % 2 == 0; 1 -> i % 2 == 0; 2 -> j % 3 == 0; 3 -> (i + j) % 3 == 0
        4 -> (i / 2 + j / 3) % 2 == 0; 5 -> (i * j) % 2 + (i * j) % 3 == 0
        6 -> ((i * j) % 2 + (i * j) % 3) % 2 == 0; else -> ((i + j) % 2 + (i * j) % 3) % 2 == 0
    }

    fun read(m: Array<BooleanArray>): String {
        val n = m.size
        val v = (n - 17) / 4
        // Only sizes 21, 25, 29, 33 and 37 pass, which are versions 1 to 5.
        require(n == 17 + 4 * v && v in 1..5) { "size $n" }
        fun bit(b: Boolean) = if (b) 1 else 0
        // Copy 1 around the top-left finder, copy 2 split over the other two.
        var f1 = 0
        var f2 = 0
        // Reads the 15 format bits along row 8 and column 8, skipping the timing module at index
        // 6.
        val around = (0..5).map { 8 to it } + listOf(8 to 7, 8 to 8, 7 to 8) + (5 downTo 0).map { it to 8 }
        around.forEach { (r, c) -> f1 = (f1 shl 1) or bit(m[r][c]) }
        (0..6).forEach { f2 = (f2 shl 1) or bit(m[n - 1 - it][8]) }
        (n - 8 until n).forEach { f2 = (f2 shl 1) or bit(m[8][it]) }
        require(f1 == f2) { "format copies differ" }
        // Removes the standard format mask before checking, so an all-zero word never reaches the
        // check.
        val word = f1 xor 0x5412
        var rem = word ushr 10
        // Long division of the 5 data bits shifted by 10 by the BCH generator; rem stays below
        // 2^10, and its result must equal the word's low 10 bits.
        repeat(10) { rem = (rem shl 1) xor ((rem ushr 9) * 0x537) }
        require(rem and 0x3FF == word and 0x3FF) { "format BCH" }
        // The top two format bits hold the error-correction level, and 01 means L.
        require(word ushr 13 == 0b01) { "not level L" }
        val mask = (word ushr 10) and 7
        val a = n - 7
        // Marks function modules that carry no data: finder, separator and format areas, both
        // timing lines and, from version 2, the single 5x5 alignment pattern centred at (n - 7, n
        // - 7).
        fun fn(r: Int, c: Int) = (r < 9 && (c < 9 || c >= n - 8)) || (r >= n - 8 && c < 9) || r == 6 || c == 6 ||
            (v >= 2 && kotlin.math.abs(r - a) <= 2 && kotlin.math.abs(c - a) <= 2)
        val bits = ArrayList<Int>()
        var right = n - 1
        while (right >= 1) {
            // Column 6 is the vertical timing line, so the column pair shifts left by one to skip
            // it.
            if (right == 6) right = 5
            // Pairs alternate direction; for n = 21 the first pair (right = 20) has 21 & 2 = 0 and
            // runs upward, the next (right = 18) runs down.
            val up = ((right + 1) and 2) == 0
            for (vert in 0 until n) for (j in 0..1) {
                val c = right - j
                val r = if (up) n - 1 - vert else vert
                if (!fn(r, c)) bits.add(bit(m[r][c] xor masked(mask, r, c)))
            }
            right -= 2
        }
        // Packs the data bits MSB first into whole codewords; remainder bits at the end are
        // ignored.
        val bytes = IntArray(TOTAL[v - 1]) { k -> (0 until 8).fold(0) { acc, b -> (acc shl 1) or bits[k * 8 + b] } }
        for (i in 0 until TOTAL[v - 1] - DATA_L[v - 1]) {
            // Evaluates the codeword polynomial at 2^i by Horner's rule; every syndrome being zero
            // means no error was detected, e.g. 7 checks for version 1.
            require(bytes.fold(0) { s, b -> mul(s, EXP[i]) xor b } == 0) { "RS syndrome $i" }
        }
        var p = 0
        fun take(k: Int): Int { var x = 0; repeat(k) { x = (x shl 1) or bits[p++] }; return x }
        // Byte mode has a 4-bit mode indicator followed by an 8-bit character count in these
        // versions.
        require(take(4) == 0b0100) { "not byte mode" }
        val len = take(8)
        return String(ByteArray(len) { take(8).toByte() }, Charsets.UTF_8)
    }
}
