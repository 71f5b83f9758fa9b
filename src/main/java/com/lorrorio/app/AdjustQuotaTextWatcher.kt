/*
 * Recomputes the quota preview on each edit of the amount field, passing the add-or-subtract mode,
 * the account and the target view to ProfileAdminUi.updatePreview.
 */
package com.lorrorio.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

/** 调总额弹窗：数字变化时实时刷新预览 TextView */
internal class AdjustQuotaTextWatcher(
    private val amountInput: EditText,
    private val isAdd: Boolean,
    private val acc: AdminAccountItem,
    private val previewTv: TextView,
    private val vi: Boolean
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Only this callback acts, so the preview reads the text after the change has been applied.
     */
    override fun afterTextChanged(s: Editable?) {
        ProfileAdminUi.updatePreview(amountInput, isAdd, acc, previewTv, vi)
    }
}
