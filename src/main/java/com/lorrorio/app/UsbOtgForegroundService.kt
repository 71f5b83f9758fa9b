/*
 * Runs as a foreground service that holds a USB connection to a device whose vendorId equals
 * APPLE_VENDOR_ID, and runs one diagnostic check at a time on a background thread. Intents carry a
 * USB file descriptor, a device path and an action. START_CHECK passes runThreePhaseCheck a
 * getUsbFd lambda, which drops a stale descriptor or reopens the device, along with progress and
 * completion callbacks. Progress and results are published through volatile companion fields and
 * optional UI callbacks, and are mirrored into one ongoing notification. handleCheckOutcome stamps
 * the payload, may add an online lock lookup, then queues and uploads it, falling back to a
 * locally computed result when the upload does not succeed.
 */
package com.lorrorio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.IBinder
import android.util.Log
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every path through onStartCommand returns START_STICKY, so the system may restart the service
 * with a null intent. The null-safe reads then fall back to an empty action and fd -1, so such a
 * restart only re-posts the notification.
 */
class UsbOtgForegroundService : Service() {

    /**
     * State lives in the companion object, so it outlives any single service instance and can be
     * read from any class without binding; onBind returns null.
     */
    companion object {
    const val CHANNEL_ID = "phoneid_usb_channel"
    const val NOTIF_ID = 17788
    private const val APPLE_VENDOR_ID = 0x05AC

    /**
     * A value of zero or below means there is no usable descriptor, and every reader tests > 0
     * before trusting it.
     */
    @Volatile var currentUsbFd: Int = -1
    @Volatile var currentUsbConnection: UsbDeviceConnection? = null
    @Volatile var currentDevPath: String = ""
    /**
     * Holds step codes such as IDLE, READING, DONE, or a code starting with ERROR_.
     */
    @Volatile var currentStepCode: String = "IDLE"
    @Volatile var currentPct: Int = 0
    @Volatile var isRunning: Boolean = false
    @Volatile var usbConnected: Boolean = false

        /**
         * Set to the displayed result on success or to null on failure. resultUnseen is raised in
         * both cases, so a later reader can tell that a fresh outcome is waiting.
         */
        @Volatile var lastCheckResult: CheckResultDisplay? = null
        @Volatile var resultUnseen: Boolean = false
        /**
         * In the exception path, onCompleteUiCallback is invoked on the checkExecutor thread, so a
         * receiver cannot assume the main thread.
         */
        @Volatile var onCompleteUiCallback: ((CheckResultDisplay?, String?) -> Unit)? = null
        @Volatile var onProgressUiCallback: ((String, Int, Boolean) -> Unit)? = null

        /**
         * Returns English text unless a context is given and AppLocale resolves to vi. Example:
         * ERROR_UNKNOWN reaches the else branch, matches the ERROR_ prefix and yields the
         * incomplete text, while IDLE yields the ready text.
         */
        fun stepCodeToNotificationText(stepCode: String, context: Context? = null): String {
            val vi = context?.let { AppLocale.resolveEffectiveCode(it) == "vi" } ?: false
            return when (stepCode) {
                "RESTARTING", "BOOT_READING", "READING", "SUMMARIZING" ->
                    if (vi) "Đang thực hiện phân tích thiết bị…" else "Running hardware diagnostics..."
                "RECONNECT_WAIT", "PAIR_WAIT", "UNLOCK_WAIT" ->
                    if (vi) "Đang chờ xác nhận kết nối…" else "Waiting for connection approval..."
                "DONE" -> if (vi) "Đã hoàn tất kiểm định" else "Diagnostics complete"
                else -> {
                    if (stepCode.startsWith("ERROR_"))
                        if (vi) "Chưa hoàn tất kiểm định" else "Diagnostics incomplete"
                    else
                        if (vi) "Sẵn sàng kiểm định thiết bị" else "Ready for device diagnostics"
                }
            }
    }
    }

    /**
     * Separate single-thread executors keep usbmuxd setup apart from the check itself, so a
     * reconnect setup is not queued behind a long check.
     */
    private val usbmuxExecutor = Executors.newSingleThreadExecutor()
    private val checkExecutor = Executors.newSingleThreadExecutor()
    /**
     * Blocks overlapping checks. START_CHECK flips it from false to true, and it returns to false
     * in the check thread's finally block or in onDestroy.
     */
    private val checkActive = AtomicBoolean(false)
    /**
     * Remembers the last descriptor given to usbmuxd, so a repeated intent with the same fd does
     * not trigger setup again.
     */
    @Volatile private var lastUsbmuxFd: Int = -1
    /**
     * Throttle timestamps: clearIfAppleGone scans at most once per second and
     * tryReopenAppleFromService at most once per 1.5 seconds, whatever rate getUsbFd is called at.
     */
    @Volatile private var lastGoneCheckMs: Long = 0L
    @Volatile private var lastReopenTryMs: Long = 0L

