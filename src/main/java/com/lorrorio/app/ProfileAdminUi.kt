/*
 * Builds the rows, tab bar, pull-to-refresh container and dialogs for the profile and admin
 * screens from plain Android widgets. Each builder styles its views through UiTheme helpers and
 * picks Vietnamese or English copy at call time from isVi. The row builders (recent check,
 * activity, ledger, account card) each turn one data item into a vertical LinearLayout, and the
 * ledger and account rows share makeTonePill to map a one-letter tone code to a colour set. The
 * three form dialogs share one flow: create the AlertDialog, attach the real submit handler once
 * it is shown, validate into an inline error label, disable the button, then call onSubmit with a
 * done(error) callback that either dismisses the dialog or restores the button and shows the
 * error. The quota and password dialogs first ask again through showConfirmDialog.
 */
package com.lorrorio.app

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs

/**
 * Reusable view builders and dialogs for the profile and admin screens.
 * All bilingual copy is chosen by `isVi`.
 */
object ProfileAdminUi {

    // ---------------------------------------------------------------------
    // Pull-to-refresh
    // ---------------------------------------------------------------------

    // A downward pull while the view is scrolled to the top is taken over by
    // this ScrollView; once the finger has moved `thresholdPx`, `onRefresh`
    // fires once for that gesture. Any other touch scrolls normally.
    fun makeRefreshableScrollView(ctx: Context, onRefresh: () -> Unit): ScrollView {
        // The threshold is converted from 84 dp once per view, so the pull distance is measured in
        // raw pixels against the dy values in onTouchEvent.
        val thresholdPx = UiTheme.dp(ctx, 84).toFloat()
        // Per-gesture state: startX/startY hold the ACTION_DOWN point, pulling marks that this
        // view has claimed the gesture as a refresh pull, and fired limits onRefresh to one call
        // per pull.
        return object : ScrollView(ctx) {
            private var startY = 0f
            private var startX = 0f
            private var pulling = false
            private var fired = false

            // Returning true on a qualifying move takes the rest of the gesture away from the
            // children, so every later event of that gesture arrives in onTouchEvent with pulling
            // already set.
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                when (ev.actionMasked) {
                    // Each new gesture resets both flags, so a previous pull cannot leak its state
                    // into the next touch.
                    MotionEvent.ACTION_DOWN -> {
                        startY = ev.y
                        startX = ev.x
                        pulling = false
                        fired = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dy = ev.y - startY
                        val dx = ev.x - startX
                        // A pull starts only when the content is at the very top (scrollY 0),
                        // after more than 10 px of downward movement, and when the vertical
                        // movement exceeds the horizontal. For example, dy 14 and dx 6 qualifies,
                        // while dy 14 and dx 20 does not, so sideways swipes still reach the
                        // children. Once pulling is true, this check is skipped for the rest of
                        // the gesture.
                        if (!pulling && scrollY == 0 && dy > 10 && dy > abs(dx)) {
                            pulling = true
                            return true
                        }
                    }
                }
                // When no pull is claimed, ScrollView's own interception runs, so ordinary
                // scrolling and child taps behave as usual.
                return super.onInterceptTouchEvent(ev)
            }

            // The annotation silences the lint warning about overriding onTouchEvent without
            // calling performClick; this handler performs no click.
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouchEvent(ev: MotionEvent): Boolean {
                // A gesture that no child took comes here without interception, so the same pull
                // check runs here on its moves.
                if (!pulling && ev.actionMasked == MotionEvent.ACTION_MOVE) {
                    val dy = ev.y - startY
                    if (scrollY == 0 && dy > 10 && dy > abs(ev.x - startX)) pulling = true
                }
                // Touches outside a pull go to ScrollView's normal scrolling.
                if (!pulling) return super.onTouchEvent(ev)
                when (ev.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        // dy is measured from the ACTION_DOWN point, not from where the pull was
                        // detected. With a 252 px threshold, onRefresh therefore fires as soon as
                        // the finger is 252 px below where it first touched, and later moves do
                        // nothing because fired is set.
                        val dy = ev.y - startY
                        if (!fired && dy >= thresholdPx) {
                            fired = true
                            onRefresh()
                        }
                    }
                    // Lifting or cancelling ends the pull. Nothing needs to scroll back, because
                    // super.onTouchEvent was never called during the pull and the content did not
                    // move.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        pulling = false
                        fired = false
                    }
                }
                // Every event of a pull is consumed, so ScrollView never scrolls the content while
                // the user is pulling.
                return true
            }
        }
    }

    // ---------------------------------------------------------------------
    // Two-tab segmented bar
    // ---------------------------------------------------------------------

    fun makeTwoTabBar(
        ctx: Context,
        leftLabel: String,
        rightLabel: String,
        leftActive: Boolean,
        onLeftClick: () -> Unit,
        onRightClick: () -> Unit,
    ): LinearLayout {
        // Local builder so both tabs share one style. The active tab gets the navy rounded
        // background and white medium text; the inactive tab has no background and shows the bar's
        // surface behind it.
        fun makeTab(label: String, active: Boolean, onClick: () -> Unit) =
            TextView(ctx).apply {
                text = label
                gravity = Gravity.CENTER
                textSize = 16f
                typeface = if (active) UiTheme.FONT_MEDIUM else UiTheme.FONT_REGULAR
                setTextColor(if (active) Color.WHITE else UiTheme.TEXT_SECONDARY)
                if (active) background = UiTheme.roundedBox(ctx, UiTheme.NAVY, null, 10, 0)
                val py = UiTheme.dp(ctx, 10)
                setPadding(UiTheme.dp(ctx, 8), py, UiTheme.dp(ctx, 8), py)
                // Width 0 with weight 1 splits the bar's inner width evenly between the two tabs,
                // whatever the label lengths.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener { onClick() }
            }

        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            background = UiTheme.roundedBox(ctx, UiTheme.SURFACE, UiTheme.BORDER, 14, 1)
            val p = UiTheme.dp(ctx, 4)
            setPadding(p, p, p, p)
            addView(makeTab(leftLabel, leftActive, onLeftClick))
            // Exactly one tab is active, because the right tab receives the negation of
            // leftActive. The bar never changes its own highlight on click; a caller that wants
            // the highlight to move must build a new bar.
            addView(makeTab(rightLabel, !leftActive, onRightClick))
        }
    }

    // ---------------------------------------------------------------------
    // Shared pill + rows
    // ---------------------------------------------------------------------

    fun makeTonePill(ctx: Context, text: String, tone: String): TextView {
        // Tone codes are single letters: g is pass, e is fail, w is warn and i is info. Any other
        // string, including an empty one, falls back to the neutral background, border and
        // secondary text colours.
        val (bg, border, fg) = when (tone) {
            "g" -> Triple(UiTheme.PASS_BG, UiTheme.PASS_BORDER, UiTheme.PASS_TEXT)
            "e" -> Triple(UiTheme.FAIL_BG, UiTheme.FAIL_BORDER, UiTheme.FAIL_TEXT)
            "w" -> Triple(UiTheme.WARN_BG, UiTheme.WARN_BORDER, UiTheme.WARN_TEXT)
            "i" -> Triple(UiTheme.INFO_BG, UiTheme.INFO_BORDER, UiTheme.INFO_TEXT)
            else -> Triple(UiTheme.BG, UiTheme.BORDER, UiTheme.TEXT_SECONDARY)
        }
        return UiTheme.makePill(ctx, text, bg, border, fg)
    }

    /**
     * The 8 dp bottom margin uses LinearLayout params, so the title expects a LinearLayout parent.
     */
    fun makeSectionTitle(ctx: Context, title: String): TextView =
        UiTheme.makeLabel(ctx, title, 18f, UiTheme.TEXT_PRIMARY, bold = true).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = UiTheme.dp(ctx, 8) }
        }

    /**
     * The effective locale code is compared with "vi" and every other locale gets English copy.
     * Each builder calls this at its start, so a locale change only affects views built after it.
     */
    private fun isVi(ctx: Context) = AppLocale.resolveEffectiveCode(ctx) == "vi"

    /** Profile "Recent Check History" row. */
    fun makeRecentCheckRow(ctx: Context, item: MyCheckSummaryItem, onClick: () -> Unit): LinearLayout {
        val vi = isVi(ctx)
        // The sanitized text is used both for classification and for display, so the pill and the
        // text below it describe the same string.
        val conclusion = CheckResultDisplay.sanitizeDisplayText(item.conclusion, vi)
        // Only the conclusion text drives the level here: the list argument is empty and
        // ConclusionLevel.PASS is passed as the last argument.
        val level = CheckResultDisplay.deriveConclusionLevel(conclusion, emptyList(),
            ConclusionLevel.PASS)
        // The when has no else branch, so a new ConclusionLevel value needs its own tone and label
        // pair here before this compiles.
        val (tone, label) = when (level) {
            ConclusionLevel.PASS -> "g" to (if (vi) "Đạt" else "Passed")
            ConclusionLevel.WARN -> "w" to (if (vi) "Cần lưu ý" else "Review Notes")
            ConclusionLevel.FAIL -> "e" to (if (vi) "Cảnh báo phần cứng" else "Hardware Alert")
        }

        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val py = UiTheme.dp(ctx, 10)
            setPadding(0, py, 0, py)
            // The whole row is the tap target; none of its children have listeners of their own.
            isClickable = true
            setOnClickListener { onClick() }

            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The model label takes all remaining width (weight 1), which pushes the time
                // label, at its natural width, to the right edge.
                addView(UiTheme.makeLabel(ctx, PhoneIdConfig.mapModelDisplay(item.model), 16f,
                    UiTheme.TEXT_PRIMARY, bold = true).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(UiTheme.makeLabel(ctx, ProfileAdminFormatter.formatTime(item.at, vi), 13f,
                    UiTheme.TEXT_MUTED))
            })

            // A blank IMEI is shown as a dash, so every row keeps the same line structure.
            addView(UiTheme.makeLabel(ctx, "IMEI: ${item.imei.ifBlank { "—" }}", 14f,
                UiTheme.TEXT_SECONDARY).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = UiTheme.dp(ctx, 2); bottomMargin = UiTheme.dp(ctx, 6) }
            })

            // Explicit wrap-content params replace the default match-parent width that a vertical
            // LinearLayout gives its children, so the pill stays only as wide as its text.
            addView(makeTonePill(ctx, label, tone).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            })

            // A blank conclusion adds no line at all. Any other conclusion is capped at two lines
            // and ends in an ellipsis.
            if (conclusion.isNotBlank()) {
                addView(UiTheme.makeLabel(ctx, conclusion, 14f, UiTheme.TEXT_SECONDARY).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    gravity = Gravity.START
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = UiTheme.dp(ctx, 6) }
                })
            }
        }
    }

    /** Activity-log row. */
    fun makeActivityRow(ctx: Context, item: ActivityLogItem, onClickResult: ((String) -> Unit)? = null): LinearLayout {
        val vi = isVi(ctx)
        // translateActivityType returns a display label and a tone letter. Here the tone only
        // colours the label text, using the same letters as makeTonePill, with navy as the
        // fallback.
        val (actLabel, actTone) = ProfileAdminFormatter.translateActivityType(item.type, vi)

        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val py = UiTheme.dp(ctx, 9)
            setPadding(0, py, 0, py)

            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(UiTheme.makeLabel(ctx, actLabel, 14f, when (actTone) {
                    "g" -> UiTheme.PASS_TEXT
                    "e" -> UiTheme.FAIL_TEXT
                    "w" -> UiTheme.WARN_TEXT
                    "i" -> UiTheme.INFO_TEXT
                    else -> UiTheme.NAVY
                }, bold = true))
                // Weight 1 with END gravity right-aligns the time while the type label keeps its
                // natural width.
                addView(UiTheme.makeLabel(ctx, ProfileAdminFormatter.formatTime(item.at, vi), 13f,
                    UiTheme.TEXT_MUTED).apply {
                    gravity = Gravity.END
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
            })

            // Only non-blank fields are joined with " · ". A row with just a model and a serial
            // reads "<model> · SN: <serial>", and if all four fields are blank no meta line is
            // added.
            val metaParts = mutableListOf<String>()
            if (item.model.isNotBlank()) metaParts.add(PhoneIdConfig.mapModelDisplay(item.model))
            if (item.imei.isNotBlank()) metaParts.add("IMEI: ${item.imei}")
            if (item.serial.isNotBlank()) metaParts.add("SN: ${item.serial}")
            if (item.detail.isNotBlank()) {
                metaParts.add(CheckResultDisplay.sanitizeDisplayText(item.detail, vi))
            }
            if (metaParts.isNotEmpty()) {
                addView(UiTheme.makeLabel(ctx, metaParts.joinToString(" · "), 13f,
                    UiTheme.TEXT_SECONDARY).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = UiTheme.dp(ctx, 4) }
                })
            }

            // The report link appears only when all three hold: the type is exactly "check_done",
            // a result id is present, and a handler was passed. The link and the whole row then
            // open the same result id.
            if (item.type == "check_done" && item.resultId.isNotBlank() && onClickResult != null) {
                addView(UiTheme.makeLabel(ctx,
                    if (vi) "Xem phiếu kết quả ›" else "View diagnostic report ›", 13f,
                    UiTheme.NAVY, bold = true).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = UiTheme.dp(ctx, 4) }
                    setOnClickListener { onClickResult(item.resultId) }
                })
                // Rows that fail the condition get no click listener, so they do not react to
                // taps.
                setOnClickListener { onClickResult(item.resultId) }
            }
        }
    }

    /** Quota ledger row. */
    fun makeLedgerRow(ctx: Context, item: QuotaLedgerItem, showBy: Boolean): LinearLayout {
        val vi = isVi(ctx)
        // The ledger reason becomes the pill's label and tone letter.
        val (label, tone) = ProfileAdminFormatter.translateLedgerReason(item.reason, vi)
        // Positive deltas get an explicit plus sign; negative ones already carry their minus from
        // toString, and zero prints as 0. For example, 5 gives "+5" and -3 gives "-3".
        val signed = if (item.delta > 0) "+${item.delta}" else item.delta.toString()
        val signColor = when {
            item.delta > 0 -> UiTheme.PASS_TEXT
            item.delta < 0 -> UiTheme.FAIL_TEXT
            else -> UiTheme.TEXT_SECONDARY
        }
        // English plural form depends on the absolute delta, so both 1 and -1 read "credit" while
        // 0 and -2 read "credits". The Vietnamese unit stays the same for every count.
        val unit = if (vi) "lượt" else if (abs(item.delta) == 1) "credit" else "credits"
        val bal = if (vi) "Còn ${item.balanceAfter}" else "Bal: ${item.balanceAfter}"

        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val py = UiTheme.dp(ctx, 9)
            setPadding(0, py, 0, py)

            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(makeTonePill(ctx, label, tone))
                // The leading spaces separate the amount from the pill without needing a margin.
                addView(UiTheme.makeLabel(ctx, "  $signed $unit", 15f, signColor, bold = true))
                addView(UiTheme.makeLabel(ctx, bal, 14f, UiTheme.TEXT_PRIMARY, bold = true).apply {
                    gravity = Gravity.END
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
            })

            // The formatted time always starts the meta line, so unlike the activity row this line
            // is added even when every other field is blank.
            val metaParts = mutableListOf(ProfileAdminFormatter.formatTime(item.at, vi))
            // The actor appears only when the caller passes showBy and the by field is not blank.
            if (showBy && item.by.isNotBlank()) {
                metaParts.add(if (vi) "Bởi: ${item.by}" else "By: ${item.by}")
            }
            if (item.imei.isNotBlank()) metaParts.add("IMEI: ${item.imei}")
            if (item.note.isNotBlank()) {
                metaParts.add(CheckResultDisplay.sanitizeDisplayText(item.note, vi))
            }
            addView(UiTheme.makeLabel(ctx, metaParts.joinToString(" · "), 13f,
                UiTheme.TEXT_SECONDARY).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = UiTheme.dp(ctx, 4) }
            })
        }
    }

    /**
     * Admin account card. The whole card is tappable and hands control back
     * to the host screen via [onClick].
     */
    fun makeAccountCard(ctx: Context, acc: AdminAccountItem, onClick: () -> Unit): LinearLayout {
        val vi = isVi(ctx)
        return UiTheme.makeCard(ctx, 16).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = UiTheme.dp(ctx, 10) }
            isClickable = true
            setOnClickListener { onClick() }

            // Nick + status pill row
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = UiTheme.dp(ctx, 8) }

                addView(UiTheme.makeLabel(ctx, acc.nick, 18f, UiTheme.NAVY, bold = true).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })

                // Status is chosen by precedence: a permanent lock wins over a temporary lock,
                // which wins over active. Any non-blank tempLockedUntil counts as a temporary
                // lock, and the minutes-left text is appended in parentheses only when
                // formatMinutesLeft returns something non-blank.
                val (statusLabel, statusTone) = when {
                    acc.locked -> (if (vi) "Đã khoá" else "Locked") to "e"
                    acc.tempLockedUntil.isNotBlank() -> {
                        val left = ProfileAdminFormatter.formatMinutesLeft(acc.tempLockedUntil, vi)
                        val base = if (vi) "Khoá tạm" else "Temp Locked"
                        (if (left.isNotBlank()) "$base (${left})" else base) to "w"
                    }
                    else -> (if (vi) "Hoạt động" else "Active") to "g"
                }
                addView(makeTonePill(ctx, statusLabel, statusTone))
            })

            // Key/value rows
            val roleLabel = ProfileAdminFormatter.roleDisplay(acc.role, vi)
            // The role must equal "admin" exactly for the account to show Unlimited credits; every
            // other role shows its numeric quota.
            val creditLabel = if (acc.role == "admin") {
                if (vi) "Không giới hạn" else "Unlimited"
            } else {
                if (vi) "${acc.quota} lượt" else "${acc.quota} credits"
            }
            // Together with creditLabel this builds the "Remaining / Used" value; in English a
            // tester row reads, for example, "12 credits / 3 used".
            val usedLabel = if (vi) "${acc.usedQuota} lượt" else "${acc.usedQuota} used"

            addView(UiTheme.makeKeyValueRow(ctx,
                if (vi) "Vai trò" else "Role", roleLabel,
                valueColor = if (acc.role == "admin") UiTheme.INFO_TEXT else UiTheme.TEXT_PRIMARY
            ))
            addView(UiTheme.makeKeyValueRow(ctx,
                if (vi) "Lượt còn / Đã dùng" else "Remaining / Used",
                "$creditLabel / $usedLabel"
            ))
            addView(UiTheme.makeKeyValueRow(ctx,
                if (vi) "Hoạt động gần nhất" else "Last active",
                ProfileAdminFormatter.formatTime(acc.lastSeenAt, vi),
                valueColor = UiTheme.TEXT_SECONDARY
            ))

            // The footer is plain text; the tap is handled by the card's own listener.
            addView(UiTheme.makeLabel(ctx,
                if (vi) "Chạm để mở trang của ${acc.nick} ›"
                else "Tap to manage ${acc.nick} ›", 13f, UiTheme.NAVY, bold = true
            ).apply {
                gravity = Gravity.END
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = UiTheme.dp(ctx, 6) }
            })
        }
    }

    // ---------------------------------------------------------------------
    // Dialogs
    // ---------------------------------------------------------------------

    fun showConfirmDialog(
        ctx: Context,
        title: String,
        message: String,
        confirmLabel: String = "",
        onConfirm: () -> Unit,
    ) {
        val vi = isVi(ctx)
        // Passing a blank confirmLabel, which is the default, uses the localized "Confirm" text
        // instead.
        val confirmText = confirmLabel.ifBlank { if (vi) "Xác nhận" else "Confirm" }
        // Cancel has a null listener, so it only dismisses the dialog. onConfirm runs only from
        // the positive button, after which AlertDialog dismisses itself.
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(if (vi) "Huỷ" else "Cancel", null)
            .setPositiveButton(confirmText) { _, _ -> onConfirm() }
            .show()
    }

    /**
     * Create-account dialog. `onSubmit` gets a `done` callback that takes an
     * error message, or null on success.
     */
    fun showCreateNickDialog(
        ctx: Context,
        onSubmit: (nick: String, password: String, role: String, quota: Int, done: (error: String?) -> Unit) -> Unit,
    ) {
        val vi = isVi(ctx)
        val pad = UiTheme.dp(ctx, 18)

        val nickInput = UiTheme.makeInput(ctx, if (vi) "Nick (2–32 ký tự)" else "Account ID (2–32 chars)").apply {
            // The visible-password variation shows the account ID as typed while keeping the
            // keyboard from autocorrecting or suggesting words in it.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = UiTheme.dp(ctx, 10) }
        }
        val passInput = UiTheme.makeInput(ctx, if (vi) "Mật khẩu (tối thiểu 6 ký tự)" else "Password (min 6 chars)").apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = UiTheme.dp(ctx, 6) }
        }
        val showPass = CheckBox(ctx).apply {
            text = if (vi) "Hiện mật khẩu" else "Show password"
            setTextColor(UiTheme.TEXT_SECONDARY)
            // Toggling swaps the field's input type between hidden and visible. Setting inputType
            // can move the cursor, so the previous selection end is restored when it is
            // non-negative (-1 means there was no selection).
            setOnCheckedChangeListener { _, checked ->
                val cursor = passInput.selectionEnd
                passInput.inputType = if (checked)
                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else
                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                if (cursor >= 0) passInput.setSelection(cursor)
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = UiTheme.dp(ctx, 10) }
        }

        val roleLabel = UiTheme.makeLabel(ctx, if (vi) "Vai trò" else "Role", 14f, UiTheme.TEXT_SECONDARY, bold = true)
        val roleGroup = RadioGroup(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = UiTheme.dp(ctx, 10) }
        }
        // Generated ids let the RadioGroup track which button is checked. Tester starts checked,
        // so a role is selected from the moment the dialog opens.
        val rbTester = RadioButton(ctx).apply {
            id = View.generateViewId()
            text = if (vi) "Nhân viên (tester)" else "Staff (tester)"
            isChecked = true
        }
        val rbAdmin = RadioButton(ctx).apply {
            id = View.generateViewId()
            text = if (vi) "Quản trị (admin)" else "Admin (admin)"
        }
        roleGroup.addView(rbTester)
        roleGroup.addView(rbAdmin)

        val quotaLabel = UiTheme.makeLabel(ctx, if (vi) "Số lượt tra ban đầu" else "Initial credits", 14f, UiTheme.TEXT_SECONDARY, bold = true)
        // The field starts at "0". TYPE_CLASS_NUMBER without the signed flag gives a digits-only
        // keyboard without a minus key.
        val quotaInput = UiTheme.makeInput(ctx, "0").apply {
            setText("0")
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = UiTheme.dp(ctx, 4); bottomMargin = UiTheme.dp(ctx, 10) }
        }

        // The error label stays hidden until a validation or server error needs showing, and every
        // submit attempt hides it again first.
        val errorLabel = UiTheme.makeLabel(ctx, "", 14f, UiTheme.FAIL_TEXT, bold = true).apply { visibility = View.GONE }

        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, UiTheme.dp(ctx, 12), pad, UiTheme.dp(ctx, 4))
            addView(nickInput)
            addView(passInput)
            addView(showPass)
            addView(roleLabel)
            addView(roleGroup)
            addView(quotaLabel)
            addView(quotaInput)
            addView(errorLabel)
        }

        val submitLabel = if (vi) "Tạo nick" else "Create"
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(if (vi) "Tạo nick mới" else "Create New Account")
            .setView(ScrollView(ctx).apply { addView(form) })
            .setNegativeButton(if (vi) "Huỷ" else "Cancel", null)
            .setPositiveButton(submitLabel, null)
            .create()

        // The positive button is rewired after show so validation errors keep the dialog open.
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog has been shown, which is why the
            // handler is attached inside the show listener.
            val submitBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            submitBtn.setOnClickListener {
                errorLabel.visibility = View.GONE
                // The nick is trimmed, but the password is taken exactly as typed, so leading and
                // trailing spaces count toward its length.
                val nick = nickInput.text?.toString()?.trim().orEmpty()
                val password = passInput.text?.toString().orEmpty()
                val role = if (roleGroup.checkedRadioButtonId == rbAdmin.id) "admin" else "tester"
                val quotaText = quotaInput.text?.toString()?.trim().orEmpty()
                // An empty quota field means 0. Non-numeric text, or a number too large for Int,
                // gives null, which the quota check below rejects. For example, "" gives 0, "12"
                // gives 12 and "99999999999" gives null.
                val quota = if (quotaText.isEmpty()) 0 else quotaText.toIntOrNull()

                // Checks run in order (nick, password, quota) and stop at the first failure, so
                // only one error is shown at a time. The nick must be 2 to 32 characters, each an
                // ASCII letter, a digit, a dot, an underscore or a hyphen: "a" and "ab cd" fail,
                // while "ab_c" passes.
                if (!Regex("^[a-zA-Z0-9._-]{2,32}$").matches(nick)) {
                    errorLabel.text = if (vi) "Nick phải dài 2–32 ký tự (chữ, số, ., _, -)."
                    else "Account ID must be 2–32 characters (letters, digits, ., _, -)."
                    errorLabel.visibility = View.VISIBLE
                    return@setOnClickListener
                }
                if (password.length < 6) {
                    errorLabel.text = if (vi) "Mật khẩu tối thiểu 6 ký tự." else "Password must be at least 6 characters."
                    errorLabel.visibility = View.VISIBLE
                    return@setOnClickListener
                }
                // After this check, quota is smart-cast to a non-null Int for the onSubmit call.
                if (quota == null || quota < 0) {
                    errorLabel.text = if (vi) "Số lượt ban đầu phải là số nguyên >= 0."
                    else "Initial credits must be a whole number >= 0."
                    errorLabel.visibility = View.VISIBLE
                    return@setOnClickListener
                }

                // The button is disabled before onSubmit so a second tap cannot send a duplicate
                // request. Only the error branch of done re-enables it.
                submitBtn.isEnabled = false
                submitBtn.text = if (vi) "Đang tạo…" else "Creating…"
                // done updates views, so onSubmit must call it on the main thread. Null dismisses
                // the dialog; any other value keeps the form open with its inputs intact.
                onSubmit(nick, password, role, quota) { error ->
                    if (error == null) {
                        dialog.dismiss()
                    } else {
                        submitBtn.isEnabled = true
                        submitBtn.text = submitLabel
                        // The server error is shown unchanged in Vietnamese and run through
                        // sanitizeDisplayText for English.
                        errorLabel.text = if (vi) error else CheckResultDisplay.sanitizeDisplayText(error, false)
                        errorLabel.visibility = View.VISIBLE
                    }
                }
            }
        }
        dialog.show()
    }

    // Shows the balance before/after in preview and returns the amount if it is valid for the mode.
    internal fun updatePreview(amountInput: EditText, isAdd: Boolean, acc: AdminAccountItem, preview: TextView, vi: Boolean): Int? {
        val amount = amountInput.text?.toString()?.trim()?.toIntOrNull()
        // Add mode needs an amount above 0, while set mode also accepts 0. The !! below only
        // run when valid is true, which already implies a non-null amount. For example, with
        // quota 5: add 10 shows 5 → 15 and returns 10; set 3 shows 5 → 3; add 0 shows 5 → 5
        // and returns null.
        val valid = amount != null && if (isAdd) amount > 0 else amount >= 0
        val after = if (valid) (if (isAdd) acc.quota + amount!! else amount!!) else acc.quota
        preview.text = if (vi) "Trước: ${acc.quota} lượt  →  Sau: $after lượt"
        else "Before: ${acc.quota} credits  →  After: $after credits"
        return if (valid) amount else null
    }

    /** Add-credits or set-credits dialog; any mode other than "add" sets the balance. */
    fun showAdjustQuotaDialog(
        ctx: Context,
        acc: AdminAccountItem,
        mode: String,
        onSubmit: (amount: Int, note: String, done: (error: String?) -> Unit) -> Unit,
    ) {
        val vi = isVi(ctx)
        // isAdd drives everything that differs between the two modes: the copy, the starting
        // value, the validation rule and how the new balance is computed.
        val isAdd = mode == "add"
        val title = if (isAdd) (if (vi) "Cấp thêm lượt cho ${acc.nick}" else "Add Credits for ${acc.nick}")
        else (if (vi) "Đặt số lượt cho ${acc.nick}" else "Set Credits for ${acc.nick}")

        val fieldLabel = UiTheme.makeLabel(ctx,
            if (isAdd) (if (vi) "Số lượt cấp thêm" else "Credits to add")
            else (if (vi) "Tổng số lượt mới" else "New credit balance"),
            14f, UiTheme.TEXT_SECONDARY, bold = true)

        val amountInput = UiTheme.makeInput(ctx, if (isAdd) "10" else "0").apply {
            // Add mode starts at 10. Set mode starts at the current quota, so confirming without
            // editing keeps the balance unchanged.
            setText(if (isAdd) "10" else acc.quota.toString())
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = UiTheme.dp(ctx, 4); bottomMargin = UiTheme.dp(ctx, 10) }
        }
        val noteInput = UiTheme.makeInput(ctx, if (vi) "Ghi chú (tuỳ chọn)" else "Note (optional)").apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = UiTheme.dp(ctx, 10) }
        }
        val preview = UiTheme.makeLabel(ctx, "", 15f, UiTheme.NAVY, bold = true).apply {
            background = UiTheme.roundedBox(ctx, UiTheme.INFO_BG, UiTheme.INFO_BORDER, 10, 1)
            val p = UiTheme.dp(ctx, 10)
            setPadding(p, p, p, p)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = UiTheme.dp(ctx, 8) }
        }
        fun updatePreview(): Int? = updatePreview(amountInput, isAdd, acc, preview, vi)
        // This first call fills the preview before any typing; the watcher below refreshes it
        // after every edit.
        updatePreview()
        // AdjustQuotaTextWatcher ignores the details of each edit and just re-runs updatePreview.
        amountInput.addTextChangedListener(AdjustQuotaTextWatcher(amountInput, isAdd, acc, preview, vi))

        val errorLabel = UiTheme.makeLabel(ctx, "", 14f, UiTheme.FAIL_TEXT, bold = true).apply { visibility = View.GONE }

        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = UiTheme.dp(ctx, 18)
            setPadding(p, UiTheme.dp(ctx, 12), p, UiTheme.dp(ctx, 4))
            addView(fieldLabel)
            addView(amountInput)
            addView(noteInput)
            addView(preview)
            addView(errorLabel)
        }

        val confirmBtnLabel = if (vi) "Tiếp tục" else "Continue"
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(title)
            .setView(form)
            .setNegativeButton(if (vi) "Huỷ" else "Cancel", null)
            .setPositiveButton(confirmBtnLabel, null)
            .create()

        dialog.setOnShowListener {
            val submitBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            submitBtn.setOnClickListener {
                errorLabel.visibility = View.GONE
                // Submit reuses updatePreview for validation, so the preview and the accepted rule
                // always agree, and the preview also reflects the final text.
                val amount = updatePreview()
                if (amount == null) {
                    errorLabel.text = if (isAdd) (if (vi) "Số lượt cấp thêm phải là số nguyên lớn hơn 0."
                    else "Credits to add must be a whole number > 0.")
                    else (if (vi) "Số lượt đặt lại phải là số nguyên >= 0."
                    else "New credit balance must be a whole number >= 0.")
                    errorLabel.visibility = View.VISIBLE
                    return@setOnClickListener
                }

                // after is used only in the confirmation message. onSubmit receives the raw amount
                // and the trimmed note, which may be empty.
                val after = if (isAdd) acc.quota + amount else amount
                val note = noteInput.text?.toString()?.trim().orEmpty()
                val actionLabel = if (isAdd) (if (vi) "Cấp thêm $amount lượt" else "Add $amount credits")
                else (if (vi) "Đặt lại số lượt thành $amount" else "Set balance to $amount credits")

                // The confirmation opens on top of the form dialog. Cancelling it returns to the
                // form with the button still enabled and the input unchanged.
                showConfirmDialog(ctx,
                    if (vi) "Xác nhận cập nhật lượt" else "Confirm Credit Update",
                    if (vi) "Nick: ${acc.nick}\nThao tác: $actionLabel\nSố lượt: ${acc.quota} → $after lượt"
                    else "Account: ${acc.nick}\nAction: $actionLabel\nBalance: ${acc.quota} → $after credits",
                    if (vi) "Lưu lượt" else "Save"
                ) {
                    // The button is only disabled after the user confirms, so backing out of the
                    // confirmation leaves Continue usable.
                    submitBtn.isEnabled = false
                    submitBtn.text = if (vi) "Đang lưu…" else "Saving…"
                    onSubmit(amount, note) { error ->
                        if (error == null) {
                            dialog.dismiss()
                        } else {
                            submitBtn.isEnabled = true
                            submitBtn.text = confirmBtnLabel
                            // Same error handling as the create dialog: Vietnamese text is shown
                            // as-is, and English text is sanitized first.
                            errorLabel.text = if (vi) error else CheckResultDisplay.sanitizeDisplayText(error, false)
                            errorLabel.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    /** Change-password dialog for the given account. */
    fun showChangePasswordDialog(
        ctx: Context,
        nick: String,
        onSubmit: (newPassword: String, done: (error: String?) -> Unit) -> Unit,
    ) {
        val vi = isVi(ctx)
        val passInput = UiTheme.makeInput(ctx, if (vi) "Mật khẩu mới (tối thiểu 6 ký tự)" else "New password (min 6 chars)").apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = UiTheme.dp(ctx, 6) }
        }
        val showPass = CheckBox(ctx).apply {
            text = if (vi) "Hiện mật khẩu" else "Show password"
            setTextColor(UiTheme.TEXT_SECONDARY)
            // Same cursor-preserving toggle between hidden and visible password as in the create
            // dialog.
            setOnCheckedChangeListener { _, checked ->
                val cursor = passInput.selectionEnd
                passInput.inputType = if (checked)
                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else
                    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                if (cursor >= 0) passInput.setSelection(cursor)
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = UiTheme.dp(ctx, 8) }
        }
        val errorLabel = UiTheme.makeLabel(ctx, "", 14f, UiTheme.FAIL_TEXT, bold = true).apply { visibility = View.GONE }

        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = UiTheme.dp(ctx, 18)
            setPadding(p, UiTheme.dp(ctx, 12), p, UiTheme.dp(ctx, 4))
            addView(passInput)
            addView(showPass)
            addView(errorLabel)
        }

        val confirmBtnLabel = if (vi) "Tiếp tục" else "Continue"
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(if (vi) "Đổi mật khẩu: $nick" else "Change Password: $nick")
            .setView(form)
            .setNegativeButton(if (vi) "Huỷ" else "Cancel", null)
            .setPositiveButton(confirmBtnLabel, null)
            .create()

        dialog.setOnShowListener {
            val submitBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            submitBtn.setOnClickListener {
                errorLabel.visibility = View.GONE
                // The new password is not trimmed, so spaces count toward the six-character
                // minimum.
                val newPassword = passInput.text?.toString().orEmpty()
                if (newPassword.length < 6) {
                    errorLabel.text = if (vi) "Mật khẩu tối thiểu 6 ký tự." else "Password must be at least 6 characters."
                    errorLabel.visibility = View.VISIBLE
                    return@setOnClickListener
                }
                // The confirmation names the account but never shows the password itself.
                showConfirmDialog(ctx,
                    if (vi) "Xác nhận đổi mật khẩu" else "Confirm Password Change",
                    if (vi) "Đổi mật khẩu mới cho nick \"$nick\"?" else "Set a new password for account \"$nick\"?",
                    if (vi) "Đổi mật khẩu" else "Update Password"
                ) {
                    submitBtn.isEnabled = false
                    submitBtn.text = if (vi) "Đang lưu…" else "Saving…"
                    // done follows the same contract as in the other dialogs: null dismisses, a
                    // message restores the Continue button and shows the error.
                    onSubmit(newPassword) { error ->
                        if (error == null) {
                            dialog.dismiss()
                        } else {
                            submitBtn.isEnabled = true
                            submitBtn.text = confirmBtnLabel
                            errorLabel.text = if (vi) error else CheckResultDisplay.sanitizeDisplayText(error, false)
                            errorLabel.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Adapts TextWatcher to a no-argument callback that runs after each edit; the before and
     * during hooks are left empty.
     */
    private class SimpleWatcher(private val onChange: () -> Unit)
        : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: android.text.Editable?) { onChange() }
    }
}
