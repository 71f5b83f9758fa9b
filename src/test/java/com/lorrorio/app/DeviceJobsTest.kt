/*
 * Plugs a described phone into Robolectric's UsbManager and drives the USB work from MainActivity:
 * a quick check run through UsbOtgForegroundService, a restart, the live charge panel and leaving
 * recovery mode. plug links the native libraries from stubs/idevice into a temp folder, makes that
 * folder the app's native library directory and writes device.json there. state reads
 * device.state.json from the same folder to see what the tools did, such as pairing. setUp clears
 * the runner singleton and the service's static USB fields, and tearDown resets usbmuxd.
 */
package com.lorrorio.app

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import com.lorrorio.app.Jobs.click
import com.lorrorio.app.Jobs.has
import com.lorrorio.app.Jobs.root
import com.lorrorio.app.Jobs.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.File
import java.nio.file.Files

/** An opened USB connection hands out a descriptor number, as the phone's kernel would. */
@Implements(UsbDeviceConnection::class)
class ShadowOtgConnection : ShadowUsbDeviceConnection() {
    /**
     * A fixed 42 lets the quick-check test assert the exact descriptor handed to the service.
     */
    @Implementation fun getFileDescriptor(): Int = 42
}

/** Jobs 2, 3 and 10 on the device stand-in in stubs/idevice: USB state, check, power, live battery. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowOtgConnection::class])
class DeviceJobsTest {
    private val ctx get() = Jobs.ctx
    private val usb get() = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
    private lateinit var dir: File
    private fun t(key: String) = AppLocale.t(ctx, key)

    @Before fun setUp() {
        Jobs.reset()
        Jobs.signIn(Jobs.newUser())
        // A fresh runner per test: its singleton would keep an earlier test's application.
        NativeIdeviceRunner::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Cleared so that no descriptor or connection from an earlier test is reused.
        UsbOtgForegroundService.currentUsbFd = -1
        UsbOtgForegroundService.currentUsbConnection = null
        UsbOtgForegroundService.resultUnseen = false
    }

    @After fun tearDown() = NativeIdeviceRunner.getInstance(ctx).resetUsbmuxd()

    /** Plugs in a phone described by stubs/idevice/[sample] (normal mode unless [pid] says otherwise). */
    private fun plug(sample: String, trusted: Boolean = true, pid: Int = AppleUsbTools.PID_IPHONE_NORMAL) {
        // project.basedir points at the project root; without it, the current directory is used.
        val stubs = File(System.getProperty("project.basedir") ?: ".", "stubs/idevice").absoluteFile
        dir = Files.createTempDirectory("otg").toFile()
        // These are symbolic links, not copies. A missing stubs folder makes listFiles return
        // null, and the !! then fails the test.
        stubs.listFiles { f -> f.name.endsWith(".so") }!!.forEach { Files.createSymbolicLink(File(dir, it.name).toPath(), it.toPath()) }
        // The sample's JSON gets a trusted flag, the only change made to it.
        File(dir, "device.json").writeText(JSONObject(File(stubs, sample).readText()).put("trusted", trusted).toString())
        ctx.applicationInfo.nativeLibraryDir = dir.path
        // Vendor and product ids come from AppleUsbTools, and the product id decides the mode
        // shown, NORMAL or RECOVERY.
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", AppleUsbTools.APPLE_VENDOR_ID, pid, 0, 0, 0, "Apple Inc.",
            "iPhone", "1.0", arrayOf<UsbConfiguration>(), "serial", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "serial" })
        // true grants permission for the device up front.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
    }

    /**
     * An absent state file reads as an empty object.
     */
    private fun state() = JSONObject(File(dir, "device.state.json").takeIf { it.exists() }?.readText() ?: "{}")

    @Test
    fun quickCheckFromHomeRunsTheToolsThroughTheServiceAndReportsTheOutcome() {
        plug("replaced-parts.json")
        val a = Jobs.launch()
        assertTrue(has(a, "${t("usb_connected")} · iPhone · NORMAL"))
        click(root(a), t("home_quick_check_btn"))
        // The tap only records the service start; the service is then run by hand with that same
        // intent.
        val started = shadowOf(ctx).nextStartedService
        assertEquals("START_CHECK", started.getStringExtra("action"))
        assertEquals("quick", started.getStringExtra("mode"))
        assertEquals(42, started.getIntExtra("usbFd", -1))
        // Robolectric does not run started services by itself, so create and startCommand are
        // called here.
        Robolectric.buildService(UsbOtgForegroundService::class.java, started).create().startCommand(0, 1)
        // The plist reader's parser feature name is one of the code's hidden strings, so here every
        // reading stays empty and the check ends as an unread device.
        waitFor("check outcome", 60_000) { has(a, "Diagnostics incomplete") }
        assertEquals("ERROR_READ", UsbOtgForegroundService.currentStepCode)
        // The runner paired with the phone and downloaded its crash reports.
        assertTrue(state().getBoolean("paired"))
        assertTrue(File("/data/data/com.lorrorio.app/tmp/crash/panic-full-2026-12-24-093012.0002.ips").exists() ||
            ctx.dataDir.walkTopDown().any { it.name.startsWith("panic-full") })
    }

    @Test
    fun restartFromOtgToolsRebootsTheTrustedPhoneAndTrustErrorsAreReported() {
        plug("healthy.json")
        val a = Jobs.launch()
        click(root(a), t("otg_reboot_btn"))
        Jobs.positive(Jobs.dialog())
        waitFor("restart sent", 30_000) { ShadowToast.getTextOfLatestToast() == "Restart command sent to iPhone. The device will reboot shortly." }
        // bootUntil is in seconds, so the current time is divided by 1000 before comparing.
        assertTrue(state().getDouble("bootUntil") > System.currentTimeMillis() / 1000.0)
        // While it reboots the phone is not listed, and the runner says so.
        click(root(a), t("otg_reboot_btn"))
        Jobs.positive(Jobs.dialog())
        waitFor("no device", 30_000) { ShadowToast.getTextOfLatestToast().startsWith("No iPhone detected in normal mode over OTG.") }

        plug("healthy.json", trusted = false)
        // Cleared again, as in setUp, before the live panel opens on the replugged, untrusted
        // phone.
        UsbOtgForegroundService.currentUsbFd = -1
        click(root(a), t("otg_charge_live_title"))
        val trust = "iPhone is locked or not trusted yet. Unlock your iPhone, tap Trust, and try again."
        waitFor("trust error on the live panel", 30_000) { has(a, trust) }
        click(root(a), t("otg_charge_stop"))
    }

    @Test
    fun recoveryModePhoneIsShownWithGuideAndExitRecoverySendsTheCommands() {
        plug("healthy.json", pid = AppleUsbTools.PID_RECOVERY)
        val a = Jobs.launch()
        assertTrue(has(a, "${t("usb_connected")} · iPhone · RECOVERY"))
        assertTrue(has(a, AppleUsbTools.recoveryGuideText(false)))
        click(root(a), t("otg_recovery_exit"))
        // Read right after the tap with no wait, so the commands have finished by the time click
        // has idled the main looper.
        assertEquals("Exit Recovery commands sent successfully (auto-boot=true, saveenv, reset). iPhone is rebooting into iOS.",
            ShadowToast.getTextOfLatestToast())
    }
}
