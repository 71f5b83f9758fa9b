/*
 * Passes a text field's complete text to a callback after each edit and ignores the before and
 * during notifications.
 */
package com.lorrorio.app

import android.text.Editable
import android.text.TextWatcher

class NoteInputWatcher internal constructor(
    internal val onInternalNoteChanged: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null Editable arrives as an empty string, so the callback never receives null.
        onInternalNoteChanged(s?.toString().orEmpty())
    }
}