    /**
     * Android requires a service started as foreground to call startForeground soon after it
     * starts. Calling it here and again in onStartCommand meets that on each start.
     */
    override fun onCreate() {
        super.onCreate()
        startOtgForeground(stepCodeToNotificationText(currentStepCode, this))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startOtgForeground(stepCodeToNotificationText(currentStepCode, this))
        // An empty deviceName is ignored, so an earlier path is kept rather than cleared.
        intent?.getStringExtra("deviceName")?.let { if (it.isNotEmpty()) currentDevPath = it }

        val action = intent?.getStringExtra("action").orEmpty()
        val fd = intent?.getIntExtra("usbFd", -1) ?: -1
        // A positive fd is taken when it differs from lastUsbmuxFd or when the shared fd was
        // cleared. Example: fd 42 with lastUsbmuxFd 42 and currentUsbFd 42 is skipped, but with
        // currentUsbFd -1 it is taken again.
        if (fd > 0 && (fd != lastUsbmuxFd || currentUsbFd <= 0)) {
            currentUsbFd = fd
            usbConnected = true
            lastUsbmuxFd = fd
            // A new descriptor that arrives during a running check is pushed to usbmuxd on its own
            // executor. A START_CHECK intent skips this, since the new check reads the fd through
            // getUsbFd.
            if (isRunning && action != "START_CHECK") {
                usbmuxExecutor.execute {
                    try {
                        val runner = NativeIdeviceRunner.getInstance(applicationContext)
                        if (runner.ensureEnvironment()) {
                            runner.ensureUsbmuxd(fd)
                        }
                    } catch (t: Throwable) {
                        Log.w("PhoneID", "Reconnect USB setup warning: ${t.message}")
                    }
                }
            }
        }

        // SKIP_REBOOT returns early, so START_CHECK handling never runs for it. Without a running
        // check, the request is dropped.
        if (action == "SKIP_REBOOT") {
            if (isRunning) {
                NativeIdeviceRunner.getInstance(applicationContext).requestSkipReboot()
            }
            return START_STICKY
        }

        if (action == "START_CHECK") {
            // compareAndSet turns a second START_CHECK into a no-op while one is in flight, even
            // if it arrives before isRunning is set.
            if (!checkActive.compareAndSet(false, true)) return START_STICKY
            // handleCheckOutcome later stores quick as quick and any other value as full, but it
            // still tests the raw value for full_online.
            val mode = intent?.getStringExtra("mode") ?: "full"
            // resultId ties together the start, done and fail activity events, the queued payload,
            // and the remembered mode and boot capture.
            val resultId = UUID.randomUUID().toString()
            // State is set before the executor starts, so the notification and UI show 5 percent
            // right away.
            isRunning = true
            currentStepCode = "READING"
            currentPct = 5
            updateNotification(stepCodeToNotificationText(currentStepCode, this))
            onProgressUiCallback?.invoke(currentStepCode, currentPct, true)
            ApiClient.sendActivityAsync(applicationContext, "check_start", null, null, null, resultId, mode)

            checkExecutor.execute {
                try {
                    val runner = NativeIdeviceRunner.getInstance(applicationContext)
                    // getUsbFd first drops a descriptor whose device has left the bus, then tries
                    // to reopen one if none remains, and returns the current value, which may be
                    // -1.
                    runner.runThreePhaseCheck(
                        mode = mode,
                        usbFdProvider = {
                            if (currentUsbFd > 0) clearIfAppleGone()
                            if (currentUsbFd <= 0) tryReopenAppleFromService()
                            currentUsbFd
                        },
                        onProgress = { stepCode, pct, running ->
                            currentStepCode = stepCode
                            currentPct = pct
                            isRunning = running
                            updateNotification(stepCodeToNotificationText(stepCode, this))
                            onProgressUiCallback?.invoke(stepCode, pct, running)
                        },
                        onFinished = { result ->
                            handleCheckOutcome(resultId, mode, result)
                        }
                    )
                } catch (e: Exception) {
                    // An exception from runThreePhaseCheck is reported like a failed outcome with
                    // ERROR_UNKNOWN, but the server event carries the exception message when one
                    // exists.
                    android.util.Log.e("PhoneID", "Check execution exception", e)
                    currentStepCode = "ERROR_UNKNOWN"
                    isRunning = false
                    updateNotification(stepCodeToNotificationText(currentStepCode, this))
                    ApiClient.sendActivityAsync(applicationContext, "check_fail", null, null, null, resultId, e.message ?: "ERROR_UNKNOWN")
                    lastCheckResult = null
                    resultUnseen = true
                    onCompleteUiCallback?.invoke(null, "ERROR_UNKNOWN")
                } finally {
                    // The finally block runs after success and failure alike, so a new START_CHECK
                    // is accepted only after runThreePhaseCheck returns or throws.
                    isRunning = false
                    checkActive.set(false)
                }
            }
        }

        return START_STICKY
    }

