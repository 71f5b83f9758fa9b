/*
 * Wraps the app's HTTP API in blocking calls built on HttpURLConnection. Each endpoint method
 * builds a JSON body or query string and goes through postJson or getJson, which never throw and
 * return an HttpResult whose code is 0 when the request itself failed. A shared appContext,
 * refreshed by rememberContext whenever a caller passes a Context, lets methods without a Context
 * still resolve the UI language for Accept-Language, for lang fields and parameters, and for the
 * vi/en texts built by formatHttpError. Response handling sits on top of the two transports:
 * sendActivitySync invalidates the AuthSession on 401 or 423, parseCheckLockResult and
 * fetchAppVersion map loosely shaped JSON into typed results through optCleanJsonString and
 * findRowValue, and sendActivityAsync queues activity posts on one background thread.
 */
package com.lorrorio.app

import android.content.Context
import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * ApiClient — gọi API máy chủ bằng HttpURLConnection (không cần thư viện ngoài).
 * Các hàm gọi mạng chạy đồng bộ, bên ngoài phải gọi từ executor hoặc coroutine (luồng nền).
 */
object ApiClient {

    /**
     * Log tag used by the warnings and errors written by postJson, getJson and the photo loop in
     * saveMyPhoneCheck.
     */
    private const val TAG = "PhoneID"

    /**
     * Prefix for every endpoint path; fetchAppVersion also prepends it to a download URL that
     * starts with "/". The system property lorrorio.apiBaseUrl, when set, replaces the fixed host.
     */
    private val API_BASE_URL = System.getProperty("lorrorio.apiBaseUrl") ?: "https://api.service.example"

    /**
     * Sent as the appVersion field in the login and activity bodies.
     */
    private const val APP_VERSION = "1.3.0"

    /**
     * Context ứng dụng gần nhất được truyền vào, dùng để xác định ngôn ngữ (vi hoặc en)
     * khi một lệnh gọi API không nhận được Context trực tiếp.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Stores the application context when there is one, otherwise the given context itself; a null
     * argument leaves the stored value untouched, so the last non-null context passed to any
     * method wins.
     */
    private fun rememberContext(context: Context?) {
        if (context != null) appContext = context.applicationContext ?: context
    }

    /**
     * Prefers the explicit context, then the remembered one; returns null when neither exists, and
     * callers then leave out the Accept-Language header, the lang body field and the lang query
     * parameter.
     */
    private fun resolveLang(context: Context?): String? {
        val ctx = context ?: appContext ?: return null
        return AppLocale.resolveEffectiveCode(ctx)
    }

