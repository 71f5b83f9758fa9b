/*
 * Feeds JSON payloads to CheckResultDisplay.computeLocalTentative and compares the level, each
 * status line with its tone letter (g, w, n or e), the conclusion sentence and the summary. A
 * warning on the battery row alone still gives PASS. Lock, supervision, a worn battery or three
 * restarts give WARN, and crash records with unverified parts give FAIL.
 */
package com.lorrorio.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CheckResultDisplay.computeLocalTentative: conclusion level and status lines from a payload. */
@RunWith(RobolectricTestRunner::class)
class CheckRulesTest {
    /**
     * The result id is fixed to r, and vi switches to Vietnamese texts.
     */
    private fun d(json: String, vi: Boolean = false) = CheckResultDisplay.computeLocalTentative(JSONObject(json), "r", vi)

    /** Level, then each status line with its tone. */
    private fun lines(x: CheckResultDisplay) = listOf(x.conclusionLevel.name, "${x.icloudText} [${x.icloudTone}]",
        "${x.batteryText} [${x.batteryTone}]", "${x.componentsText} [${x.componentsTone}]", "${x.systemErrorText} [${x.systemErrorTone}]")

    @Test
    fun cleanPhonePassesAndBatteryGapAloneOnlyTintsItsRow() {
        // Two restarts still read as clean, and one cycle takes the singular.
        val clean = d("""{"resetCount":2,"thongSo":{"khoaKichHoat":false},"pin":{"healthPct":91,"cycleCount":1},"linhKien":{"pin":"B1"}}""")
        assertEquals(listOf("PASS", "Signed out (Find My OFF) [g]", "Real 91% · 1 cycle [g]", "Component serials read [g]",
            "Clean (crashes: 0 · restarts: 2) [g]"), lines(clean))
        assertEquals("Hardware, component serials, and system logs are clean. Measured battery capacity is 91% (1 cycle) " +
            "(compare with Maximum Capacity in Settings > Battery).", clean.conclusionText)
        assertEquals("Battery 91% · System errors 0", clean.summary)
        // A gap of 8 under an iOS figure below 90 warns on the row but not in the conclusion.
        val gap = d("""{"thongSo":{"khoaKichHoat":false},"pin":{"healthPct":81,"maxCapacityPctIos":89}}""")
        // A measured 81 against 89 in settings is a gap of 8, shown in w tone while the level
        // stays PASS.
        assertEquals(listOf("PASS", "Signed out (Find My OFF) [g]", "Real 81% · iOS Settings 89% (8% delta) [w]",
            "Component details unavailable [n]", "Clean (crashes: 0 · restarts: 0) [g]"), lines(gap))
        assertEquals("Hardware, component serials, and system logs are clean. Measured battery capacity is 81% (8% delta vs " +
            "iOS Settings 89%) — below 85%, iOS Settings displays an approximate estimate until Service status appears.", gap.conclusionText)
        assertEquals("Đã thoát sạch (Find My tắt)", d("""{"thongSo":{"khoaKichHoat":false}}""", vi = true).icloudText)
    }

    @Test
    fun lockSupervisionInflatedBatteryAndRestartsWarn() {
        // With no healthPct, capacity comes from 2520/3000 mAh = 84%, and 92 − 84 gives the 8%
        // delta.
        val w = d("""{"resetCount":3,"thongSo":{"khoaKichHoat":true},"quanLy":{"supervised":true,"toChucGiamSat":"Acme"},
            "pin":{"designCapacity":3000,"nominalCapacity":2520,"maxCapacityPctIos":92},"authCp":[{"qua":true},{"name":"Battery"},"x"]}""")
        // Among the authCp entries the string x is skipped and an object without qua counts as
        // verified, giving 2/2; three restarts warn.
        assertEquals(listOf("WARN", "Find My ON (Activation Lock) · MDM/Supervised (Acme) [w]",
            "Real 84% · iOS Settings 92% (8% delta) · 2520/3000 mAh [w]", "Matched (2/2 verified) [g]",
            "No crash logs (3 unexpected restarts) [w]"), lines(w))
        assertEquals("Core hardware and components look healthy. iCloud: Find My (Activation Lock) is ON. MDM: Remote management " +
            "profile present (MDM / Supervised - Acme). Battery Note: Measured capacity is 84% (2520/3000 mAh) (8% delta vs iOS " +
            "Settings 92%) — below 85% iOS shows an estimate until Service is triggered, and a 8% gap may indicate inflated " +
            "battery readings. Detected 3 abnormal restarts.", w.conclusionText)
        // Unknown lock stays neutral under supervision; a worn battery without an iOS figure warns.
        val worn = d("""{"quanLy":{"supervised":true},"pin":{"healthPct":75}}""")
        // A missing lock field gives Unknown in n tone even when supervised; 75% with no settings
        // figure warns because it is under the 80% threshold that the conclusion names.
        assertEquals(listOf("WARN", "Unknown · MDM/Supervised [n]", "Real 75% [w]", "Component details unavailable [n]",
            "Clean (crashes: 0 · restarts: 0) [g]"), lines(worn))
        assertEquals("Core hardware and components look healthy. MDM: Remote management profile present (MDM / Supervised). " +
            "Battery Note: Measured capacity is 75% — below the 80% threshold (iOS Battery Service level).", worn.conclusionText)
    }

    @Test
    fun crashesAndUnverifiedPartsFail() {
        val f = d("""{"panicCount":2,"resetCount":5,"thongSo":{"appleIdChe":"a***@x.com"},
            "authCp":[{"qua":false},{"tinCay":false},{"qua":null,"tinCay":true}]}""")
        // An object fails verification when qua or tinCay is false, while qua null with tinCay
        // true passes, so 2 of 3 fail. With no pin object, the battery row is a dash in n tone.
        assertEquals(listOf("FAIL", "Signed in to iCloud (a***@x.com) [w]", "— [n]", "Mismatch (2 unverified parts) [e]",
            "2 system crash records [e]"), lines(f))
        // Crash logs lead the conclusion, ahead of parts, account and restarts.
        assertEquals("Detected 2 system crash logs. 2 components failed verification. iCloud: Account (a***@x.com) present. " +
            "Detected 5 abnormal restarts.", f.conclusionText)
        // With no battery reading, the summary names only the crash count.
        assertEquals("System errors ×2", f.summary)
    }
}
