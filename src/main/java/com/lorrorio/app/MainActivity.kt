/*
 * The app's start: one activity whose screens are built in code. It signs in and checks the
 * session, watches the Apple USB device, starts checks through UsbOtgForegroundService and opens
 * their report, and reaches the queue, history and compare, the online IMEI lookup, my-phone
 * records, the profile and admin pages, the OTG tools with the live battery panel, and the
 * language, QR and share actions. Network and device work runs on netExecutor; views change on
 * the main thread only.
 */
package com.lorrorio.app

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps one root LinearLayout and rebuilds it for every screen. Most screens go through screen(),
 * which stops live polling, drops the progress label and adds the nav bar, while showProfile and
 * showAdmin build their own frame. Server and device calls go through bg(), which runs them one at
 * a time on the single-thread netExecutor and hands the result back to the main thread only while
 * the activity is not finishing. State shared with UsbOtgForegroundService lives in its static
 * fields (descriptor, connection, device path, last result) and in the callbacks installed in
 * onCreate, which send progress to progressTv and a finished check to showReport.
 */
class MainActivity : Activity() {

    /**
     * Being single-threaded, it runs tasks strictly in submission order, so a slow request delays
     * every later one, including logout.
     */
    val netExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The lazy delegates defer these lookups until first use, when the activity can serve as a
     * context.
     */
    private val session by lazy { AuthSession.getInstance(this) }
    private val queue by lazy { ResultQueueManager.getInstance(this) }
    private val usbManager by lazy { getSystemService(Context.USB_SERVICE) as UsbManager }
    private lateinit var root: LinearLayout
    /**
     * screen() replaces body on every call, while root is set once in onCreate.
     */
    private lateinit var body: LinearLayout
    /**
     * This is null whenever the current screen has no progress label. The service callbacks use ?.
     * on it, so updates arriving on other screens are dropped.
     */
    private var progressTv: TextView? = null
    /**
     * The flag is passed to LiveBatteryPollRunnable. The Stop button, every screen change and
     * onDestroy set it false.
     */
    private val liveActive = Ref.BooleanRef()
    /**
     * This holds the report marked by the first Compare tap until a second, different report is
     * tapped.
     */
    private var compareFirst: CheckResultDisplay? = null

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A detach clears the shared descriptor to -1, so the next ensureUsbFd opens the
            // device again.
            if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) UsbOtgForegroundService.currentUsbFd = -1
            // Permission replies, attaches and detaches all redraw the home screen, whatever
            // screen is showing.
            showHome()
        }
    }

    /** Picks the Vietnamese or the English text for the effective app language. */
    fun bi(vi: String, en: String): String = if (AppLocale.resolveEffectiveCode(this) == "vi") vi else en

    private fun t(key: String) = AppLocale.t(this, key)
    private fun isVi() = AppLocale.resolveEffectiveCode(this) == "vi"
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    private fun token() = session.getToken()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(UiTheme.BG) }
        setContentView(root)
        // The callback is wrapped in runOnUiThread so it can be invoked from any thread. It shows
        // the message and then the login screen.
        AuthSession.onSessionInvalidated = { msg -> runOnUiThread { toast(msg); showLogin() } }
        // For example, a step code with pct 40 shows as the step's text followed by " · 40%".
        UsbOtgForegroundService.onProgressUiCallback = { step, pct, _ ->
            runOnUiThread { progressTv?.text = "${UsbOtgForegroundService.stepCodeToNotificationText(step, this)} · $pct%" }
        }
        UsbOtgForegroundService.onCompleteUiCallback = { display, err ->
            runOnUiThread {
                // The result is marked seen because it is shown at once.
                UsbOtgForegroundService.resultUnseen = false
                // On failure, showHome runs first because screen() drops the old progressTv. The
                // error text then goes into the new label, with "ERROR_UNKNOWN" when no code was
                // given.
                if (display != null) showReport(display)
                else { showHome(); progressTv?.text = UsbOtgForegroundService.stepCodeToNotificationText(err ?: "ERROR_UNKNOWN", this) }
            }
        }
        // One receiver handles the app's own permission reply plus USB attach and detach.
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From API 33 the receiver must be registered with an exported flag, and
        // RECEIVER_NOT_EXPORTED is used. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(usbReceiver, filter)
        // A stored session shows home at once and checks the token in the background. A 401 then
        // falls back to login through invalidate.
        if (!session.isLoggedIn()) showLogin() else { showHome(); checkSession() }
    }

    /**
     * Polling is stopped and the receiver removed before the executor shuts down. Tasks already
     * queued still run, but bg skips their UI step because the activity is finishing.
     */
    override fun onDestroy() {
        liveActive.element = false
        unregisterReceiver(usbReceiver)
        netExecutor.shutdown()
        super.onDestroy()
    }

    // ── Screen frame ──────────────────────────────────────────────

    /** Clears the window and shows a nav bar (when signed in) over a pull-to-refresh body. */
    private fun screen(title: String, onRefresh: () -> Unit): LinearLayout {
        // Leaving any screen stops the live battery panel and drops the old progress label.
        liveActive.element = false
        progressTv = null
        root.removeAllViews()
        if (session.isLoggedIn()) {
            val nav = LinearLayout(this)
            navButton(nav, t("nav_home")) { showHome() }
            navButton(nav, t("nav_history")) { showHistory() }
            navButton(nav, bi("Máy của tôi", "My phones")) { showMyPhones() }
            navButton(nav, t("settings_my_profile")) { showProfile() }
            // The admin entry appears only for role "admin".
            if (session.getRole() == "admin") navButton(nav, t("settings_admin")) { showAdmin() }
            navButton(nav, t("settings_language")) { showLanguage() }
            navButton(nav, t("settings_share")) { share(t("settings_share_body")) }
            navButton(nav, t("settings_check_update")) { checkUpdate() }
            navButton(nav, t("settings_sign_out")) { signOut() }
            root.addView(HorizontalScrollView(this).apply { addView(nav) })
        }
        // 84 dp is the pull distance passed for refresh, and onRefresh is each screen's own
        // redraw.
        val scroll = RefreshableScrollView(this, UiTheme.dp(this, 84).toFloat(), onRefresh)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val p = UiTheme.dp(this@MainActivity, 14)
            setPadding(p, p, p, p)
        }
        body.addView(ProfileAdminUi.makeSectionTitle(this, title))
        scroll.addView(body)
        // A height of 0 with weight 1 lets the scroll view fill whatever space the nav bar leaves.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return body
    }

    private fun navButton(nav: LinearLayout, label: String, onClick: () -> Unit) {
        nav.addView(Button(this).apply { text = label; isAllCaps = false; setOnClickListener { onClick() } })
    }

    /**
     * The button is added to parent and also returned, so callers can keep it.
     */
    private fun button(parent: LinearLayout, label: String, onClick: () -> Unit): Button =
        Button(this).apply { text = label; isAllCaps = false; setOnClickListener { onClick() } }.also { parent.addView(it) }

    private fun label(parent: LinearLayout, text: String, color: Int = UiTheme.TEXT_SECONDARY): TextView =
        UiTheme.makeLabel(this, text, 14f, color).also { parent.addView(it) }

    /** Runs [work] on netExecutor and hands its result to [done] on the main thread. */
    private fun <T> bg(work: () -> T, done: (T) -> Unit) {
        netExecutor.execute {
            val r = work()
            // The isFinishing check stops results from landing on an activity that is being
            // finished.
            runOnUiThread { if (!isFinishing) done(r) }
        }
    }

    // ── 1. Sign in / session ──────────────────────────────────────

    private fun showLogin() {
        val b = screen(t("app_name"), onRefresh = {})
        label(b, t("app_tagline"))
        val nick = UiTheme.makeInput(this, t("login_account_hint")).also { b.addView(it) }
        val pass = UiTheme.makeInput(this, t("login_password_hint")).apply {
            // The password field masks its input. Note that the nick must be non-blank, while a
            // password of only spaces is accepted.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }.also { b.addView(it) }
        val status = label(b, "")
        button(b, t("login_sign_in")) {
            if (nick.text.isBlank() || pass.text.isEmpty()) { status.text = t("login_missing"); return@button }
            status.text = t("login_signing_in")
            // Both fields are read at click time on the main thread, before the request is queued.
            bg({ ApiClient.login(this, nick.text.toString(), pass.text.toString()) }) { res ->
                val json = res.jsonOrNull()
                // A missing token or unparseable body becomes "", which fails the check below.
                val tok = json?.optString("token", "").orEmpty()
                // Success needs both HTTP 200 and a non-blank token. json is non-null here because
                // tok can only be non-blank when it was parsed.
                if (res.code == 200 && tok.isNotBlank()) {
                    // The nick comes from the server, falling back to the trimmed input, and the
                    // role defaults to "tester".
                    session.saveSession(tok, json!!.optString("nick", nick.text.toString().trim()), json.optString("role", "tester"))
                    showHome()
                } else status.text = ApiClient.formatHttpError(res, isLogin = true, context = this)
            }
        }
        // The demo report opens without signing in, using the current language code.
        button(b, t("login_demo_btn")) { showReport(CheckResultDisplay.createDemoSampleReport(AppLocale.resolveEffectiveCode(this))) }
    }

    /** Asks the server whether the saved token still holds; a 401 ends the session. */
    private fun checkSession() {
        // The token is read on the main thread before the task is queued.
        val tok = token()
        // Only a 401 ends the session. Other codes and network errors leave the user signed in.
        bg({ ApiClient.checkMe(tok) }) { res ->
            if (res.code == 401) session.invalidate(ApiClient.formatHttpError(res, context = this))
        }
    }

    private fun signOut() {
        val tok = token()
        // The token is captured before session.clear(), and logout is queued without waiting for
        // its result.
        netExecutor.execute { ApiClient.logout(tok) }
        session.clear()
        // The result cache and my-phone records are wiped so the next account starts with no local
        // data.
        queue.clearLocalCache()
        MyPhoneCheckStore.getInstance(this).clearAll()
        showLogin()
    }

    // ── 2–4, 6, 10. Home: USB, checks, queue, IMEI lookup, OTG tools ─

    private fun appleDevice(): UsbDevice? =
        usbManager.deviceList.values.firstOrNull { it.vendorId == AppleUsbTools.APPLE_VENDOR_ID }

    private fun showHome() {
        if (!session.isLoggedIn()) { showLogin(); return }
        val b = screen(t("usb_title"), onRefresh = { showHome() })
        // The first attached device with Apple's vendor id is used, and any others are ignored.
        val device = appleDevice()
        val info = device?.let { AppleUsbTools.detectDevice(it) }
        // If there is no Apple device, or detectDevice cannot read it, the waiting text is shown.
        if (device == null || info == null) {
            label(b, t("usb_waiting") + "\n" + t("usb_waiting_desc"))
        } else {
            label(b, "${t("usb_connected")} · ${info.productName} · ${info.mode}${if (info.chipName.isNotBlank()) " · ${info.chipName}" else ""}", UiTheme.NAVY)
            // Every mode other than NORMAL gets the recovery-exit button and guide.
            if (info.mode != AppleUsbMode.NORMAL) {
                button(b, t("otg_recovery_exit")) {
                    // exitRecoveryMode is called directly on the main thread, and its bilingual
                    // message is shown as a toast.
                    val r = AppleUsbTools.exitRecoveryMode(usbManager, device)
                    toast(bi(r.messageVi, r.messageEn))
                }
                label(b, AppleUsbTools.recoveryGuideText(isVi()))
            }
        }
        button(b, t("usb_rescan")) { showHome() }
        // The current step text is shown only while the service reports it is running.
        progressTv = label(b, if (UsbOtgForegroundService.isRunning)
            UsbOtgForegroundService.stepCodeToNotificationText(UsbOtgForegroundService.currentStepCode, this) else "", UiTheme.NAVY)
        button(b, t("home_quick_check_btn")) { startCheck("quick") }
        button(b, t("mode_full_title")) { startCheck("full") }
        button(b, t("mode_full_online_title")) { startCheck("full_online") }
        // SKIP_REBOOT is sent to the service without checking the USB descriptor first.
        button(b, t("checking_skip_reboot")) {
            startService(Intent(this, UsbOtgForegroundService::class.java).putExtra("action", "SKIP_REBOOT"))
        }
        // The last result's button appears only while it is unseen, and opening it marks it seen.
        UsbOtgForegroundService.lastCheckResult?.takeIf { UsbOtgForegroundService.resultUnseen }?.let { last ->
            button(b, t("result_title")) { UsbOtgForegroundService.resultUnseen = false; showReport(last) }
        }

        val pending = queue.pendingCount()
        label(b, if (pending > 0) "${t("home_pending_queue")}: $pending" else t("settings_synced_all"))
        button(b, t("result_retry")) {
            // n is the value returned by flushQueue(true). Home is redrawn afterwards to update
            // the pending count.
            bg({ queue.flushQueue(true) }) { n -> toast("${t("settings_sync")}: $n"); showHome() }
        }

        b.addView(ProfileAdminUi.makeSectionTitle(this, t("quick_imei_title")))
        val imeiIn = UiTheme.makeInput(this, t("quick_imei_hint")).also { b.addView(it) }
        val imeiOut = label(b, "")
        button(b, t("quick_imei_btn")) {
            val q = imeiIn.text.toString().trim()
            // The query must be exactly 15 digits, or 8 to 14 letters and digits. A 16-digit input
            // matches neither and is rejected before any request.
            if (!Regex("^\\d{15}$|^[A-Za-z0-9]{8,14}$").matches(q)) { imeiOut.text = t("quick_imei_invalid"); return@button }
            imeiOut.text = t("quick_imei_checking")
            // On success, each status line appears only when its field is non-null, and the lines
            // are joined with newlines.
            bg({ ApiClient.quickCheckImeiOnline(token(), q, context = this) }) { r ->
                imeiOut.text = if (!r.ok) r.errorMessage else listOfNotNull(
                    r.modelDisplay,
                    r.icloudStatus?.let { "${t("quick_imei_icloud")}: $it" },
                    r.mdmStatus?.let { "${t("quick_imei_mdm")}: $it" },
                    r.blacklistStatus?.let { "${t("quick_imei_blacklist")}: $it" },
                    r.simLockStatus?.let { "${t("quick_imei_simlock")}: $it" },
                ).joinToString("\n")
            }
        }

        b.addView(ProfileAdminUi.makeSectionTitle(this, t("otg_tools_title")))
        button(b, t("otg_reboot_btn")) { powerAction("restart", t("otg_reboot_confirm")) }
        button(b, t("otg_shutdown_btn")) { powerAction("shutdown", t("otg_shutdown_confirm")) }
        val liveTv = label(b, "")
        // The live panel needs an open descriptor. Its first poll step runs directly on the main
        // thread.
        button(b, t("otg_charge_live_title")) {
            if (!ensureUsbFd()) { toast(t("otg_tools_need_cable")); return@button }
            liveActive.element = true
            LiveBatteryPollRunnable(liveActive, liveTv, this).run()
        }
        button(b, t("otg_charge_stop")) { liveActive.element = false }
    }

    /**
     * Opens the Apple device and hands its descriptor to the service. Without USB permission it
     * asks for it and returns false; the permission broadcast then redraws the home screen.
     */
    private fun ensureUsbFd(): Boolean {
        // An existing descriptor above 0 is reused without reopening the device.
        if (UsbOtgForegroundService.currentUsbFd > 0) return true
        val device = appleDevice() ?: return false
        if (!usbManager.hasPermission(device)) {
            // The broadcast is limited to this package and made mutable, because UsbManager adds
            // the device and grant extras to it. usbReceiver then redraws home when the answer
            // comes.
            val pi = PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE)
            usbManager.requestPermission(device, pi)
            return false
        }
        // If openDevice returns null, no descriptor is stored.
        val conn = usbManager.openDevice(device) ?: return false
        // The connection, descriptor and device path are kept in the service's static fields, so
        // the service and later calls share one open device.
        UsbOtgForegroundService.currentUsbConnection = conn
        UsbOtgForegroundService.currentUsbFd = conn.fileDescriptor
        UsbOtgForegroundService.currentDevPath = device.deviceName
        return conn.fileDescriptor > 0
    }

    private fun startCheck(mode: String) {
        if (!ensureUsbFd()) { toast(t("toast_connect_usb")); return }
        // The descriptor and device path read here are the ones ensureUsbFd has just stored.
        startService(Intent(this, UsbOtgForegroundService::class.java)
            .putExtra("action", "START_CHECK")
            .putExtra("mode", mode)
            .putExtra("usbFd", UsbOtgForegroundService.currentUsbFd)
            .putExtra("deviceName", UsbOtgForegroundService.currentDevPath))
        progressTv?.text = t("checking_stage_1")
    }

    /**
     * The cable is checked before the dialog. The descriptor is read again when the user confirms,
     * and the power action then runs in the background.
     */
    private fun powerAction(action: String, confirm: String) {
        if (!ensureUsbFd()) { toast(t("otg_tools_need_cable")); return }
        ProfileAdminUi.showConfirmDialog(this, t("otg_tools_title"), confirm) {
            val fd = UsbOtgForegroundService.currentUsbFd
            bg({ NativeIdeviceRunner.getInstance(applicationContext).runDevicePowerAction(fd, UsbOtgForegroundService.currentDevPath, action) }) {
                toast(bi(it.messageVi, it.messageEn))
            }
        }
    }

    // ── 3. Report ─────────────────────────────────────────────────

    private fun showReport(display: CheckResultDisplay) {
        val b = screen(t("result_title"), onRefresh = {})
        // "demo-sample-001" marks the demo report. It gets a badge here and never gets the retry
        // button.
        if (display.resultId == "demo-sample-001") label(b, t("result_demo_badge"), UiTheme.WARN_TEXT)
        label(b, if (display.uploaded) t("result_synced") else t("result_pending"))
        val actions = LinearLayout(this)
        b.addView(HorizontalScrollView(this).apply { addView(actions) })
        button(actions, t("result_copy_summary_btn")) {
            // The copied summary includes the cosmetic grade parsed from cosmeticInputJson.
            val text = ReportCompareHelper.buildCompactFiveLineSummary(display, isVi(),
                ReportCompareHelper.parseCosmeticGrade(display.cosmeticInputJson))
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("summary", text))
            toast(t("result_copy_summary_done"))
        }
        button(actions, t("result_qr_btn")) { showQr(display) }
        button(actions, t("settings_share")) {
            // Sharing sends the server URL when there is one, or otherwise the five-line summary
            // without a grade argument.
            share(display.serverReportUrl.ifBlank { ReportCompareHelper.buildCompactFiveLineSummary(display, isVi()) })
        }
        button(actions, bi("So sánh", "Compare")) { compareWith(display) }
        button(actions, bi("Lưu vào máy của tôi", "Save to my phones")) { showMyPhoneForm(display) }
        if (!display.uploaded && display.resultId != "demo-sample-001") button(actions, t("result_retry")) {
            bg({ queue.flushQueue(true) }) { toast("${t("settings_sync")}: $it") }
        }
        // No onDone is passed, so the manual check list here has no confirm button.
        b.addView(ForensicReportUi.buildReportView(this, display))
        button(b, t("result_next_device")) { showHome() }
    }

    private fun showQr(display: CheckResultDisplay) {
        // A QR code is drawn only from a non-blank serverReportUrl.
        if (display.serverReportUrl.isBlank()) { toast(t("result_qr_unavailable")); return }
        val img = ImageView(this).apply { setImageBitmap(QrCodeBitmap.renderBitmap(display.serverReportUrl)) }
        AlertDialog.Builder(this).setTitle(t("result_qr_title")).setMessage(t("result_qr_sub")).setView(img)
            .setPositiveButton(t("btn_back"), null).show()
    }

    private fun share(text: String) {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), t("settings_share")))
    }

    /** The first tap marks a report; the second shows what changed between the two. */
    private fun compareWith(display: CheckResultDisplay) {
        val first = compareFirst
        // Tapping the same report again only marks it again, so a compare always needs two
        // different result ids.
        if (first == null || first.resultId == display.resultId) {
            compareFirst = display
            toast(bi("Đã chọn báo cáo để so sánh", "Report marked for compare"))
            return
        }
        compareFirst = null
        // The two reports are ordered with <= on savedAt, so on equal values the first-marked one
        // counts as older.
        val (older, newer) = if (first.savedAt <= display.savedAt) first to display else display to first
        val summary = ReportCompareHelper.compareResults(older, newer)
        val b = screen(bi("So sánh báo cáo", "Report compare"), onRefresh = {})
        label(b, "${summary.modelDisplay} · IMEI ${summary.imei}\n${summary.olderSavedAt} → ${summary.newerSavedAt}\n" +
            bi("Thay đổi: ${summary.changedCount} (nghiêm trọng ${summary.criticalChangedCount})",
                "Changed: ${summary.changedCount} (critical ${summary.criticalChangedCount})"))
        // Items are sorted with CompareDiffSeverityComparator. Changed items are drawn in the fail
        // colour and unchanged ones in secondary text.
        for (item in summary.items.sortedWith(CompareDiffSeverityComparator())) {
            label(b, "${bi(item.labelVi, item.labelEn)}: ${item.oldVal} → ${item.newVal}", if (item.changed) UiTheme.FAIL_TEXT else UiTheme.TEXT_SECONDARY)
        }
    }

    /** Asks the server for the latest version and offers its download when it is newer than this app. */
    private fun checkUpdate() {
        toast(t("update_checking"))
        bg({ ApiClient.fetchAppVersion(this) }) { v ->
            @Suppress("DEPRECATION") val installed = packageManager.getPackageInfo(packageName, 0).versionCode
            when {
                !v.ok -> toast("${t("update_failed")}: ${v.error}")
                // A server version equal to the installed one counts as up to date. Only a
                // strictly higher versionCode offers the download.
                v.versionCode <= installed -> toast(t("update_up_to_date"))
                else -> AlertDialog.Builder(this).setTitle(t("update_available_title"))
                    .setMessage("${v.versionName}\n${v.notesFor(isVi())}")
                    .setPositiveButton(t("update_download_btn")) { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(v.resolvedDownloadUrl()))) }
                    .setNegativeButton(t("update_later_btn"), null).show()
            }
        }
    }

    // ── 4–5. History ──────────────────────────────────────────────

    private fun showHistory() {
        val b = screen(t("history_title"), onRefresh = { showHistory() })
        val search = UiTheme.makeInput(this, t("history_search_hint")).also { b.addView(it) }
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        button(b, t("history_refresh")) {
            val q = search.text.toString().trim()
            // A blank search loads the full history. Any other text runs the fetchTongHop query
            // with it.
            if (q.isEmpty()) loadHistory(list) else loadTongHop(list, q)
        }
        b.addView(list)
        // Pending and cached results are shown at once, and the server fetch below replaces them
        // when it succeeds.
        fillHistory(list, queue.listPendingDisplays() + queue.loadLocalCache())
        loadHistory(list)
    }

    private fun loadHistory(list: LinearLayout) {
        val tok = token()
        bg({ ApiClient.fetchHistory(tok, this) }) { res ->
            val items = historyItems(res.jsonOrNull()?.optJSONArray("items"))
            // On 200, the server list is cached and redrawn with pending results first. A 401
            // shows no toast, and other failures show the formatted error.
            if (res.code == 200) {
                queue.saveServerHistoryCache(items)
                fillHistory(list, queue.listPendingDisplays() + items)
            } else if (res.code != 401) toast(ApiClient.formatHttpError(res, context = this))
        }
    }

    private fun loadTongHop(list: LinearLayout, q: String) {
        val tok = token()
        bg({ ApiClient.fetchTongHop(tok, q, this) }) { res ->
            if (res.code == 200) fillHistory(list, historyItems(res.jsonOrNull()?.optJSONArray("items")))
            else toast(ApiClient.formatHttpError(res, context = this))
        }
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun historyItems(arr: JSONArray?): List<CheckResultDisplay> =
        (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }.map { CheckResultDisplay.fromHistoryItem(this, it) }

    private fun fillHistory(list: LinearLayout, items: List<CheckResultDisplay>) {
        list.removeAllViews()
        // distinctBy keeps the first entry for each resultId, so a pending result wins over a
        // server copy listed after it. The reversed comparator puts the newest first.
        val rows = items.distinctBy { it.resultId }.sortedWith(HistoryRowSavedAtComparator().reversed())
        if (rows.isEmpty()) label(list, t("history_empty"))
        for (d in rows) {
            val card = UiTheme.makeCard(this, 12)
            card.addView(UiTheme.makeLabel(this, "${d.modelDisplay} · ${d.imei}", 15f, UiTheme.TEXT_PRIMARY, bold = true))
            // The mode comes from the display or else from the queue. For example, "quick" is
            // shown through the key "hist_mode_quick", and a blank mode shows nothing.
            val mode = d.checkMode.ifBlank { queue.modeFor(d.resultId) }.let { if (it.isBlank()) "" else " · ${t("hist_mode_$it")}" }
            card.addView(UiTheme.makeLabel(this, "${ProfileAdminFormatter.formatTime(this, d.savedAt)} · ${d.conclusionText}$mode", 13f, UiTheme.TEXT_SECONDARY))
            card.setOnClickListener { showReport(d) }
            list.addView(card)
        }
    }

    // ── 7. My-phone records ───────────────────────────────────────

    private fun showMyPhones() {
        val b = screen(bi("Máy của tôi", "My phones"), onRefresh = { showMyPhones() })
        val store = MyPhoneCheckStore.getInstance(this)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun fill() {
            list.removeAllViews()
            for (r in store.listAll()) {
                label(list, "${r.modelDisplay} · ${r.imei} · ${r.cosmeticGrade} · ${r.passedCount}/${r.totalChecked}" +
                    (if (r.synced) " · ${t("result_synced")}" else ""), UiTheme.TEXT_PRIMARY)
            }
        }
        button(b, bi("Đồng bộ", "Sync")) {
            val tok = token()
            bg({ ApiClient.fetchMyPhoneChecks(tok, this) }) { res ->
                val arr = res.jsonOrNull()?.optJSONArray("items")
                // Server records are merged only on 200. The list is redrawn from the store in
                // every case.
                if (res.code == 200) store.mergeServerRecords((0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }.map { MyPhoneRecord.fromServerJson(it) })
                else toast(ApiClient.formatHttpError(res, context = this))
                fill()
            }
        }
        b.addView(list)
        fill()
    }

    /** Manual checks, cosmetic grade, internal note and photos for one report, then saved and sent. */
    private fun showMyPhoneForm(display: CheckResultDisplay) {
        val b = screen(bi("Kiểm tra thủ công & ngoại hình", "Manual & cosmetic check"), onRefresh = {})
        label(b, "${display.modelDisplay} · ${display.imei}")
        val store = MyPhoneCheckStore.getInstance(this)
        // An existing record is found by linked result id or by device. Its recordId is reused;
        // otherwise a new UUID is made.
        val existing = store.findByLinkedResultOrDevice(display.resultId, display.imei, display.serial)
        val recordId = existing?.recordId ?: UUID.randomUUID().toString()
        // The report's manual checks take priority, then the existing record's, then an empty
        // object.
        val manual = JSONObject(display.manualChecksJson.ifBlank { existing?.manualChecksJson ?: "{}" })
        val checks = listOf("screen", "touch", "faceId", "camera", "speaker", "mic", "buttons", "charging")
        for (key in checks) {
            val cb = android.widget.CheckBox(this).apply {
                text = key; isChecked = manual.optBoolean(key, false)
                // Each tick writes straight into the same JSONObject that is saved and sent.
                setOnCheckedChangeListener { _, on -> manual.put(key, on) }
            }
            b.addView(cb)
        }
        val grade = UiTheme.makeInput(this, bi("Ngoại hình (A/B/C/D)", "Cosmetic grade (A/B/C/D)")).apply {
            setText(existing?.cosmeticGrade ?: ReportCompareHelper.parseCosmeticGrade(display.cosmeticInputJson))
        }.also { b.addView(it) }
        // The note is a local var that the watcher updates, so the save reads the latest typed
        // text.
        var note = existing?.internalNote ?: display.internalNote
        b.addView(UiTheme.makeInput(this, t("internal_note_title")).apply {
            setText(note); addTextChangedListener(NoteInputWatcher { note = it })
        })
        // The photo count is read once, when the form is drawn.
        label(b, "${t("cosmetic_photos_title")}: ${MyPhonePhotoStore.listPhotoFiles(this, recordId).size}")
        val status = label(b, "")
        button(b, bi("Lưu & gửi", "Save & send")) {
            // For example, 5 of 8 ticked gives passedCount 5, failedCount 3 and totalChecked 8.
            val passed = checks.count { manual.optBoolean(it, false) }
            val cosmetic = JSONObject().put("grade", grade.text.toString().trim())
            // The record is saved locally as unsynced before any network call, so it survives a
            // failed send.
            val record = store.saveRecord(MyPhoneRecord(
                recordId = recordId, linkedResultId = display.resultId, imei = display.imei, serial = display.serial,
                modelDisplay = display.modelDisplay, savedAt = MyPhoneCheckStore.nowIsoUtc(),
                cosmeticGrade = grade.text.toString().trim(), cosmeticInputJson = cosmetic.toString(),
                manualChecksJson = manual.toString(), passedCount = passed, failedCount = checks.size - passed,
                totalChecked = checks.size, synced = false, internalNote = note,
            ))
            val tok = token()
            bg({
                val saved = ApiClient.saveMyPhoneCheck(tok, record, manual, cosmetic, this, note)
                // The report-side manual, cosmetic and note saves run only when the record save
                // returned 200 and the report is uploaded. Their own responses are not checked.
                if (saved.code == 200 && display.uploaded) {
                    ApiClient.saveManualAndCosmetic(tok, display.resultId, display.imei, display.serial, manual, cosmetic, this)
                    ApiClient.saveInternalNote(tok, display.resultId, note, this)
                }
                saved
            }) { res ->
                if (res.code == 200) { store.markSynced(record.recordId, display.resultId); status.text = t("result_synced") }
                else status.text = ApiClient.formatHttpError(res, context = this)
            }
        }
        button(b, t("result_back")) { showReport(display) }
    }

    // ── 8. Profile ────────────────────────────────────────────────

    private fun showProfile() {
        liveActive.element = false
        // This builds its own frame instead of going through screen(), so there is no nav bar, and
        // the back button leads home.
        root.removeAllViews()
        val scroll = ProfileAdminUi.makeRefreshableScrollView(this) { showProfile() }
        val b = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; val p = UiTheme.dp(this@MainActivity, 14); setPadding(p, p, p, p) }
        scroll.addView(b)
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        button(b, t("btn_back")) { showHome() }
        b.addView(ProfileAdminUi.makeSectionTitle(this, t("settings_my_profile")))
        val tok = token()
        bg({ ApiClient.fetchMySummary(tok) }) { res ->
            val json = res.jsonOrNull()
            // Any non-200 code or unparseable body shows only the formatted error under the title.
            if (res.code != 200 || json == null) { label(b, ApiClient.formatHttpError(res, context = this)); return@bg }
            val me = MeSummaryData.fromJson(json)
            b.addView(UiTheme.makeKeyValueRow(this, "Nick", "${me.nick} · ${ProfileAdminFormatter.roleDisplay(this, me.role)}"))
            // Unlimited accounts show ∞ instead of the quota number.
            b.addView(UiTheme.makeKeyValueRow(this, bi("Lượt còn lại", "Credits left"), if (me.unlimited) "∞" else me.quota.toString()))
            b.addView(UiTheme.makeKeyValueRow(this, bi("Đã cấp / đã dùng", "Granted / used"), "${me.granted} / ${me.used}"))
            b.addView(UiTheme.makeKeyValueRow(this, bi("Số lần kiểm tra", "Checks"), me.checks.toString()))
            b.addView(ProfileAdminUi.makeSectionTitle(this, bi("Kiểm tra gần đây", "Recent checks")))
            for (c in me.recentChecks) b.addView(ProfileAdminUi.makeRecentCheckRow(this, c) { openResult(c.resultId) })
            b.addView(ProfileAdminUi.makeSectionTitle(this, bi("Hoạt động", "Activity")))
            for (a in me.recentActivity) b.addView(ProfileAdminUi.makeActivityRow(this, a) { openResult(it) })
            b.addView(ProfileAdminUi.makeSectionTitle(this, bi("Lịch sử lượt", "Credit ledger")))
            for (l in me.recentLedger) b.addView(ProfileAdminUi.makeLedgerRow(this, l, showBy = true))
            button(b, bi("Đổi mật khẩu", "Change password")) {
                // The dialog passes the new password and a done callback, which receives null on
                // success or the error text.
                ProfileAdminUi.showChangePasswordDialog(this, me.nick) { pw, done ->
                    bg({ ApiClient.changeAdminAccountPassword(tok, me.nick, pw) }) { done(resultError(it)) }
                }
            }
        }
    }

    /** Opens a result from the server by id, falling back to the saved history cache. */
    private fun openResult(resultId: String) {
        val tok = token()
        bg({ ApiClient.fetchAdminResult(tok, resultId) }) { res ->
            val json = res.jsonOrNull()
            // The result is read from an "item" wrapper when present, or else from the body
            // itself.
            val item = json?.optJSONObject("item") ?: json
            val d = if (res.code == 200 && item != null) CheckResultDisplay.fromHistoryItem(this, item)
            else queue.loadLocalCache().firstOrNull { it.resultId == resultId }
            if (d != null) showReport(d) else toast(ApiClient.formatHttpError(res, context = this))
        }
    }

    /**
     * This returns null for 200 and otherwise the formatted error text.
     */
    private fun resultError(res: HttpResult): String? =
        if (res.code == 200) null else ApiClient.formatHttpError(res, context = this)

    // ── 9. Admin ──────────────────────────────────────────────────

    private fun showAdmin(security: Boolean = false) {
        liveActive.element = false
        root.removeAllViews()
        // A pull refreshes the tab that is open, and each tab button redraws the whole page.
        val scroll = ProfileAdminUi.makeRefreshableScrollView(this) { showAdmin(security) }
        val b = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; val p = UiTheme.dp(this@MainActivity, 14); setPadding(p, p, p, p) }
        scroll.addView(b)
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        button(b, t("btn_back")) { showHome() }
        b.addView(ProfileAdminUi.makeTwoTabBar(this, bi("Tài khoản", "Accounts"), bi("Bảo mật", "Security"), !security,
            { showAdmin(false) }, { showAdmin(true) }))
        val tok = token()
        if (security) {
            bg({ ApiClient.fetchAdminSecurity(tok) }) { res ->
                val j = res.jsonOrNull() ?: JSONObject()
                // A missing key gives an empty array, and entries that are not objects are
                // skipped.
                fun each(key: String, f: (JSONObject) -> Unit) { val a = j.optJSONArray(key) ?: JSONArray(); for (i in 0 until a.length()) a.optJSONObject(i)?.let(f) }
                b.addView(ProfileAdminUi.makeSectionTitle(this, bi("Nick bị khoá tạm", "Temporarily locked nicks")))
                each("lockedNicks") { o ->
                    val it = LockedNickItem(o.optString("nick"), o.optString("until"), o.optInt("failCount"), o.optInt("retryAfterSec"))
                    button(b, "${it.nick} · ${it.failCount} · ${ProfileAdminFormatter.formatMinutesLeft(this, it.until)}") {
                        // Unlocking a nick toasts any error and then redraws the security tab.
                        bg({ ApiClient.unlockTempNick(tok, it.nick) }) { r -> resultError(r)?.let(::toast); showAdmin(true) }
                    }
                }
                b.addView(ProfileAdminUi.makeSectionTitle(this, bi("IP bị chặn", "Blocked IPs")))
                each("blockedIps") { o ->
                    val it = BlockedIpItem(o.optString("ip"), o.optString("at"), o.optInt("lockouts"))
                    button(b, "${it.ip} · ${it.lockouts} · ${ProfileAdminFormatter.formatTime(this, it.at)}") {
                        bg({ ApiClient.unblockIp(tok, it.ip) }) { r -> resultError(r)?.let(::toast); showAdmin(true) }
                    }
                }
                b.addView(ProfileAdminUi.makeSectionTitle(this, bi("IP theo dõi", "Watched IPs")))
                // Watched IPs are shown as plain labels with no action.
                each("watchIps") { o ->
                    val it = WatchIpItem(o.optString("ip"), o.optInt("lockouts"), o.optString("lastAt"))
                    label(b, "${it.ip} · ${it.lockouts} · ${ProfileAdminFormatter.formatTime(this, it.lastAt)}")
                }
            }
            return
        }
        button(b, bi("Tạo tài khoản", "Create account")) {
            ProfileAdminUi.showCreateNickDialog(this) { nick, pw, role, quota, done ->
                bg({ ApiClient.createAdminAccount(tok, nick, pw, role, quota) }) { done(resultError(it)); if (it.code == 200) showAdmin() }
            }
        }
        bg({ ApiClient.fetchAdminAccounts(tok) }) { res ->
            val arr = res.jsonOrNull()?.optJSONArray("accounts")
            // A non-200 code or a missing accounts array shows the formatted error instead of
            // cards.
            if (res.code != 200 || arr == null) { label(b, ApiClient.formatHttpError(res, context = this)); return@bg }
            for (acc in (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                AdminAccountItem(optNullableString(o, "nick"), optNullableString(o, "role"), o.optInt("quota"), o.optInt("usedQuota"),
                    o.optBoolean("locked"), optNullableString(o, "tempLockedUntil"), optNullableString(o, "lastSeenAt"))
            }) b.addView(ProfileAdminUi.makeAccountCard(this, acc) { showAccount(acc) })
        }
    }

    /** One account's actions, its activity and its credit ledger. */
    private fun showAccount(acc: AdminAccountItem) {
        // A pull here goes back to the admin account list, not this account.
        val b = screen(acc.nick, onRefresh = { showAdmin() })
        val tok = token()
        // The button's action is fixed by acc.locked when the screen was drawn. Both outcomes
        // return to the admin list.
        button(b, if (acc.locked) bi("Mở khoá", "Unlock") else bi("Khoá", "Lock")) {
            bg({ if (acc.locked) ApiClient.unlockAdminAccount(tok, acc.nick) else ApiClient.lockAdminAccount(tok, acc.nick) }) {
                resultError(it)?.let(::toast); showAdmin()
            }
        }
        button(b, bi("Đổi mật khẩu", "Change password")) {
            ProfileAdminUi.showChangePasswordDialog(this, acc.nick) { pw, done ->
                bg({ ApiClient.changeAdminAccountPassword(tok, acc.nick, pw) }) { done(resultError(it)) }
            }
        }
        // The loop makes one button for "add" and one for "set", and each button's dialog keeps
        // its own mode.
        for (mode in listOf("add", "set")) button(b, if (mode == "add") bi("Cấp thêm lượt", "Add credits") else bi("Đặt số lượt", "Set credits")) {
            ProfileAdminUi.showAdjustQuotaDialog(this, acc, mode) { amount, note, done ->
                bg({ ApiClient.adjustAdminAccountQuota(tok, acc.nick, mode, amount, note) }) { done(resultError(it)); if (it.code == 200) showAdmin() }
            }
        }
        // The activity and ledger fetches run one after the other in a single task and come back
        // as a pair.
        bg({ ApiClient.fetchAdminActivity(tok, acc.nick) to ApiClient.fetchAdminQuotaLedger(tok, acc.nick) }) { (act, led) ->
            b.addView(ProfileAdminUi.makeSectionTitle(this, bi("Hoạt động", "Activity")))
            for (a in parseActivityList(act.jsonOrNull()?.optJSONArray("items"))) b.addView(ProfileAdminUi.makeActivityRow(this, a) { openResult(it) })
            b.addView(ProfileAdminUi.makeSectionTitle(this, bi("Lịch sử lượt", "Credit ledger")))
            for (l in parseLedgerList(led.jsonOrNull()?.optJSONArray("items"))) b.addView(ProfileAdminUi.makeLedgerRow(this, l, showBy = true))
        }
    }

    // ── 11. Language ──────────────────────────────────────────────

    private fun showLanguage() {
        val b = screen(t("language_title"), onRefresh = {})
        // AUTO clears the fixed choice so the effective code is resolved again. Every language
        // button returns home.
        button(b, t("language_auto")) { AppLocale.setCode(this, AppLocale.AUTO); showHome() }
        for ((code, _) in AppLocale.LANGUAGES) {
            button(b, AppLocale.displayLanguageName(this, code)) { AppLocale.setCode(this, code); showHome() }
        }
    }

    companion object {
        /**
         * This string must match both the permission intent built in ensureUsbFd and the receiver
         * filter set up in onCreate.
         */
        const val ACTION_USB_PERMISSION = "com.lorrorio.app.USB_PERMISSION"
    }
}