    /**
     * The connection counts as gone when no entry in deviceList has vendorId APPLE_VENDOR_ID. The
     * shared fields are cleared before the old connection is closed. Any throwable is logged and
     * leaves the state as it was.
     */
    private fun clearIfAppleGone() {
        val now = System.currentTimeMillis()
        if (now - lastGoneCheckMs < 1000L) return
        lastGoneCheckMs = now

        try {
            val um = (getSystemService(Context.USB_SERVICE) as? UsbManager) ?: return
            val hasRealApple = um.deviceList.values.any { dev -> dev.vendorId == APPLE_VENDOR_ID }
            if (!hasRealApple) {
                Log.i("PhoneID", "Service: iPhone khong con tren USB, xoa fd cu $currentUsbFd")
                val old = currentUsbConnection
                currentUsbConnection = null
                currentUsbFd = -1
                currentDevPath = ""
                usbConnected = false
                try { old?.close() } catch (_: Exception) {}
            }
        } catch (t: Throwable) {
            Log.w("PhoneID", "clearIfAppleGone: ${t.message}")
        }
    }

    /**
     * Never asks for permission; it opens the first matching device only if permission was already
     * granted. The currentUsbFd check after the scan returns early when another path has set an fd
     * in the meantime.
     */
    private fun tryReopenAppleFromService() {
        val now = System.currentTimeMillis()
        if (now - lastReopenTryMs < 1500L) return
        lastReopenTryMs = now

        try {
            val um = (getSystemService(Context.USB_SERVICE) as? UsbManager) ?: return
            val apple = um.deviceList.values.firstOrNull { dev ->
                dev.vendorId == APPLE_VENDOR_ID
            } ?: return
            if (!um.hasPermission(apple)) return
            if (currentUsbFd > 0) return

            val conn = um.openDevice(apple) ?: return
            val old = currentUsbConnection
            // The old connection is closed only when openDevice returned a different object, so
            // the connection just stored is never closed here.
            if (old != null && old !== conn) {
                try { old.close() } catch (_: Exception) {}
            }
            currentUsbConnection = conn
            currentUsbFd = conn.fileDescriptor
            currentDevPath = apple.deviceName
            usbConnected = true
            // Recording this fd means a later intent carrying the same fd is not passed to usbmuxd
            // again.
            lastUsbmuxFd = conn.fileDescriptor
            Log.i("PhoneID", "Service tu mo lai iPhone ${apple.deviceName} fd=${conn.fileDescriptor}")
        } catch (t: Throwable) {
            Log.w("PhoneID", "tryReopenAppleFromService: ${t.message}")
        }
    }

