/*
 * The report screen for one check result. buildReportView returns a LinearLayout with three
 * parts, each drawn by a rerender function that clears its container and rebuilds it from the
 * current Ref cells: the verdict card (drawVerdictCard, with a details drawer), the collapsible
 * sections built from a ReportViewModel (drawReportSections builds the model, drawSectionList draws
 * it, toggleSection opens or closes one section and redraws), and the manual check list
 * (drawManualChecks, whose ticks are kept in an ordered map and handed back through onDone). The
 * Rerender wrapper classes hold the arguments, so a toggle only writes a Ref or the map and invokes
 * its wrapper.
 */
package com.lorrorio.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedHashMap
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Turns one CheckResultDisplay into a vertical stack of three blocks that can each be redrawn on
 * their own. buildReportView creates each container and seeds the state it needs: a closed drawer
 * flag, an expanded map with "details" closed, and a tick map read from manualChecksJson. It then
 * wraps the drawing arguments in a rerender object, stores that object in a Ref before the first
 * draw so later clicks can call it again, and adds the container to the root. drawManualChecks,
 * drawSectionList and drawVerdictCard each clear their own container first, so redrawing one block
 * leaves the others untouched. Tone codes "e", "w", "g" and "n" become colours through toneColor
 * and pills through makeTonePill.
 */
object ForensicReportUi {

    /** One collapsible block of the report: its key, title, worst tone and rows. */
    data class Section(val key: String, val title: String, val tone: String, val rows: List<ResultRow>)

    /** What the section list shows for a CheckResultDisplay, in display order. */
    data class ReportViewModel(val sections: List<Section>) {
        companion object {
            /**
             * Sections come out in a fixed order: device, status, details, then the optional
             * forensic and note sections. listOfNotNull drops the optional ones when they are
             * null, so a display without findings and without a note yields exactly three
             * sections.
             */
            fun from(ctx: Context, d: CheckResultDisplay): ReportViewModel {
                val t = { k: String -> AppLocale.t(ctx, k) }
                // This flag picks the hard-coded Vietnamese section titles and is passed to
                // sanitizeDisplayText.
                val vi = AppLocale.resolveEffectiveCode(ctx) == "vi"
                // Device rows with a blank value are filtered out. The IMEI row joins both IMEIs
                // with " · ", so two values give "A · B", one gives "A", and none gives a blank
                // row that is then dropped.
                val device = listOf(
                    ResultRow(t("kv_model"), d.modelDisplay, "n"),
                    ResultRow(t("kv_storage"), d.storageText, "n"),
                    ResultRow(t("kv_color"), d.colorText, "n"),
                    ResultRow(t("kv_os"), d.iosVersion, "n"),
                    ResultRow("IMEI", listOf(d.imei, d.imei2).filter { it.isNotBlank() }.joinToString(" · "), "n"),
                    ResultRow("Serial", d.serial, "n"),
                ).filter { it.v.isNotBlank() }
                // Status rows are not filtered and keep their own tones, so they show even when
                // blank, and their tones feed worst() for the section pill.
                val status = listOf(
                    ResultRow(t("kv_icloud"), d.icloudText, d.icloudTone),
                    ResultRow(t("kv_battery"), d.batteryText, d.batteryTone),
                    ResultRow(t("kv_components"), d.componentsText, d.componentsTone),
                    ResultRow(t("kv_stability"), d.systemErrorText, d.systemErrorTone),
                )
                // A forensicReportJson that does not parse as a JSON object gives null, which
                // means no findings and no forensic section.
                val forensic = runCatching { JSONObject(d.forensicReportJson) }.getOrNull()
                // Each top-level key becomes one row, in the order the JSONObject yields its keys.
                // Nested objects or arrays appear as their JSON text, which is cut to 400
                // characters before it is sanitized.
                val findings = forensic?.keys()?.asSequence()?.map { k ->
                    ResultRow(k, CheckResultDisplay.sanitizeDisplayText(forensic.opt(k).toString().take(400), vi), "n")
                }?.toList().orEmpty()
                return ReportViewModel(listOfNotNull(
                    Section("device", t("result_device_info"), "n", device),
                    Section("status", if (vi) "Tình trạng" else "Status", worst(status), status),
                    Section("details", t("result_hw_details"), worst(d.rows), d.rows),
                    if (findings.isEmpty()) null else Section("forensic", if (vi) "Phân tích chuyên sâu" else "Forensic findings", "n", findings),
                    if (d.internalNote.isBlank()) null else Section("note", AppLocale.t(ctx, "internal_note_title"), "n",
                        listOf(ResultRow("", d.internalNote, "n"))),
                ))
            }

            /**
             * Priority is "e" over "w" over "g". For example, rows toned [g, w, g] give "w", and
             * an empty list or one with only other tones gives "n".
             */
            private fun worst(rows: List<ResultRow>): String = listOf("e", "w", "g").firstOrNull { tone -> rows.any { it.tone == tone } } ?: "n"
        }
    }

