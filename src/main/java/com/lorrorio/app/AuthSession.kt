/*
 * Keeps one process-wide login session (token, nick, role) in private SharedPreferences.
 * saveSession and clear write asynchronously through apply. The getters fall back to empty or
 * "tester" defaults, and invalidate clears the session before notifying the static
 * onSessionInvalidated listener.
 */
package com.lorrorio.app

import android.content.Context
import android.content.SharedPreferences

/** Lưu token, nickname và role của phiên đăng nhập trong SharedPreferences. */
class AuthSession private constructor(context: Context) {

    /**
     * Prefers applicationContext so the long-lived singleton holds no shorter-lived context.
     */
    private val prefs: SharedPreferences = (context.applicationContext ?: context)
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun saveSession(token: String, nick: String, role: String) {
        prefs.edit()
            .putString(KEY_TOKEN, token.trim())
            .putString(KEY_NICK, nick.trim())
            .putString(KEY_ROLE, role.trim().ifEmpty { "tester" })
            .apply()
    }

    fun getToken(): String = prefs.getString(KEY_TOKEN, "") ?: ""

    fun getNick(): String = prefs.getString(KEY_NICK, "") ?: ""

    fun getRole(): String = prefs.getString(KEY_ROLE, "tester") ?: "tester"

    /**
     * Tokens are trimmed on save, so a whitespace-only token counts as logged out.
     */
    fun isLoggedIn(): Boolean = getToken().isNotBlank()

    @Synchronized
    fun clear() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_NICK).remove(KEY_ROLE).apply()
    }

    /** Xoá session rồi gọi onSessionInvalidated (nếu có) với lý do. */
    fun invalidate(reasonMessage: String) {
        clear()
        // The clear is queued first; if the listener is null, nothing is notified.
        onSessionInvalidated?.invoke(reasonMessage)
    }

    companion object {
        private const val PREFS_NAME = "phoneid_auth_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_NICK = "nick"
        private const val KEY_ROLE = "role"

        @Volatile
        private var instance: AuthSession? = null

        /** Callback được gọi khi session bị huỷ qua invalidate(). */
        @Volatile
        var onSessionInvalidated: ((String) -> Unit)? = null

        fun getInstance(context: Context): AuthSession {
            return instance ?: synchronized(this) {
                // The instance is rechecked under the lock, and context arguments on later calls
                // are ignored.
                instance ?: AuthSession(context).also { instance = it }
            }
        }
    }
}