    /**
     * Gửi POST với body JSON. Nếu không truyền `lang` thì dùng ngôn ngữ của app cho header
     * `Accept-Language`. Lỗi mạng trả về HttpResult với code = 0.
     */
    fun postJson(
        urlStr: String,
        body: JSONObject,
        token: String? = null,
        timeoutMs: Int = 15000,
        lang: String? = null
    ): HttpResult {
        // Declared outside the try so the finally block can disconnect it even when an exception
        // is thrown after the connection was opened.
        var conn: HttpURLConnection? = null
        try {
            // A malformed URL throws here and ends in the catch branch as code 0, the same result
            // as an unreachable host.
            val url = URL(urlStr)
            // An explicit lang is used only after trimming; a blank value such as "  " falls
            // through to the remembered context, and a null there means no Accept-Language header
            // is sent.
            val effectiveLang = (lang?.trim()?.takeIf { it.isNotEmpty() }) ?: resolveLang(null)

            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "PhoneID-Android/1.3.0")
                if (!effectiveLang.isNullOrBlank()) setRequestProperty("Accept-Language", effectiveLang)
                // The header is added only for a non-blank token, so calls such as login carry no
                // Authorization header at all.
                if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            }
            // Dùng `setFixedLengthStreamingMode` để Content-Length luôn được gửi đủ theo đúng độ dài body.
            val payloadBytes = body.toString().toByteArray(Charsets.UTF_8)
            // The fixed length is the UTF-8 byte count, not the character count: "á" is one
            // character but two bytes, so using body.toString().length would under-declare
            // non-ASCII payloads.
            conn.setFixedLengthStreamingMode(payloadBytes.size)
            conn.outputStream.use { os ->
                os.write(payloadBytes)
                os.flush()
            }
            // Reading responseCode sends the request and blocks until the status line arrives or
            // readTimeout runs out.
            val code = conn.responseCode
            // Error bodies come from errorStream, which can be null; the safe call then yields an
            // empty body string instead of throwing.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // Only the first 300 characters of an error body go to the log.
                Log.w(TAG, "POST $urlStr -> HTTP $code: ${text.take(300)}")
            }
            // Any status outside 200..299, redirects included, gets errorMessage "HTTP <code>"
            // while keeping the body, so formatHttpError can still read its message and error
            // fields.
            return HttpResult(
                code = code,
                body = text,
                errorMessage = if (code in 200..299) null else "HTTP $code"
            )
        } catch (t: Throwable) {
            // Catching Throwable turns timeouts, DNS errors and I/O failures alike into code 0;
            // when the exception has no message, its class name, such as SocketTimeoutException,
            // becomes the error text.
            val msg = t.message ?: t.javaClass.simpleName
            Log.e(TAG, "POST $urlStr failed: $msg", t)
            return HttpResult(code = 0, body = "", errorMessage = msg)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Same flow as postJson but with no request body: no doOutput, no Content-Type and no
     * streaming mode; the request goes out when responseCode is first read.
     */
    fun getJson(
        urlStr: String,
        token: String? = null,
        timeoutMs: Int = 15000,
        lang: String? = null
    ): HttpResult {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            val effectiveLang = (lang?.trim()?.takeIf { it.isNotEmpty() }) ?: resolveLang(null)

            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "PhoneID-Android/1.3.0")
                if (!effectiveLang.isNullOrBlank()) setRequestProperty("Accept-Language", effectiveLang)
                if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                Log.w(TAG, "GET $urlStr -> HTTP $code: ${text.take(300)}")
            }
            return HttpResult(
                code = code,
                body = text,
                errorMessage = if (code in 200..299) null else "HTTP $code"
            )
        } catch (t: Throwable) {
            val msg = t.message ?: t.javaClass.simpleName
            Log.e(TAG, "GET $urlStr failed: $msg", t)
            return HttpResult(code = 0, body = "", errorMessage = msg)
        } finally {
            conn?.disconnect()
        }
    }

    // ============================================================
    // AUTH
    // ============================================================
    fun login(context: Context, nick: String, password: String): HttpResult {
        // Remembering the context here lets later calls that take no Context, such as checkMe or
        // logout, still send Accept-Language.
        rememberContext(context)
        val body = JSONObject().apply {
            // Only the nick is trimmed; the password is sent exactly as typed, including
            // surrounding spaces.
            put("nick", nick.trim())
            put("password", password)
            // Login also reports the device id from PhoneIdConfig, the app version and the fixed
            // client value "phoneid".
            put("deviceId", PhoneIdConfig.getDeviceId(context))
            put("appVersion", APP_VERSION)
            put("client", "phoneid")
        }
        // No token is passed, so the request carries no Authorization header.
        return postJson("${API_BASE_URL}/api/auth/login", body)
    }

    fun checkMe(token: String): HttpResult {
        // Takes no Context, so the language header depends on whatever context was remembered
        // earlier.
        return getJson("${API_BASE_URL}/api/auth/me", token = token)
    }

    fun logout(token: String): HttpResult {
        // An empty JSONObject serializes to "{}", so the POST still has a two-byte body with a
        // matching fixed Content-Length.
        return postJson("${API_BASE_URL}/api/auth/logout", JSONObject(), token = token)
    }

    // ============================================================
    // ADMIN — quản lý nick
    // ============================================================
    fun fetchAdminAccounts(token: String): HttpResult {
        return getJson("${API_BASE_URL}/api/admin/accounts", token = token)
    }

    /**
     * Role and quota are sent unchecked; a rejected value comes back as a 400 with error codes
     * such as invalid_role or invalid_quota, which formatHttpError turns into readable text.
     */
    fun createAdminAccount(token: String, nick: String, password: String, role: String, quota: Int): HttpResult {
        val body = JSONObject().apply {
            put("nick", nick.trim())
            put("password", password)
            put("role", role)
            put("quota", quota)
        }
        return postJson("${API_BASE_URL}/api/admin/accounts", body, token = token)
    }

    fun lockAdminAccount(token: String, nick: String): HttpResult {
        // The nick is percent-encoded as a path segment, so a nick such as "an b" becomes "an%20b"
        // and cannot add path levels.
        val url = "${API_BASE_URL}/api/admin/accounts/${urlEncode(nick)}/lock"
        return postJson(url, JSONObject(), token = token)
    }

    fun unlockAdminAccount(token: String, nick: String): HttpResult {
        val url = "${API_BASE_URL}/api/admin/accounts/${urlEncode(nick)}/unlock"
        return postJson(url, JSONObject(), token = token)
    }

    fun changeAdminAccountPassword(token: String, nick: String, password: String): HttpResult {
        val body = JSONObject().apply { put("password", password) }
        val url = "${API_BASE_URL}/api/admin/accounts/${urlEncode(nick)}/password"
        return postJson(url, body, token = token)
    }

    /**
     * Điều chỉnh lượt nhập của nick theo `mode` và `amount`, kèm ghi chú nếu có.
     */
    fun adjustAdminAccountQuota(token: String, nick: String, mode: String, amount: Int, note: String): HttpResult {
        val body = JSONObject().apply {
            put("mode", mode)
            put("amount", amount)
            // The note is trimmed and sent only when it has visible characters; a blank note
            // leaves the field out entirely.
            if (!note.isBlank()) put("note", note.trim())
        }
        val url = "${API_BASE_URL}/api/admin/accounts/${urlEncode(nick)}/quota"
        return postJson(url, body, token = token)
    }

    fun fetchAdminActivity(token: String, nick: String, limit: Int = 50): HttpResult {
        // The nick is encoded for the query string, while limit is an Int and is inserted as is.
        val url = "${API_BASE_URL}/api/admin/activity?nick=${urlEncode(nick)}&limit=$limit"
        return getJson(url, token = token)
    }

    fun fetchAdminQuotaLedger(token: String, nick: String, limit: Int = 50): HttpResult {
        val url = "${API_BASE_URL}/api/admin/quota-ledger?nick=${urlEncode(nick)}&limit=$limit"
        return getJson(url, token = token)
    }

    // ============================================================
    // ADMIN — chống brute-force
    // ============================================================
    fun fetchAdminSecurity(token: String): HttpResult {
        return getJson("${API_BASE_URL}/api/admin/security", token = token)
    }

    fun unlockTempNick(token: String, nick: String): HttpResult {
        // Unlike the per-nick account routes, this one carries the nick in the JSON body, so no
        // URL encoding is applied.
        val body = JSONObject().apply { put("nick", nick) }
        return postJson("${API_BASE_URL}/api/admin/security/unlock-nick", body, token = token)
    }

    fun unblockIp(token: String, ip: String): HttpResult {
        val body = JSONObject().apply { put("ip", ip) }
        return postJson("${API_BASE_URL}/api/admin/security/unblock-ip", body, token = token)
    }

    fun fetchAdminResult(token: String, resultId: String): HttpResult {
        return getJson("${API_BASE_URL}/api/admin/result/${urlEncode(resultId)}", token = token)
    }

    /**
     * URLEncoder produces form encoding, where a space becomes "+"; a literal "+" in the input is
     * already encoded as "%2B" at that point, so replacing "+" afterwards only changes spaces.
     * Example: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc". If encoding throws, the raw string
     * is returned unchanged.
     */
    private fun urlEncode(raw: String): String {
        return try {
            URLEncoder.encode(raw, "UTF-8").replace("+", "%20")
        } catch (t: Throwable) {
            raw
        }
    }

    // ============================================================
    // ACTIVITY — ghi nhận hành động người dùng trên server (admin xem log)
    // ============================================================
    /**
     * Gửi 1 sự kiện hoạt động tới server (đồng bộ, PHẢI gọi trên luồng nền).
     * Tự bỏ qua nếu chưa đăng nhập. Hỗ trợ xử lý token hết hạn/khoá nick giống endpoint khác.
     */
    fun sendActivitySync(
        context: Context,
        type: String,
        imei: String? = null,
        serial: String? = null,
        model: String? = null,
        resultId: String? = null,
        detail: String? = null
    ): HttpResult? {
        rememberContext(context)
        val session = AuthSession.getInstance(context)
        val token = session.getToken()
        // Returns null instead of an HttpResult when no token is stored, so callers can tell a
        // skipped event apart from a failed request.
        if (token.isBlank()) return null
        val body = JSONObject().apply {
            put("type", type)
            put("deviceId", PhoneIdConfig.getDeviceId(context))
            put("appVersion", APP_VERSION)
            // Each optional field is included only when non-blank, so absent values never reach
            // the server as empty strings.
            if (!imei.isNullOrBlank()) put("imei", imei)
            if (!serial.isNullOrBlank()) put("serial", serial)
            if (!model.isNullOrBlank()) put("model", model)
            if (!resultId.isNullOrBlank()) put("resultId", resultId)
            if (!detail.isNullOrBlank()) put("detail", detail)
        }
        // Uses a 10-second timeout, shorter than the 15-second default of postJson.
        val res = postJson("${API_BASE_URL}/api/activity", body, token = token, timeoutMs = 10000)
        // The message language comes straight from the passed context here rather than from
        // resolveLang.
        val lang = AppLocale.resolveEffectiveCode(context)
        // Only a 401 or 423 clears the session, each with a localized reason; any other failure,
        // including code 0, leaves the session alone and is just returned.
        if (res.code == 401) {
            session.invalidate(
                if (lang == "vi") "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại"
                else "Your session has expired. Please sign in again."
            )
        } else if (res.code == 423) {
            session.invalidate(if (lang == "vi") "Nick đã bị khoá" else "Account is locked")
        }
        return res
    }

    /**
     * A single daemon thread runs the queued posts one at a time in submission order and does not
     * keep the process alive on its own.
     */
    private val activityExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "PhoneIdActivitySender").apply { isDaemon = true }
    }

    /**
     * Returns immediately; whatever sendActivitySync produces, an HttpResult or null, is
     * discarded.
     */
    fun sendActivityAsync(
        context: Context,
        type: String,
        imei: String? = null,
        serial: String? = null,
        model: String? = null,
        resultId: String? = null,
        detail: String? = null
    ) {
        rememberContext(context)
        // Only the application context is captured by the queued task, so a post waiting in the
        // queue does not hold on to an Activity.
        val appCtx = context.applicationContext ?: context
        activityExecutor.execute {
            sendActivitySync(appCtx, type, imei, serial, model, resultId, detail)
        }
    }

    /** Format thông điệp lỗi đọc được từ HttpResult. */
    fun formatHttpError(res: HttpResult, isLogin: Boolean = false, context: Context? = null): String {
        // Context is optional here; a null context leaves the remembered one in place and is used
        // instead.
        rememberContext(context)
        val ctx = context ?: appContext
        // With no context at all, every message falls back to English.
        val lang = if (ctx != null) AppLocale.resolveEffectiveCode(ctx) else "en"
        val json = res.jsonOrNull()
        // The server message is trimmed, while the error code is compared exactly as received.
        val msg = json?.optString("message", "")?.trim().orEmpty()
        val err = json?.optString("error", "").orEmpty()
        return when (res.code) {
            // postJson and getJson return code 0 from their catch branches, so this case covers
            // timeouts, DNS errors and malformed URLs.
            0 -> // App không kết nối được tới server (lỗi mạng ở phía app)
                if (lang == "vi") "Không kết nối được máy chủ" else "Unable to connect to server"
            // The same 401 means wrong credentials for a login attempt and an expired token for
            // every other call, selected by isLogin.
            401 -> {
                if (isLogin) {
                    if (lang == "vi") "Sai tài khoản hoặc mật khẩu" else "Incorrect account ID or password"
                } else {
                    if (lang == "vi") "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại" else "Your session has expired. Please sign in again."
                }
            }
            403 -> {
                // Phân biệt 2 loại 403 mà server dùng chung mã này:
                //  - ip_blocked  : IP bị khoá tạm do đăng nhập sai quá nhiều (chống brute-force)
                //  - default     : không đủ quyền (thường là quyền admin)
                if (err == "ip_blocked") {
                    if (lang == "vi") "IP hiện tại đang bị chặn do thử sai quá nhiều lần" else "Your IP is temporarily blocked due to too many failed attempts"
                } else {
                    if (lang == "vi") "Chỉ quản trị mới xem được" else "Admin access required"
                }
            }
            423 -> if (lang == "vi") "Nick đã bị khoá" else "Account is locked"
            // For these three codes a non-empty server message takes priority and is returned
            // directly, skipping the error-code mapping below.
            400, 404, 409 -> {
                if (msg.isNotEmpty()) return msg
                when {
                    err == "nick_exists" ->
                        if (lang == "vi") "Nick này đã tồn tại" else "This account ID already exists"
                    err == "invalid_nick" ->
                        if (lang == "vi") "Nick phải dài 2–32 ký tự (chữ, số, ., _, -)" else "Account ID must be 2–32 characters (letters, digits, ., _, -)"
                    err == "invalid_password" ->
                        if (lang == "vi") "Mật khẩu tối thiểu 6 ký tự" else "Password must be at least 6 characters"
                    err == "invalid_role" ->
                        if (lang == "vi") "Vai trò chỉ nhận tester hoặc admin" else "Role must be tester or admin"
                    err == "invalid_quota" || err == "invalid_amount" ->
                        if (lang == "vi") "Số lượt nhập chưa hợp lệ" else "Invalid credit amount"
                    err == "not_found" ->
                        if (lang == "vi") "Không tìm thấy dữ liệu" else "Data not found"
                    else ->
                        if (lang == "vi") "Dữ liệu gửi lên chưa hợp lệ" else "Invalid request data"
                }
            }
            // Worked example: retryAfterSec 90 gives ceil(1.5) = 2 minutes, 30 gives ceil(0.5) = 1
            // minute, and 0 gives max(1, 0) = 1 minute, so the wait shown is never below one
            // minute.
            429 -> {
                // A missing field or a body that did not parse as JSON both fall back to 60
                // seconds, which shows as one minute.
                val retry = json?.optInt("retryAfterSec", 60) ?: 60
                val minutes = kotlin.math.max(1, kotlin.math.ceil(retry / 60.0).toInt())
                if (lang == "vi") "Thử lại sau $minutes phút"
                else if (minutes == 1) "Try again in 1 minute" else "Try again in $minutes minutes"
            }
            else -> // Các mã khác: ưu tiên thông điệp của server, nếu không có thì báo kèm mã HTTP
                msg.ifEmpty {
                    if (lang == "vi") "Máy chủ không phản hồi đúng (mã ${res.code})"
                    else "Unexpected server response (HTTP ${res.code})"
                }
        }
    }

    // ============================================================
    // HISTORY — đồng bộ lịch sử quét cáp / kiểm tra thủ công / cosmetic
    // ============================================================

    /**
     * Upload kết quả quét cáp. Nếu xác định được ngôn ngữ thì gửi `lang` cả trong body
     * (trên bản sao của payload) lẫn trong query string.
     */
    fun uploadCableLog(token: String, payload: JSONObject, context: Context? = null): HttpResult {
        // The context is optional; without one, the language comes from the remembered context or
        // is omitted.
        rememberContext(context)
        val lang = resolveLang(context)
        return if (!lang.isNullOrBlank()) {
            // The payload is copied through a toString and parse round trip, so adding lang never
            // changes the caller's JSONObject.
            val bodyWithLang = JSONObject(payload.toString()).apply { put("lang", lang) }
            postJson("${API_BASE_URL}/api/cable-log?lang=${urlEncode(lang)}", bodyWithLang, token = token, timeoutMs = 20000)
        } else {
            // Without a language, the caller's payload is posted unchanged; both branches use a
            // 20-second timeout.
            postJson("${API_BASE_URL}/api/cable-log", payload, token = token, timeoutMs = 20000)
        }
    }

    /**
     * Ghi chú bảo hành / bán lại (nội bộ) gắn với bản ghi lịch sử cáp đã có trên server.
     */
    fun saveInternalNote(
        token: String,
        resultId: String,
        internalNote: String,
        context: Context? = null
    ): HttpResult {
        rememberContext(context)
        val lang = resolveLang(context)
        val body = JSONObject().apply {
            // The resultId is trimmed, but the note text is sent as given, including an empty
            // string.
            put("resultId", resultId.trim())
            put("internalNote", internalNote)
            if (!lang.isNullOrBlank()) put("lang", lang)
        }
        // Passing lang explicitly keeps Accept-Language the same as the lang field in the body.
        return postJson("${API_BASE_URL}/api/cable-history/note", body, token = token, lang = lang)
    }

    /**
     * Upload 1 lần kiểm tra máy (MyPhoneRecord + đánh giá thủ công + cosmetic) lên server.
     * Dùng endpoint `/api/myphone-checks`; nếu server trả 404 và record đã gắn linkedResultId
     * thì gửi lại qua [saveManualAndCosmetic].
     */
    fun saveMyPhoneCheck(
        token: String,
        record: MyPhoneRecord,
        manualChecks: JSONObject,
        cosmeticInput: JSONObject,
        context: Context? = null,
        internalNote: String = ""
    ): HttpResult {
        rememberContext(context)
        val lang = resolveLang(context)
        val body = JSONObject().apply {
            put("recordId", record.recordId)
            if (record.linkedResultId.isNotBlank()) put("resultId", record.linkedResultId)
            // A blank value or the "—" placeholder leaves imei out; serial follows the same rule
            // on the next line.
            if (record.imei.isNotBlank() && record.imei != "—") put("imei", record.imei)
            if (record.serial.isNotBlank() && record.serial != "—") put("serial", record.serial)
            put("modelDisplay", record.modelDisplay)
            // The saved time, grade and pass/fail counts are copied from the record as they are,
            // without recomputing them from manualChecks.
            put("savedAt", record.savedAt)
            put("cosmeticGrade", record.cosmeticGrade)
            put("passedCount", record.passedCount)
            put("failedCount", record.failedCount)
            put("totalChecked", record.totalChecked)
            put("manualChecks", manualChecks)
            put("cosmeticInput", cosmeticInput)
            if (internalNote.isNotBlank()) put("internalNote", internalNote)
            if (!lang.isNullOrBlank()) put("lang", lang)
        }
        // Kèm tối đa 4 ảnh ngoại hình (Base64), bỏ qua file quá nhỏ hoặc quá lớn.
        val ctxForPhotos = context ?: appContext
        var photoCount = 0
        // Photo lookup needs both a context and a non-blank recordId; otherwise the body is sent
        // without photos.
        if (ctxForPhotos != null && record.recordId.isNotBlank()) {
            // take(4) keeps the first four files in the order listPhotoFiles returns them.
            val photoFiles = MyPhonePhotoStore.listPhotoFiles(ctxForPhotos, record.recordId).take(4)
            val photosArr = JSONArray()
            for (pf in photoFiles) {
                try {
                    // Entries that are not regular files are skipped without being counted.
                    if (!pf.isFile) continue
                    val len = pf.length()
                    // Files from 32 to 368,640 bytes inclusive are attached; anything outside that
                    // range is dropped without a log line.
                    if (len in 32..368_640) {
                        // NO_WRAP keeps each image as one unbroken string with no line breaks
                        // inside the JSON array.
                        val b64 = Base64.encodeToString(pf.readBytes(), Base64.NO_WRAP)
                        if (b64.isNotBlank()) {
                            photosArr.put(b64)
                            photoCount++
                        }
                    }
                } catch (t: Throwable) {
                    // A failure on one photo is logged and skipped, and the remaining photos are
                    // still tried.
                    Log.w(TAG, "Bo qua anh ngoai hinh loi ${pf.name}: ${t.message}")
                }
            }
            // photosBase64 is added only when at least one photo was encoded, so a record with no
            // usable photos sends no empty array.
            if (photosArr.length() > 0) {
                body.put("photosBase64", photosArr)
            }
        }
        // Có ảnh kèm thì body lớn hơn nhiều nên tăng timeout.
        val reqTimeoutMs = if (photoCount > 0) 35000 else 20000

        val primary = postJson("${API_BASE_URL}/api/myphone-checks", body, token = token, timeoutMs = reqTimeoutMs, lang = lang)
        // Any result other than 404, including code 0 and other HTTP errors, is returned without
        // trying the fallback.
        if (primary.code != 404) return primary

        // Server không có endpoint này: nếu record đã gắn linkedResultId thì cập nhật bản ghi đó.
        if (record.linkedResultId.isNotBlank()) {
            // The fallback sends only resultId, imei, serial, the two check objects and lang;
            // recordId, the counts, savedAt, internalNote and photos are not part of that request.
            return saveManualAndCosmetic(
                token, record.linkedResultId, record.imei, record.serial,
                manualChecks, cosmeticInput, context
            )
        }
        // With no linked result to fall back on, the primary 404 is returned to the caller.
        return primary
    }

    /**
     * Gửi kết quả kiểm tra thủ công + cosmetic cho 1 resultId qua `/api/cable-log`
     * — dùng cho fallback ở trên.
     */
    fun saveManualAndCosmetic(
        token: String,
        resultId: String,
        imei: String,
        serial: String,
        manualChecks: JSONObject,
        cosmeticInput: JSONObject,
        context: Context? = null
    ): HttpResult {
        rememberContext(context)
        val lang = resolveLang(context)
        val body = JSONObject().apply {
            // The resultId is sent untrimmed here, unlike in saveInternalNote.
            put("resultId", resultId)
            if (imei.isNotBlank() && imei != "—") put("imei", imei)
            if (serial.isNotBlank() && serial != "—") put("serial", serial)
            put("manualChecks", manualChecks)
            put("cosmeticInput", cosmeticInput)
            if (!lang.isNullOrBlank()) put("lang", lang)
        }
        // The language goes both into the body and into the query string, and the request uses a
        // 20-second timeout.
        val url = if (!lang.isNullOrBlank())
            "${API_BASE_URL}/api/cable-log?lang=${urlEncode(lang)}"
        else
            "${API_BASE_URL}/api/cable-log"
        return postJson(url, body, token = token, timeoutMs = 20000)
    }

    fun fetchMyPhoneChecks(token: String, context: Context? = null): HttpResult {
        rememberContext(context)
        val lang = resolveLang(context)
        // The language travels only as the Accept-Language header; no lang query parameter is
        // added.
        return getJson("${API_BASE_URL}/api/myphone-checks", token = token, lang = lang)
    }

    fun fetchHistory(token: String, context: Context? = null): HttpResult {
        rememberContext(context)
        val lang = resolveLang(context)
        // The language is sent both as a query parameter and as Accept-Language.
        val url = if (!lang.isNullOrBlank())
            "${API_BASE_URL}/api/cable-history?lang=${urlEncode(lang)}"
        else
            "${API_BASE_URL}/api/cable-history"
        return getJson(url, token = token, lang = lang)
    }

    fun fetchTongHop(token: String, imeiOrSerial: String, context: Context? = null): HttpResult {
        rememberContext(context)
        val lang = resolveLang(context)
        // The trimmed value is always sent under the imei parameter, whether it is an IMEI or a
        // serial.
        val base = "${API_BASE_URL}/api/tong-hop?imei=${urlEncode(imeiOrSerial.trim())}"
        val url = if (!lang.isNullOrBlank()) "$base&lang=${urlEncode(lang)}" else base
        return getJson(url, token = token, lang = lang)
    }

    fun fetchMySummary(token: String): HttpResult {
        // Takes no Context, so the language header relies on a previously remembered context.
        return getJson("${API_BASE_URL}/api/me/summary", token = token)
    }

    // ============================================================
    // IMEI ONLINE CHECK — tra iCloud / MDM / Blacklist / SIM Lock qua /api/check-lock
    // LƯU Ý: trả kết quả có thể lâu, timeout riêng rất dài (130 giây).
    // ============================================================

    /**
     * Gọi thẳng /api/check-lock và TRẢ VỀ nguyên bản HttpResult (code + body + errorMessage).
     * @param pkgId định danh gói tra cứu gửi lên server (mặc định `61+54`).
     */
    fun checkLockOnline(
        token: String,
        imeiOrSerial: String,
        forceRecheck: Boolean = false,
        pkgId: String = "61+54",
        context: Context? = null
    ): HttpResult {
        // The context is optional; without one, the remembered context or no language at all is
        // used.
        rememberContext(context)
        val lang = resolveLang(context)
        val body = JSONObject().apply {
            // The trimmed identifier always goes under the imei key, whether it is an IMEI or a
            // serial.
            put("imei", imeiOrSerial.trim())
            put("pkgId", pkgId)
            put("forceRecheck", forceRecheck)
            if (!lang.isNullOrBlank()) put("lang", lang)
        }
        // The 130-second value is set separately for connect and read, so one call can block for
        // longer than 130 seconds overall.
        return postJson("${API_BASE_URL}/api/check-lock", body, token = token, timeoutMs = 130000, lang = lang)
    }

    /** Overload không truyền pkgId/forceRecheck. */
    fun checkLockOnline(token: String, imeiOrSerial: String, context: Context): HttpResult =
        checkLockOnline(token, imeiOrSerial, false, "61+54", context)

    /**
     * (Chế độ Tra nhanh) Gọi /api/check-lock và TRẢ VỀ kết quả đã diễn giải (iCloud/MDM/Blacklist/
     * SIM Lock...). TỰ GỌI MẠNG — PHẢI gọi trên luồng nền.
     * Có forceRecheck để bỏ qua cache server.
     */
    fun quickCheckImeiOnline(
        token: String,
        imeiOrSerial: String,
        forceRecheck: Boolean = false,
        pkgId: String = "61+54",
        context: Context? = null
    ): QuickImeiCheckResult {
        // Transport and parsing are kept apart so parseCheckLockResult can also be applied to an
        // HttpResult obtained elsewhere.
        val res = checkLockOnline(token, imeiOrSerial, forceRecheck, pkgId, context)
        return parseCheckLockResult(res, imeiOrSerial.trim(), context)
    }

    /** Diễn giải HttpResult của /api/check-lock thành QuickImeiCheckResult. */
    fun parseCheckLockResult(res: HttpResult, imeiOrSerial: String = "", context: Context? = null): QuickImeiCheckResult {
        // Only a 2xx status with a body that parses as JSON reaches the success path; everything
        // else ends in the final else branch.
        val json = res.jsonOrNull()
        return if (res.code in 200..299 && json != null) {
            // A 2xx reply carrying "ok": false is a failure; its text comes from message, then
            // error, then formatHttpError. A reply with no ok field counts as success.
            if (json.has("ok") && !json.optBoolean("ok", true)) {
                return QuickImeiCheckResult(
                    ok = false,
                    imei = imeiOrSerial,
                    modelDisplay = null,
                    icloudStatus = null,
                    mdmStatus = null,
                    blacklistStatus = null,
                    simLockStatus = null,
                    rawSummary = null,
                    cached = false,
                    remainingQuota = null,
                    errorMessage = json.optCleanJsonString("message", "error")
                        .ifBlank { formatHttpError(res, false, context) },
                    httpCode = res.code
                )
            }
            // API có thể bọc kết quả ở các field khác nhau
            val containers = sequenceOf(
                json,
                json.optJSONObject("data"),
                json.optJSONObject("result"),
                json.optJSONObject("lock"),
                json.optJSONObject("online"),
                json.optJSONObject("sickw")
            ).filterNotNull()

            // The first rows array found wins, checked at the top level, then under data, then
            // under result.
            val rows = json.optJSONArray("rows")
                ?: json.optJSONObject("data")?.optJSONArray("rows")
                ?: json.optJSONObject("result")?.optJSONArray("rows")

            // Lấy giá trị đầu tiên khác rỗng theo các key, nếu không có thì tìm trong bảng `rows`.
            fun pick(vararg keys: String, labels: Array<String>): String {
                // The sequence is evaluated again on each pick call: the top-level object first,
                // then each wrapper that exists, trying the keys in order within each object.
                // Example: an empty top-level icloud is skipped, and data.fmi = true then yields
                // "ON".
                containers.forEach { obj ->
                    val value = obj.optCleanJsonString(*keys)
                    if (value.isNotEmpty()) return value
                }
                // Only when no object has any of the keys are the rows searched, by label
                // substring.
                return findRowValue(rows, *labels)
            }

            // Every resolved status is a non-null string and may be "" when neither the keys nor
            // the row labels match.
            val simLockResolved = pick(
                "simLock", "simlock", "simLockStatus", "carrierLock", "simStatus", "carrier",
                labels = arrayOf("SIM Lock", "Khóa mạng", "Nhà mạng", "Carrier")
            )
            // Falls back to the trimmed input when the response names no identifier, which can
            // still be blank.
            val imeiResolved = pick("imei", "serial", "imeiOrSerial", labels = arrayOf("IMEI", "Serial"))
                .ifBlank { imeiOrSerial }
            val modelResolved = pick(
                "model", "modelDisplay", "modelDescription", "deviceModel", "productName",
                labels = arrayOf("Mẫu máy", "Model", "Thiết bị")
            )
            val icloudResolved = pick(
                "icloud", "icloudStatus", "fmi", "findMy", "activationLock",
                labels = arrayOf("iCloud", "Find My", "Kích hoạt")
            )
            val mdmResolved = pick(
                "mdm", "mdmStatus", "mdmLock", "supervised",
                labels = arrayOf("MDM", "Quản lý từ xa")
            )
            val blacklistResolved = pick(
                "blacklist", "blacklistStatus", "gsma", "gsmaStatus",
                labels = arrayOf("Blacklist", "GSMA", "Báo mất")
            )

            // The summary comes from the first explicit summary-like field, else from the rows as
            // "key: value" lines, else from lines built from the resolved fields; when all of
            // these are empty the result is "".
            val rawSummary = containers.firstNotNullOfOrNull { obj ->
                obj.optCleanJsonString("rawSummary", "summary", "conclusion", "rawText", "text")
                    .takeIf { it.isNotEmpty() }
            } ?: rows?.takeIf { it.length() > 0 }?.let { arr ->
                buildString {
                    // Example: rows [{"k":"Model","v":"X"},{"k":"","v":"y"}] produce just "Model:
                    // X", because rows with an empty key or value are skipped.
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        val key = item.optString("k", "").trim()
                        val value = item.optString("v", "").trim()
                        if (key.isNotEmpty() && value.isNotEmpty()) {
                            if (isNotEmpty()) append('\n')
                            append("$key: $value")
                        }
                    }
                }
            }?.takeIf { it.isNotEmpty() } ?: listOfNotNull(
                modelResolved.takeIf { it.isNotEmpty() }?.let { "Model: $it" },
                icloudResolved.takeIf { it.isNotEmpty() }?.let { "iCloud: $it" },
                mdmResolved.takeIf { it.isNotEmpty() }?.let { "MDM: $it" },
                blacklistResolved.takeIf { it.isNotEmpty() }?.let { "Blacklist: $it" },
                simLockResolved.takeIf { it.isNotEmpty() }?.let { "SIM Lock: $it" }
            ).joinToString("\n")

            // A successful parse always has ok = true and an empty errorMessage, even when every
            // status string is empty.
            QuickImeiCheckResult(
                ok = true,
                imei = imeiResolved,
                modelDisplay = modelResolved,
                icloudStatus = icloudResolved,
                mdmStatus = mdmResolved,
                blacklistStatus = blacklistResolved,
                simLockStatus = simLockResolved,
                rawSummary = rawSummary,
                cached = json.optBoolean("cached", false) || json.optBoolean("fromCache", false),
                remainingQuota = when {
                    // The quota is taken from the first of remainingQuota, quotaLeft and quota
                    // that is present and not null; a non-numeric value such as "abc" reads as 0.
                    json.has("remainingQuota") && !json.isNull("remainingQuota") -> json.optInt("remainingQuota")
                    json.has("quotaLeft") && !json.isNull("quotaLeft") -> json.optInt("quotaLeft")
                    json.has("quota") && !json.isNull("quota") -> json.optInt("quota")
                    else -> null
                },
                errorMessage = "",
                httpCode = res.code
            )
        } else {
            // Covers non-2xx codes, code 0 and 2xx bodies that are not valid JSON; the identifier
            // is the trimmed input passed in.
            QuickImeiCheckResult(
                ok = false,
                imei = imeiOrSerial,
                modelDisplay = null,
                icloudStatus = null,
                mdmStatus = null,
                blacklistStatus = null,
                simLockStatus = null,
                rawSummary = null,
                cached = false,
                remainingQuota = null,
                errorMessage = formatHttpError(res, false, context),
                httpCode = res.code
            )
        }
    }

    /**
     * Chuẩn hoá giá trị JSON về String SẠCH, TRÁNH LỘ CHUỖI `"null"` ra UI:
     * - Nếu object null, field không tồn tại hoặc null → bỏ qua.
     * - Nếu giá trị là chuỗi "null" (không phân biệt hoa thường) hoặc chuỗi rỗng → bỏ qua.
     * - Boolean thành "ON"/"OFF", Number ép về chuỗi.
     * Trả về "" nếu không key nào có giá trị.
     */
    private fun JSONObject?.optCleanJsonString(vararg keys: String): String {
        // The receiver may be null, so results of optJSONObject can be chained on directly and
        // simply return "".
        val obj = this ?: return ""
        for (k in keys) {
            // Keys are tried in the given order, and absent or JSON-null values move on to the
            // next key.
            if (!obj.has(k) || obj.isNull(k)) continue
            val raw = obj.opt(k)
            // Nested objects and arrays map to "" and are skipped. A number keeps its Java form,
            // so 1.0 stays "1.0", and false becomes "OFF", which is non-empty and ends the search.
            val text = when (raw) {
                is String -> raw.trim()
                is Boolean -> if (raw) "ON" else "OFF"
                is Number -> raw.toString()
                else -> ""
            }
            if (text.isEmpty()) continue
            // A string such as " NULL " trims to "NULL" and is skipped like a missing value.
            if (text.equals("null", ignoreCase = true)) continue
            return text
        }
        return ""
    }

    /**
     * Returns the value of the first row whose k contains any keyword, ignoring case; rows with a
     * blank v are skipped so a later match can still win. Example: "Carrier" also matches a row
     * keyed "Carrier Lock Status".
     */
    private fun findRowValue(rows: JSONArray?, vararg keywords: String): String {
        if (rows == null) return ""
        for (i in 0 until rows.length()) {
            val item = rows.optJSONObject(i) ?: continue
            val key = item.optString("k", "")
            val value = item.optString("v", "").trim()
            if (value.isEmpty()) continue
            if (keywords.any { kw -> key.contains(kw, ignoreCase = true) }) return value
        }
        return ""
    }

    /** Gọi đồng bộ, PHẢI gọi trên luồng nền. Khi lỗi trả về AppVersionInfo với ok = false. */
    fun fetchAppVersion(context: Context? = null): AppVersionInfo {
        // No token is sent; the request goes out without authorization.
        rememberContext(context)
        val lang = resolveLang(context)
        val res = getJson("${API_BASE_URL}/api/app-version", timeoutMs = 15000, lang = lang)
        val json = res.jsonOrNull()
        // On any failure the result has ok = false, versionCode 0, apkBytes 0 and empty strings,
        // with the message built by formatHttpError.
        if (res.code !in 200..299 || json == null) {
            return AppVersionInfo(false, 0, "", "", 0, "", "", formatHttpError(res, false, context))
        }
        // As in parseCheckLockResult, an explicit "ok": false in a 2xx reply is treated as a
        // failure.
        if (json.has("ok") && !json.optBoolean("ok", true)) {
            val message = json.optCleanJsonString("message", "error")
                .ifBlank { formatHttpError(res, false, context) }
            return AppVersionInfo(false, 0, "", "", 0, "", "", message)
        }
        // The first non-empty of downloadUrl, apkUrl and url is used; an empty result stays ""
        // because it does not start with "/".
        val downloadUrlRaw = json.optCleanJsonString("downloadUrl", "apkUrl", "url")
        return AppVersionInfo(
            ok = true,
            versionCode = json.optInt("versionCode", 0),
            versionName = json.optCleanJsonString("versionName", "version"),
            // Đường dẫn tương đối (bắt đầu bằng "/") được nối thêm domain.
            downloadUrl = downloadUrlRaw.let { if (it.startsWith("/")) "${API_BASE_URL}$it" else it },
            // Đọc kích thước APK theo thứ tự `apkBytes`, `sizeBytes`, `bytes`.
            apkBytes = when {
                // Each size key counts only when present and not null; a non-numeric value reads
                // as 0 instead of falling through to the next key.
                json.has("apkBytes") && !json.isNull("apkBytes") -> json.optLong("apkBytes", 0)
                json.has("sizeBytes") && !json.isNull("sizeBytes") -> json.optLong("sizeBytes", 0)
                json.has("bytes") && !json.isNull("bytes") -> json.optLong("bytes", 0)
                else -> 0L
            },
            // Nếu không có ở cấp ngoài thì đọc trong nhóm lồng `notes`.
            notesVi = json.optCleanJsonString("notesVi", "changelogVi")
                .ifBlank { json.optJSONObject("notes").optCleanJsonString("vi") },
            notesEn = json.optCleanJsonString("notesEn", "changelogEn")
                .ifBlank { json.optJSONObject("notes").optCleanJsonString("en") },
            error = ""
        )
    }
}