    /**
     * Builds the report view. Sections start open except the long details list; [onDone] gets the
     * display and whether the manual checks were changed when the user confirms them.
     */
    fun buildReportView(
        ctx: Context,
        display: CheckResultDisplay,
        onDone: ((CheckResultDisplay?, Boolean?) -> Unit)? = null,
    ): LinearLayout {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The effective language code picks the hard-coded bilingual labels passed to the wrappers
        // and drawn in the cards.
        val lang = AppLocale.resolveEffectiveCode(ctx)

        // Verdict card with its details drawer.
        val verdictRoot = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // A new BooleanRef starts false, so the details drawer is closed on first draw.
        val drawerOpen = Ref.BooleanRef()
        // The redraw lambda captures this holder rather than the wrapper. That lets the wrapper be
        // built first and stored here afterwards.
        val doRerender = Ref.ObjectRef<() -> Unit>()
        // Only ctx, lang, display, verdictRoot, drawerOpen and the redraw lambda carry data. The
        // other arguments are new Refs, literals and lambdas that do nothing, and nothing else in
        // this method reads them.
        val verdict = VerdictCardRerender(Ref.BooleanRef(), LinkedHashMap<String, Boolean>(), ctx, lang, display, doRerender,
            { _, _, _, _ -> }, Ref.ObjectRef<Any?>(), false, Ref.BooleanRef(), Ref.BooleanRef(), Ref.ObjectRef<Any?>(),
            Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), verdictRoot, Ref.BooleanRef(), false,
            Ref.IntRef(), "", drawerOpen, Ref.ObjectRef<Any?>(), Ref.BooleanRef(), Ref.IntRef(),
            { doRerender.element?.invoke() }, { _, _ -> }, { _, _, _ -> }, { _, _ -> })
        // This must be set before the first draw, or a tap on the drawer toggle would find an
        // empty holder and redraw nothing.
        doRerender.element = verdict
        verdict()
        root.addView(verdictRoot)

