/*
 * Keeps check results in a per-file queue on disk until they upload, and keeps a capped JSON cache
 * of display rows for history. enqueue writes a payload tagged with a hashed owner key, and
 * flushQueue or a direct caller passes each payload to uploadOne. On success uploadOne deletes the
 * queue file and moves the result into the cache. All queue and cache file access, plus the set of
 * in-flight result ids, is shared state guarded by ioLock, while flushLock lets only one flush run
 * at a time. Small per-result mode and boot-capture tags live in SharedPreferences.
 */
package com.lorrorio.app

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ResultQueueManager private constructor(context: Context) {
    /**
     * Falls back to the given context when applicationContext is null. Otherwise the process-wide
     * singleton keeps the application context rather than whichever component created it.
     */
    private val appContext: Context = context.applicationContext ?: context
    private val queueDir: File = File(appContext.filesDir, "queue")
    private val cacheFile: File = File(appContext.filesDir, "history_cache.json")
    /**
     * Guards every read and write of the queue directory and cache file, and the inFlightResultIds
     * set.
     */
    private val ioLock = Any()
    /**
     * Held for a whole flushQueue run, so two flushes never walk the queue together; uploadOne
     * alone does not take it.
     */
    private val flushLock = Any()
    /**
     * Result ids whose upload is running now; uploadOne adds and removes them to reject a second
     * concurrent upload of the same id.
     */
    private val inFlightResultIds = HashSet<String>()
    /**
     * Holds both the quick/full mode tags and the boot-capture tags; the latter use a "boot:" key
     * prefix so the two kinds never collide.
     */
    private val modePrefs by lazy {
        appContext.getSharedPreferences("phoneid_check_modes", Context.MODE_PRIVATE)
    }

    init {
        if (!queueDir.exists()) queueDir.mkdirs()
    }

    companion object {
        private const val MAX_CACHE_ITEMS = 50
        private const val META_OWNER_KEY = "_queueOwnerKey"
        @Volatile private var instance: ResultQueueManager? = null
        /**
         * Double-checked locking on the volatile field; after the first call the context argument
         * is ignored.
         */
        fun getInstance(context: Context): ResultQueueManager {
            return instance ?: synchronized(this) {
                instance ?: ResultQueueManager(context).also { instance = it }
            }
        }
    }

    /**
     * Prefers the nick over the token, and lowercases and trims the nick so case or spacing
     * differences map to one owner. Example: nick " Ab1 " becomes "nick:ab1", which is then
     * hashed. Returns "" when both are empty.
     */
    private fun currentOwnerKey(): String {
        val session = AuthSession.getInstance(appContext)
        val nick = session.getNick().trim().lowercase(Locale.ROOT)
        val token = session.getToken().trim()
        val raw = when {
            nick.isNotEmpty() -> "nick:$nick"
            token.isNotEmpty() -> "tok:$token"
            else -> return ""
        }
        return sha256Prefix(raw)
    }

    /**
     * Hex-encodes the first 12 digest bytes, two digits each, so the key is 24 characters long.
     */
    private fun sha256Prefix(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(24)
        for (i in 0 until minOf(12, digest.size)) {
            sb.append(String.format("%02x", digest[i]))
        }
        return sb.toString()
    }

    /**
     * Payloads without an owner tag count as everyone's. Tagged payloads never match when nobody
     * is signed in, and otherwise match only an identical key.
     */
    private fun belongsToCurrentOwner(payload: JSONObject, activeOwnerKey: String): Boolean {
        val itemOwner = payload.optString(META_OWNER_KEY, "").trim()
        if (itemOwner.isEmpty()) return true
        if (activeOwnerKey.isEmpty()) return false
        return itemOwner == activeOwnerKey
    }

    /**
     * Returns the same object when there is no tag; otherwise it works on a copy, so the caller's
     * payload keeps its tag.
     */
    private fun stripQueueMeta(payload: JSONObject): JSONObject {
        if (!payload.has(META_OWNER_KEY)) return payload
        return JSONObject(payload.toString()).apply {
            remove(META_OWNER_KEY)
        }
    }

    /** Persist a single result payload to the queue directory. */
    fun enqueue(resultId: String, payload: JSONObject): File {
        synchronized(ioLock) {
            if (!queueDir.exists()) queueDir.mkdirs()
            // Copies the payload so adding the owner tag does not change the caller's object.
            val toStore = JSONObject(payload.toString())
            val ownerKey = currentOwnerKey()
            if (ownerKey.isNotEmpty()) {
                toStore.put(META_OWNER_KEY, ownerKey)
            }
            val serialized = toStore.toString()
            // The result id becomes the file name, so enqueuing the same id again replaces the
            // earlier file.
            val target = File(queueDir, "$resultId.json")
            val tmp = File(queueDir, "$resultId.json.tmp")
            // Writes to a temp file and renames, so readers rarely see a half-written .json. If
            // the rename fails, the target is written directly and the temp file is removed.
            tmp.writeText(serialized, Charsets.UTF_8)
            if (!tmp.renameTo(target)) {
                target.writeText(serialized, Charsets.UTF_8)
                tmp.delete()
            }
            Log.i("PhoneID", "Queued resultId=$resultId at ${target.absolutePath}")
            return target
        }
    }

    /** Returns the number of queued result payloads belonging to the current owner. */
    fun pendingCount(): Int {
        // With no owner key the takeIf turns the list into null, so the count is 0, even for
        // untagged files.
        val ownerKey = currentOwnerKey()
        synchronized(ioLock) {
            return queueDir
                .listFiles { f -> f.isFile && f.name.endsWith(".json") }
                ?.takeIf { ownerKey.isNotEmpty() }
                ?.count { file ->
                    try {
                        val payload = JSONObject(file.readText(Charsets.UTF_8))
                        belongsToCurrentOwner(payload, ownerKey)
                    } catch (t: Throwable) {
                        Log.w("PhoneID", "Skip unreadable queued file ${file.name}: ${t.message}")
                        false
                    }
                }
                ?: 0
        }
    }

    /** Track whether a history entry was a quick check or full check. */
    fun rememberMode(resultId: String, mode: String) {
        if (resultId.isBlank() || (mode != "quick" && mode != "full")) return
        modePrefs.edit().putString(resultId, mode).apply()
    }

    fun modeFor(resultId: String): String =
        modePrefs.getString(resultId, "") ?: ""

    fun rememberBootCapture(resultId: String, status: String) {
        // Only these four statuses are stored; any other value, or a blank id, is silently
        // ignored.
        if (resultId.isBlank() || status !in setOf("ok", "empty", "timeout", "norestart")) return
        modePrefs.edit().putString("boot:$resultId", status).apply()
    }

    fun bootCaptureFor(resultId: String): String =
        modePrefs.getString("boot:$resultId", "") ?: ""

    /** Decode queue files as display rows, newest first. */
    fun listPendingDisplays(): List<CheckResultDisplay> {
        // Unlike pendingCount, an empty owner key still lists untagged files, because
        // belongsToCurrentOwner accepts them.
        val ownerKey = currentOwnerKey()
        val files = synchronized(ioLock) {
            queueDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
                ?.sortedByDescending { it.lastModified() }
                ?: emptyList()
        }
        // Files are read outside ioLock, so a file deleted by a concurrent upload just throws and
        // is dropped as null.
        return files.mapNotNull { f ->
            try {
                val payload = JSONObject(f.readText(Charsets.UTF_8))
                if (!belongsToCurrentOwner(payload, ownerKey)) return@mapNotNull null
                // Uses the payload's own resultId, falling back to the file name without ".json".
                val rid = payload.optString("resultId", f.nameWithoutExtension)
                CheckResultDisplay.computeLocalTentative(
                    appContext,
                    stripQueueMeta(payload),
                    rid
                )
            } catch (t: Throwable) {
                Log.w("PhoneID", "Failed to read queued file ${f.name}: ${t.message}")
                null
            }
        }
    }

    fun uploadOne(resultId: String, payload: JSONObject, isRetry: Boolean): UploadOutcome {
        val session = AuthSession.getInstance(appContext)
        val token = session.getToken()
        // A blank token ends the call before any network request or in-flight tracking.
        if (token.isBlank()) return UploadOutcome.Unauthorized
        val ownerKey = currentOwnerKey()
        if (!belongsToCurrentOwner(payload, ownerKey)) {
            Log.w("PhoneID", "Skip queued resultId=$resultId belonging to another account")
            return UploadOutcome.Failed("Account mismatch")
        }
        // add returns false when the id is already present, which marks a duplicate upload.
        val acquired = synchronized(ioLock) { inFlightResultIds.add(resultId) }
        if (!acquired) {
            Log.i("PhoneID", "Skip duplicate concurrent upload for resultId=$resultId")
            return UploadOutcome.Failed("Upload already in progress")
        }
        return try {
            val cleanPayload = stripQueueMeta(payload)
            // Picks Vietnamese or English text for the session messages below.
            val isVi = AppLocale.resolveEffectiveCode(appContext) == "vi"
            val res = ApiClient.uploadCableLog(token, cleanPayload, appContext)
            // Parsed once, only after the auth / lock / rate-limit codes are ruled out.
            val json by lazy { res.jsonOrNull() }
            when {
                res.code == 401 -> {
                    val msg = if (isVi)
                        "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại"
                    else "Your session has expired. Please sign in again."
                    // 401 and 423 both invalidate the session with a message, but only 423 returns
                    // Locked carrying that message.
                    session.invalidate(msg)
                    UploadOutcome.Unauthorized
                }
                res.code == 423 -> {
                    val msg = if (isVi) "Nick đã bị khoá" else "Account is locked"
                    session.invalidate(msg)
                    UploadOutcome.Locked(msg)
                }
                res.code == 429 -> UploadOutcome.RateLimited(ApiClient.formatHttpError(res, context = appContext))
                // Success needs HTTP 200, a parsable body and "ok": true; any other response,
                // including a 200 without ok, falls to the Failed branch.
                json.let { j ->
                    res.code == 200 && j != null && j.optBoolean("ok", false)
                } -> {
                    synchronized(ioLock) {
                        File(queueDir, "$resultId.json").takeIf { it.exists() }?.delete()
                    }
                    // The non-null assertion holds because the branch condition already required
                    // json to be non-null.
                    val display = CheckResultDisplay.fromServerResponse(
                        appContext,
                        cleanPayload,
                        json!!,
                        resultId
                    )
                    saveToLocalCache(display)
                    // Only retried uploads report activity, with blank imei, serial or productType
                    // sent as null.
                    if (isRetry) {
                        val ts = cleanPayload.optJSONObject("thongSo")
                        val imei = ts?.optString("imei", "")?.takeIf { it.isNotBlank() }
                        val serial = ts?.optString("serial", "")?.takeIf { it.isNotBlank() }
                        val productType = ts?.optString("productType", "")?.takeIf { it.isNotBlank() }
                        ApiClient.sendActivityAsync(
                            appContext,
                            "upload_retry",
                            imei,
                            serial,
                            productType,
                            resultId
                        )
                    }
                    Log.i("PhoneID", "Uploaded resultId=$resultId successfully")
                    UploadOutcome.Success(display)
                }
                else -> {
                    val errMsg = ApiClient.formatHttpError(res, context = appContext)
                    Log.w("PhoneID", "Upload failed for resultId=$resultId: $errMsg")
                    UploadOutcome.Failed(errMsg)
                }
            }
        } finally {
            // Runs on every exit path, including exceptions from the network call, so an id is
            // never left blocked.
            synchronized(ioLock) { inFlightResultIds.remove(resultId) }
        }
    }

    fun flushQueue(isRetry: Boolean = true): Int {
        synchronized(flushLock) {
            val ownerKey = currentOwnerKey()
            // Nothing is uploaded while no account is signed in.
            if (ownerKey.isEmpty()) return 0
            val files = synchronized(ioLock) {
                queueDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
                    ?.sortedBy { it.lastModified() }
                    ?: emptyList()
            }
            if (files.isEmpty()) return 0
            var uploadedCount = 0
            for (file in files) {
                val payload: JSONObject = synchronized(ioLock) {
                    // A file may vanish between listing and reading. That file, or one that fails
                    // to parse, is skipped and left on disk.
                    if (!file.exists()) return@synchronized null
                    try {
                        JSONObject(file.readText(Charsets.UTF_8))
                    } catch (t: Throwable) {
                        Log.w("PhoneID", "Corrupt queued file ${file.name}: ${t.message}")
                        null
                    }
                } ?: continue
                if (!belongsToCurrentOwner(payload, ownerKey)) continue

                val rid = payload.optString("resultId", file.nameWithoutExtension)
                // Unauthorized, Locked and RateLimited stop the whole flush, since later files
                // would meet the same response. Failed moves on to the next file. Example:
                // outcomes Success, Failed, RateLimited, with a fourth file never tried, return 1.
                when (val outcome = uploadOne(rid, payload, isRetry)) {
                    is UploadOutcome.Success -> uploadedCount++
                    is UploadOutcome.Unauthorized,
                    is UploadOutcome.Locked,
                    is UploadOutcome.RateLimited -> break
                    is UploadOutcome.Failed -> Unit
                }
            }
            return uploadedCount
        }
    }

    fun saveToLocalCache(display: CheckResultDisplay) {
        synchronized(ioLock) {
            // Drops any entry with the same result id, so re-saving moves it to the front instead
            // of duplicating it.
            val items = loadLocalCacheMutable().filterNot { it.resultId == display.resultId }.toMutableList()
            items.add(0, display)
            // Example: 50 cached items plus a new one gives 51, and the oldest item at index 50 is
            // cut.
            if (items.size > MAX_CACHE_ITEMS) {
                items.subList(MAX_CACHE_ITEMS, items.size).clear()
            }
            writeLocalCache(items)
        }
    }

    fun saveServerHistoryCache(items: List<CheckResultDisplay>) {
        synchronized(ioLock) {
            // Replaces the whole cache with at most the first 50 server items; locally added
            // entries are not merged.
            writeLocalCache(items.take(MAX_CACHE_ITEMS))
        }
    }

    fun clearLocalCache() {
        synchronized(ioLock) {
            writeLocalCache(emptyList())
        }
    }

    fun loadLocalCache(): List<CheckResultDisplay> {
        synchronized(ioLock) {
            return loadLocalCacheMutable()
        }
    }

    /**
     * Callers must already hold ioLock. A missing or unparsable file yields an empty list, and
     * non-object array entries are skipped.
     */
    private fun loadLocalCacheMutable(): MutableList<CheckResultDisplay> {
        if (!cacheFile.exists()) return mutableListOf()
        return try {
            val arr = JSONArray(cacheFile.readText(Charsets.UTF_8))
            mutableListOf<CheckResultDisplay>().apply {
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { add(CheckResultDisplay.fromCacheJson(appContext, it)) }
                }
            }
        } catch (_: Throwable) {
            mutableListOf()
        }
    }

    /**
     * Overwrites the cache file in place; a write error is only logged, so callers cannot tell the
     * save failed.
     */
    private fun writeLocalCache(items: List<CheckResultDisplay>) {
        try {
            val arr = JSONArray()
            items.forEach { arr.put(it.toCacheJson()) }
            cacheFile.writeText(arr.toString(), Charsets.UTF_8)
        } catch (t: Throwable) {
            Log.w("PhoneID", "Cannot write history cache: ${t.message}")
        }
    }

}
