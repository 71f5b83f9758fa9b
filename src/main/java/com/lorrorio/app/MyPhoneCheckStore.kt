/*
 * Keeps a capped, newest-first history of MyPhoneRecord entries in app-private storage, shared
 * through one lazily created instance per process. Each public operation except nowIsoUtc takes
 * ioLock, reads the whole array with readAllMutable, changes the list in memory and writes it back
 * with writeAll. Records are matched by recordId or linkedResultId. saveRecord and markSynced
 * apply local changes, while mergeServerRecords folds in server copies keyed by linkedResultId,
 * falling back to recordId.
 */
package com.lorrorio.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

/**
 * Local "My Phone" check history.
 *
 * Storage is a single JSON file, with a simple in-process lock around all read/write.
 * The cache is small (capped at [MAX_RECORDS] records) so a full read-modify-write per
 * mutation is acceptable. Read and write failures are logged, never thrown.
 */
class MyPhoneCheckStore private constructor(context: Context) {

    /**
     * The application context is preferred so the long-lived singleton does not hold a
     * shorter-lived context; the given context is used only if that is null.
     */
    private val appContext = context.applicationContext ?: context
    private val storeFile = File(appContext.filesDir, "myphone_checks.json")
    /**
     * Only this class takes this lock, so file access is serialized among its callers within one
     * process.
     */
    private val ioLock = Any()

    companion object {
        private const val MAX_RECORDS = 150

        @Volatile private var instance: MyPhoneCheckStore? = null

        fun getInstance(context: Context): MyPhoneCheckStore {
            // The volatile read skips locking once the instance is set, and the second check
            // inside synchronized stops two racing callers from both constructing one; the context
            // of later calls is ignored.
            return instance ?: synchronized(this) {
                instance ?: MyPhoneCheckStore(context).also { instance = it }
            }
        }

        fun nowIsoUtc(): String {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe;
            // output is UTC with millisecond precision.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(Date())
        }
    }

    /** Newest first. */
    fun listAll(): List<MyPhoneRecord> = synchronized(ioLock) { readAllMutable() }

    fun findByLinkedResultOrDevice(
        resultId: String,
        imei: String = "",
        serial: String = "",
    ): MyPhoneRecord? = synchronized(ioLock) {
        // Keys are tried in order resultId, IMEI, serial; a blank value or the placeholder "—"
        // skips that key. Since the list is newest first, firstOrNull returns the newest match.
        val all = readAllMutable()
        if (resultId.isNotBlank()) {
            all.firstOrNull { it.linkedResultId == resultId }?.let { return it }
        }
        if (imei.trim().isNotEmpty() && imei.trim() != "—") {
            all.firstOrNull { it.imei.equals(imei.trim(), ignoreCase = true) }?.let { return it }
        }
        if (serial.trim().isNotEmpty() && serial.trim() != "—") {
            all.firstOrNull { it.serial.equals(serial.trim(), ignoreCase = true) }?.let { return it }
        }
        null
    }

    fun saveRecord(record: MyPhoneRecord): MyPhoneRecord {
        synchronized(ioLock) {
            val all = readAllMutable()
            // Drops any entry sharing the new record's recordId or linkedResultId, so resaving
            // replaces rather than duplicates; blank ids never match.
            val without = all.filterNot {
                (record.recordId.isNotBlank() && it.recordId == record.recordId) ||
                    (record.linkedResultId.isNotBlank() && it.linkedResultId == record.linkedResultId)
            }.toMutableList()
            // Inserting at the head keeps newest-first order; with 151 entries, index 150 (the
            // oldest) is cleared.
            without.add(0, record)
            if (without.size > MAX_RECORDS) {
                without.subList(MAX_RECORDS, without.size).clear()
            }
            writeAll(without)
            return record
        }
    }

    fun markSynced(recordId: String, linkedResultId: String) {
        synchronized(ioLock) {
            val all = readAllMutable()
            var changed = false
            // Every matching record is flagged, not just the first, and the file is rewritten only
            // if something matched.
            val out = all.map { r ->
                if ((recordId.isNotBlank() && r.recordId == recordId) ||
                    (linkedResultId.isNotBlank() && r.linkedResultId == linkedResultId)
                ) {
                    changed = true
                    r.copy(synced = true)
                } else r
            }
            if (changed) writeAll(out)
        }
    }

    fun mergeServerRecords(serverItems: List<MyPhoneRecord>) {
        if (serverItems.isEmpty()) return
        synchronized(ioLock) {
            val local = readAllMutable()
            // Local records with both ids blank get no key and are left out of the rewritten file;
            // for duplicate keys the later, older entry wins.
            val byKey = LinkedHashMap<String, MyPhoneRecord>()
            for (r in local) {
                val k = r.linkedResultId.ifBlank { r.recordId }
                if (k.isNotBlank()) byKey[k] = r
            }
            for (s in serverItems) {
                val k = s.linkedResultId.ifBlank { s.recordId }
                if (k.isBlank()) continue
                val existing = byKey[k]
                // A local record is only replaced when it is already synced and the server copy is newer.
                if (existing != null) {
                    if (!existing.synced) continue
                    if (s.savedAt <= existing.savedAt) continue
                }
                val merged = if (existing != null) {
                    // The merged copy is stored as synced, and a blank server note or
                    // empty photo list falls back to the local values.
                    s.copy(
                        synced = true,
                        internalNote = s.internalNote.ifBlank { existing.internalNote },
                        photoPaths = if (s.photoPaths.isNotEmpty()) s.photoPaths else existing.photoPaths,
                    )
                } else s
                byKey[k] = merged
            }
            // Final order comes from savedAt descending, not insertion order, trimmed to
            // MAX_RECORDS.
            writeAll(byKey.values.sortedByDescending { it.savedAt }.take(MAX_RECORDS))
        }
    }

    fun clearAll() {
        synchronized(ioLock) { writeAll(emptyList()) }
    }

    private fun readAllMutable(): MutableList<MyPhoneRecord> {
        // A missing or unparsable file reads as empty, so the next write replaces it with only the
        // new data.
        if (!storeFile.exists()) return mutableListOf()
        return try {
            val arr = JSONArray(storeFile.readText(Charsets.UTF_8))
            val out = mutableListOf<MyPhoneRecord>()
            for (i in 0 until arr.length()) {
                // Array entries that are not objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                out.add(MyPhoneRecord.fromJson(o))
            }
            out
        } catch (t: Throwable) {
            Log.w("PhoneID", "Cannot read myphone_checks.json: ${t.message}")
            mutableListOf()
        }
    }

    private fun writeAll(items: List<MyPhoneRecord>) {
        try {
            val arr = JSONArray()
            for (item in items) arr.put(item.toJson())
            // The array is written to a temp file and renamed over the store; if renaming fails,
            // the store is written directly and the temp file removed.
            val tmp = File(storeFile.parentFile, "myphone_checks.json.tmp")
            tmp.writeText(arr.toString(), Charsets.UTF_8)
            if (!tmp.renameTo(storeFile)) {
                storeFile.writeText(arr.toString(), Charsets.UTF_8)
                tmp.delete()
            }
        } catch (t: Throwable) {
            Log.w("PhoneID", "Cannot write myphone_checks.json: ${t.message}")
        }
    }
}