        // Sections: the expanded map is keyed by section key.
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Only "details" is seeded as closed. drawSectionList treats a missing key as open, so
        // every other section starts open.
        val expanded = LinkedHashMap<String, Boolean>().apply { put("details", false) }
        // The model holder starts empty. drawReportSections builds the model on the first draw and
        // caches it here, so later toggles reuse it.
        val sectionsRef = Ref.ObjectRef<ReportViewModel>()
        val rerenderRef = Ref.ObjectRef<() -> Unit>()
        // The report link is offered only when the display has a non-blank serverReportUrl.
        val showLink = Ref.BooleanRef().apply { element = display.serverReportUrl.isNotBlank() }
        // The container must be a LinearLayout and the row a ResultRow, because the casts throw
        // ClassCastException for anything else.
        val bindKvp: (Any?, Any?) -> Unit = { container, row ->
            val r = row as ResultRow
            (container as LinearLayout).addView(UiTheme.makeKeyValueRow(ctx, r.k, r.v, toneColor(r.tone)).apply {
                // A long press copies the row's key and value to the clipboard, and returning true
                // consumes the long press.
                setOnLongClickListener { copy(ctx, r.k, r.v); true }
            })
        }
        val onCopy: (Any?, Any?) -> Unit = { label, value -> copy(ctx, label.toString(), value.toString()) }
        val sections = ReportSectionsRerender(sectionsRef, bindKvp, ctx, false, Ref.BooleanRef(), Ref.ObjectRef<Any?>(), body,
            showLink, display.serverReportUrl, false, Ref.IntRef(), lang, Ref.BooleanRef(), Ref.ObjectRef<Any?>(),
            Ref.BooleanRef(), Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), expanded, Ref.BooleanRef(),
            Ref.ObjectRef<Any?>(), Ref.IntRef(), display, Ref.BooleanRef(), { rerenderRef.element?.invoke() }, onCopy,
            { _, _, _, _ -> }, { _, _, _ -> })
        // The holder is filled before the first draw for the same reason as doRerender: header
        // taps redraw through it.
        rerenderRef.element = sections
        sections()
        root.addView(body)

        // Manual checks, ticked from the display's saved manual checks.
        val manual = runCatching { JSONObject(display.manualChecksJson) }.getOrNull() ?: JSONObject()
        val options = LinkedHashMap<String, Boolean>()
        // Only the eight MANUAL_CHECKS keys are used, in list order, each defaulting to false.
        // Other keys in the saved JSON are ignored.
        for (k in MANUAL_CHECKS) options[k] = manual.optBoolean(k, false)
        val form = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The flag starts false and is raised by any tick, even one that is later undone.
        val changed = Ref.BooleanRef()
        // The index and key are ignored. Invoking the Function0 that the checkbox listener builds
        // is what redraws the list from the updated map.
        val redraw = object : Function3<Int?, String?, Function0<*>?, Unit> {
            override fun invoke(index: Int?, key: String?, again: Function0<*>?) { again?.invoke() }
        }
        // This is null when no onDone is given, and then drawManualChecks adds no confirm button.
        // MainActivity.showReport calls buildReportView without onDone.
        val done = onDone?.let { f ->
            object : Function2<CheckResultDisplay?, Boolean?, Unit> {
                override fun invoke(d: CheckResultDisplay?, changed: Boolean?) = f(d, changed)
            }
        }
        // Passing true for expanded means the boxes are drawn, and "manual" is the key. The title
        // follows the language code.
        val formRerender = ManualChecksRerender(changed, Ref.ObjectRef<Any?>(), form, ctx, "manual", true, Ref.IntRef(),
            if (lang == "vi") "Kiểm tra thủ công" else "Manual checks", Ref.BooleanRef(), Ref.ObjectRef<Any?>(),
            Ref.BooleanRef(), Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), Ref.ObjectRef<Any?>(), options,
            Ref.ObjectRef<Any?>(), Ref.BooleanRef(), Ref.BooleanRef(), Ref.ObjectRef<Any?>(), Ref.IntRef(), display,
            Ref.BooleanRef(), null, null, null, redraw, done)
        formRerender()
        root.addView(form)
        return root
    }

    /**
     * These keys are both the checkbox labels and the JSON keys read from manualChecksJson.
     * showMyPhoneForm uses the same eight.
     */
    private val MANUAL_CHECKS = listOf("screen", "touch", "faceId", "camera", "speaker", "mic", "buttons", "charging")

    /**
     * Any tone other than "g", "w" or "e", including "n", falls back to the primary text colour.
     */
    private fun toneColor(tone: String) = when (tone) {
        "g" -> UiTheme.PASS_TEXT
        "w" -> UiTheme.WARN_TEXT
        "e" -> UiTheme.FAIL_TEXT
        else -> UiTheme.TEXT_PRIMARY
    }

    /**
     * The label becomes the clip's description and the value its plain-text content.
     */
    private fun copy(ctx: Context, label: String, value: String) {
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, value))
    }

    /**
     * Manual check list: one box per entry of [options] (ticked when its value is true). A tick
     * writes the map, raises [changedRef] and, through [onCheck], redraws the list; the confirm
     * button hands [display] and the change flag to [onDone].
     */
    fun drawManualChecks(
        changedRef: Ref.BooleanRef, selectedRef: Ref.ObjectRef<*>, container: LinearLayout, context: Context,
        key: String, expanded: Boolean, indexRef: Ref.IntRef, label: String, checkedRef: Ref.BooleanRef,
        valueRef: Ref.ObjectRef<*>, enabledRef: Ref.BooleanRef, itemRef: Ref.ObjectRef<*>, pendingRef: Ref.ObjectRef<*>,
        stateRef: Ref.ObjectRef<*>, options: LinkedHashMap<*, *>, noteRef: Ref.ObjectRef<*>, visibleRef: Ref.BooleanRef,
        activeRef: Ref.BooleanRef, resultRef: Ref.ObjectRef<*>, countRef: Ref.IntRef, display: CheckResultDisplay,
        busyRef: Ref.BooleanRef, onRetry: Function0<*>?, onSelect: Function2<String?, String?, *>?,
        onRender: Function4<String?, String?, Boolean?, Boolean?, *>?, onCheck: Function3<Int?, String?, Function0<*>?, *>?,
        onDone: Function2<CheckResultDisplay?, Boolean?, *>?,
    ) {
        // The map's values must be Booleans. Both the count below and the writes in the listener
        // depend on that.
        @Suppress("UNCHECKED_CAST") val map = options as LinkedHashMap<String, Boolean>
        container.removeAllViews()
        // For example, 3 of 8 ticked gives the title "Manual checks · 3/8".
        val passed = map.values.count { it }
        container.addView(ProfileAdminUi.makeSectionTitle(context, "$label · $passed/${map.size}"))
        // When collapsed, only the title with its count is drawn: no boxes and no confirm button.
        if (!expanded) return
        // The loop runs over a snapshot of the keys in map order, and i is each key's position in
        // that order.
        map.keys.toList().forEachIndexed { i, k ->
            container.addView(CheckBox(context).apply {
                text = k
                // Comparing with == true makes a missing or null value show as unticked.
                isChecked = map[k] == true
                // The listener is attached after isChecked is set, so the initial state does not
                // count as a change.
                setOnCheckedChangeListener { _, on ->
                    map[k] = on
                    // Once raised, the flag stays true for the life of this list.
                    changedRef.element = true
                    // A fresh wrapper with the same arguments is handed to onCheck. The redraw
                    // given by buildReportView invokes it, which rebuilds all boxes and the count
                    // from the map.
                    onCheck?.invoke(i, k, ManualChecksRerender(changedRef, selectedRef, container, context, key, expanded,
                        indexRef, label, checkedRef, valueRef, enabledRef, itemRef, pendingRef, stateRef, options, noteRef,
                        visibleRef, activeRef, resultRef, countRef, display, busyRef, onRetry, onSelect, onRender, onCheck, onDone))
                }
            })
        }
        // The confirm button is added only when onDone is given. It uses the "result_back" text.
        if (onDone != null) container.addView(Button(context).apply {
            text = AppLocale.t(context, "result_back")
            isAllCaps = false
            // changedRef is read at click time, so it reflects every tick made so far.
            setOnClickListener { onDone.invoke(display, changedRef.element) }
        })
    }

    /** Draws the model's sections into [body]: a header per section that opens or closes it. */
    fun drawSectionList(
        formContrastBold: Boolean, vm: Ref.BooleanRef, panelExp: Ref.ObjectRef<*>, model: ReportViewModel, context: Context,
        drawerExpanded: Boolean, bindKvp: (Any?, Any?) -> Unit, entry: Ref.ObjectRef<*>, body: LinearLayout,
        showReportLink: Ref.BooleanRef, reportUrl: String?, ref: Ref.IntRef, lang: String, d: Ref.BooleanRef,
        gest: Ref.ObjectRef<*>, dir: Ref.ObjectRef<*>, key: Ref.ObjectRef<*>, expanded: LinkedHashMap<*, *>,
        mac: Ref.ObjectRef<*>, ts: Ref.BooleanRef, pm: Ref.BooleanRef, seq: Ref.ObjectRef<*>, win: Ref.IntRef,
        checkResultDisplay: CheckResultDisplay, exp: Ref.BooleanRef, onToggle: () -> Unit,
        onKey: (Any?, Any?, Any?, Any?) -> Unit, shortMacDisplay: (Any?, Any?, Any?) -> Unit, onCopy: (Any?, Any?) -> Unit,
    ) {
        // Clearing first makes every toggle a full rebuild of the list from the model and the
        // expanded map.
        body.removeAllViews()
        // One toggle object is built per draw and shared by every header.
        val toggle = SectionToggle(expanded, d, Ref.ObjectRef<Any?>(), entry, body, context, showReportLink, reportUrl, false,
            ref, lang, d, gest, ts, dir, key, mac, seq, pm, exp, win, checkResultDisplay, onToggle, onCopy, onKey,
            shortMacDisplay, bindKvp)
        for (s in model.sections) {
            // A section is open unless its key is mapped to false, so a key missing from the map
            // counts as open.
            val open = expanded[s.key] != false
            val card = UiTheme.makeCard(context, 12)
            val header = LinearLayout(context).apply {
                // ▾ marks an open section and ▸ a closed one. The weight of 1 lets the title take
                // the row's free width next to the pill.
                addView(UiTheme.makeLabel(context, (if (open) "▾ " else "▸ ") + s.title, 16f, UiTheme.NAVY, bold = true).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                // The pill counts the rows that carry the section's worst tone. For example, rows
                // toned [e, g, e, w] give tone "e" and the pill "2". A section toned "n" gets no
                // pill.
                if (s.tone != "n") addView(ProfileAdminUi.makeTonePill(context, s.rows.count { it.tone == s.tone }.toString(), s.tone))
                // A header tap passes the section key to the shared toggle.
                setOnClickListener { toggle(s.key, true) }
            }
            card.addView(header)
            // Rows are bound only for open sections, so a closed section shows just its header.
            if (open) for (row in s.rows) bindKvp(card, row)
            body.addView(card)
        }
        // The link label needs both the flag and a non-blank URL. A long press copies the URL,
        // passing it as both label and value.
        if (showReportLink.element && !reportUrl.isNullOrBlank()) {
            body.addView(UiTheme.makeLabel(context, reportUrl, 13f, UiTheme.INFO_TEXT).apply {
                setOnLongClickListener { onCopy(reportUrl, reportUrl); true }
            })
        }
    }

    /** Opens or closes section [sectionKey] in [expanded] and redraws through [onToggle]. */
    fun toggleSection(
        expanded: LinkedHashMap<*, *>, ref: Ref.BooleanRef, modelRef: Ref.ObjectRef<*>, entry: Ref.ObjectRef<*>,
        body: LinearLayout, context: Context, showReportLink: Ref.BooleanRef, reportUrl: String?, ngrokWarn: Boolean,
        ref2: Ref.IntRef, lang: String, d: Ref.BooleanRef, gest: Ref.ObjectRef<*>, ts: Ref.BooleanRef,
        dir: Ref.ObjectRef<*>, key: Ref.ObjectRef<*>, mac: Ref.ObjectRef<*>, seq: Ref.ObjectRef<*>, pm: Ref.BooleanRef,
        exp: Ref.BooleanRef, win: Ref.IntRef, checkResultDisplay: CheckResultDisplay, onToggle: () -> Unit,
        onCopy: (Any?, Any?) -> Unit, onKey: (Any?, Any?, Any?, Any?) -> Unit, shortMacDisplay: (Any?, Any?, Any?) -> Unit,
        bindKvp: (Any?, Any?) -> Unit, sectionKey: String, fromButton: Boolean,
    ) {
        @Suppress("UNCHECKED_CAST") val map = expanded as LinkedHashMap<String, Boolean>
        // This flips the state: false becomes true and true becomes false. A missing key, which
        // displays as open, becomes false because null == false is false, so the first tap on it
        // closes it.
        map[sectionKey] = map[sectionKey] == false
        // The map is written before the redraw, so the next draw reads the new state.
        onToggle()
    }

    /** Builds the view model from the display, keeps it in [modelRef] and draws it. */
    fun drawReportSections(
        modelRef: Ref.ObjectRef<*>, bindKvp: (Any?, Any?) -> Unit, context: Context, drawerExpanded: Boolean,
        vm: Ref.BooleanRef, entry: Ref.ObjectRef<*>, body: LinearLayout, showReportLink: Ref.BooleanRef, reportUrl: String?,
        ngrokWarn: Boolean, ref: Ref.IntRef, lang: String, d: Ref.BooleanRef, gest: Ref.ObjectRef<*>, ts: Ref.BooleanRef,
        dir: Ref.ObjectRef<*>, key: Ref.ObjectRef<*>, mac: Ref.ObjectRef<*>, expanded: LinkedHashMap<*, *>, pm: Ref.BooleanRef,
        seq: Ref.ObjectRef<*>, win: Ref.IntRef, checkResultDisplay: CheckResultDisplay, exp: Ref.BooleanRef,
        onToggle: () -> Unit, onCopy: (Any?, Any?) -> Unit, onKey: (Any?, Any?, Any?, Any?) -> Unit,
        shortMacDisplay: (Any?, Any?, Any?) -> Unit,
    ) {
        @Suppress("UNCHECKED_CAST") val holder = modelRef as Ref.ObjectRef<ReportViewModel?>
        // The model is built only when the holder is empty, so every redraw after the first reuses
        // the same sections.
        val model = holder.element ?: ReportViewModel.from(context, checkResultDisplay).also { holder.element = it }
        // A new list wrapper is built on every call and invoked at once to draw.
        SectionListRerender(ngrokWarn, vm, Ref.ObjectRef<Any?>(), model, context, drawerExpanded, bindKvp, entry, body,
            showReportLink, reportUrl, ref, lang, d, gest, dir, key, expanded, Ref.ObjectRef<Any?>(), ts, pm, seq, win,
            checkResultDisplay, exp, onToggle, onKey, shortMacDisplay, onCopy)()
    }

    /** Draws the verdict card into [root]; its button opens or closes the drawer and calls [draw]. */
    fun drawVerdictCard(
        gen: Ref.BooleanRef, expanded: LinkedHashMap<*, *>, context: Context, lang: String,
        checkResultDisplay: CheckResultDisplay, doRerender: Ref.ObjectRef<*>,
        onRunOnePeerOnlyId: (Any?, Any?, Any?, Any?) -> Unit, poll: Ref.ObjectRef<*>, busy: Boolean,
        cardFill: Ref.BooleanRef, cardOutlineId: Ref.BooleanRef, ring: Ref.ObjectRef<*>, verdictLayer: Ref.ObjectRef<*>,
        verdict: Ref.ObjectRef<*>, bolt: Ref.ObjectRef<*>, root: LinearLayout, rrTitleOutlineBar: Ref.BooleanRef,
        rrAccentOne: Boolean, rrAccentPeerFree: Ref.IntRef, rrAccentPeerOnly: String, drawerOpen: Ref.BooleanRef,
        uiSetDrawerPanelOpen: Ref.ObjectRef<*>, btn: Ref.BooleanRef, rrVerdictScrimOut: Ref.IntRef, draw: () -> Unit,
        stroke: (Any?, Any?) -> Unit, headlineReveal: (Any?, Any?, Any?) -> Unit, accentFill: (Any?, Any?) -> Unit,
    ) {
        val d = checkResultDisplay
        // PASS maps to "g" and WARN to "w". Every other level, FAIL included, is shown as the fail
        // word with tone "e".
        val (word, tone) = when (d.conclusionLevel) {
            ConclusionLevel.PASS -> AppLocale.t(context, "result_pass") to "g"
            ConclusionLevel.WARN -> AppLocale.t(context, "result_warn") to "w"
            else -> AppLocale.t(context, "result_fail") to "e"
        }
        // root is cleared so the card is rebuilt on each drawer toggle and never stacked twice.
        root.removeAllViews()
        val card = UiTheme.makeCard(context, 14)
        card.addView(ProfileAdminUi.makeTonePill(context, word, tone))
        card.addView(UiTheme.makeLabel(context, d.modelDisplay, 18f, UiTheme.TEXT_PRIMARY, bold = true))
        card.addView(UiTheme.makeLabel(context, d.conclusionText, 14f, UiTheme.TEXT_SECONDARY))
        // The summary, result id and saved time are drawn only while the drawer is open.
        if (drawerOpen.element) {
            card.addView(UiTheme.makeLabel(context, d.summary, 14f, UiTheme.TEXT_PRIMARY))
            card.addView(UiTheme.makeKeyValueRow(context, "ID", d.resultId))
            // The saved time is formatted with the Vietnamese flag taken from lang.
            card.addView(UiTheme.makeKeyValueRow(context, if (lang == "vi") "Thời gian" else "Saved", ProfileAdminFormatter.formatTime(d.savedAt, lang == "vi")))
        }
        card.addView(TextView(context).apply {
            // The concatenation binds only to the else branch. An open drawer shows "▴" alone, and
            // a closed one shows "▾ " followed by the word for details.
            text = if (drawerOpen.element) "▴" else "▾ " + (if (lang == "vi") "Chi tiết" else "Details")
            setTextColor(UiTheme.NAVY)
            // The flag flips before draw() runs, so the redraw sees the new state. In
            // buildReportView, draw invokes the wrapper stored in doRerender.
            setOnClickListener { drawerOpen.element = !drawerOpen.element; draw() }
        })
        root.addView(card)
    }
}