    /**
     * Success needs both the flag and a non-null payload. Otherwise the error path runs with
     * errorStepCode, or ERROR_UNKNOWN when that is null.
     */
    private fun handleCheckOutcome(resultId: String, mode: String, outcome: CheckRunOutcome) {
        val payload = outcome.payload
        if (outcome.success && payload != null) {
            payload.put("resultId", resultId)
            payload.put("deviceId", PhoneIdConfig.getDeviceId(applicationContext))
            payload.put("appVersion", PhoneIdConfig.APP_VERSION)
            // Example: full_online is stored as full, while the online lookup below still checks
            // the raw mode.
            val safeMode = if (mode == "quick") "quick" else "full"
            payload.put("mode", safeMode)
            ResultQueueManager.getInstance(applicationContext).rememberMode(resultId, safeMode)
            ResultQueueManager.getInstance(applicationContext).rememberBootCapture(
                resultId,
                payload.optString("bootCapture", "")
            )

            val ts = payload.optJSONObject("thongSo")
            // Blank values become null, so the lookup and the check_done event see an absent value
            // rather than an empty string.
            val imei = ts?.optString("imei", "")?.takeIf { it.isNotBlank() }
            val serial = ts?.optString("serial", "")?.takeIf { it.isNotBlank() }
            val model = ts?.optString("productType", "")?.takeIf { it.isNotBlank() }

            // Online check khoa may: gui IMEI len server tra; loi mang
            // -> tu dong thu lai 1 lan; loi khac -> ghi onlineLockError vao payload.
            if (mode == "full_online" && !imei.isNullOrBlank()) {
                val token = AuthSession.getInstance(applicationContext).getToken()
                // With no token there is no lookup and no onlineLockError, so the payload carries
                // neither key.
                if (!token.isNullOrBlank()) {
                    var lockRes = ApiClient.checkLockOnline(token, imei, applicationContext)
                    // Loi mang -> tu dong thu ngam lai 1 lan.
                    if (lockRes.code == 0) {
                        Log.w("PhoneID", "checkLockOnline loi mang (${lockRes.errorMessage}), thu lai lan 2...")
                        lockRes = ApiClient.checkLockOnline(token, imei, applicationContext)
                    }
                    val lockJson = lockRes.jsonOrNull()
                    Log.i("PhoneID", "checkLockOnline imei=$imei code=${lockRes.code} ok=${lockJson?.optBoolean("ok")}")
                    // Only a 2xx status with a JSON body counts as success. Example: a 402 with a
                    // JSON body goes to the error branch.
                    if (lockRes.code in 200..299 && lockJson != null) {
                        payload.put("onlineLock", lockJson)
                    } else {
                        val isVi = AppLocale.resolveEffectiveCode(applicationContext) == "vi"
                        // Uu tien message cua server (theo ngon ngu), roi moi den chu da ngon ngu theo HTTP.
                        val serverMsg = if (isVi)
                            lockJson?.optString("messageVi", "")?.takeIf { it.isNotBlank() }
                        else
                            lockJson?.optString("messageEn", "")?.takeIf { it.isNotBlank() }
                                ?: lockJson?.optString("message", "")?.takeIf { it.isNotBlank() }
                        // When there is no server message, 402 maps to the out-of-credits text,
                        // and any other code, including 0, shows the HTTP code.
                        val errMsg = serverMsg ?: when (lockRes.code) {
                            402  -> if (isVi) "Hết lượt tra Online" else "Out of online check credits"
                            else -> if (isVi) "Chưa tra được Online (HTTP ${lockRes.code})"
                                    else "Online check unavailable (HTTP ${lockRes.code})"
                        }
                        payload.put("onlineLockError", errMsg)
                    }
                }
            }

            val queueMgr = ResultQueueManager.getInstance(applicationContext)
            queueMgr.enqueue(resultId, payload)
            // The local tentative result is computed before the upload, so it is ready for the
            // fallback branch.
            val localTentative = CheckResultDisplay.computeLocalTentative(applicationContext, payload, resultId)
            // Bao cao ve server truoc; neu khong thanh cong -> dung ket qua tam tinh trong may.
            val uploaded = queueMgr.uploadOne(resultId, payload, isRetry = false)
            // Any upload result other than UploadOutcome.Success uses the local result and saves
            // it to the local cache. A server display is not cached here.
            val display = if (uploaded is UploadOutcome.Success) uploaded.display else {
                queueMgr.saveToLocalCache(localTentative)
                localTentative
            }
            // lastCheckResult and the step fields are set before the callbacks fire, so a reader
            // polling the fields sees the same result the callback delivers.
            lastCheckResult = display
            currentStepCode = "DONE"
            currentPct = 100
            isRunning = false
            updateNotification(stepCodeToNotificationText("DONE", this))
            ApiClient.sendActivityAsync(applicationContext, "check_done", imei, serial, model, resultId)
            queueMgr.flushQueue(true)
            onProgressUiCallback?.invoke("DONE", 100, false)
            resultUnseen = true
            onCompleteUiCallback?.invoke(display, null)
        } else {
            // Failure leaves currentPct at its last value and clears lastCheckResult.
            val err = outcome.errorStepCode ?: "ERROR_UNKNOWN"
            currentStepCode = err
            isRunning = false
            updateNotification(stepCodeToNotificationText(err, this))
            ApiClient.sendActivityAsync(applicationContext, "check_fail", null, null, null, resultId, err)
            lastCheckResult = null
            resultUnseen = true
            onCompleteUiCallback?.invoke(null, err)
        }
    }

    /**
     * The channel is created on every build. Creating an existing channel with the same id is
     * allowed and does not duplicate it. IMPORTANCE_LOW keeps updates silent.
     */
    private fun buildNotification(text: String) = run {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "PhoneID", NotificationManager.IMPORTANCE_LOW))
        Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("PhoneID")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setOngoing(true)
            .build()
    }

    private fun startOtgForeground(text: String) {
        startForeground(NOTIF_ID, buildNotification(text))
    }

    /**
     * Re-posts under NOTIF_ID, replacing the foreground notification's text in place.
     */
    private fun updateNotification(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    /**
     * shutdownNow attempts to interrupt the running check. The shared USB state is then reset,
     * while lastCheckResult and the UI callbacks are left as they are.
     */
    override fun onDestroy() {
        usbmuxExecutor.shutdownNow()
        checkExecutor.shutdownNow()
        isRunning = false
        checkActive.set(false)
        lastUsbmuxFd = -1
        try { currentUsbConnection?.close() } catch (_: Exception) {}
        currentUsbConnection = null
        currentUsbFd = -1
        currentDevPath = ""
        usbConnected = false
        super.onDestroy()
    }
}
