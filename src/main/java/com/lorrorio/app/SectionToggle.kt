/*
 * Opens or closes one report section, given its key, through ForensicReportUi.toggleSection.
 */
package com.lorrorio.app

import android.content.Context
import android.widget.LinearLayout
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/**
 * Function object taking a section key and a flag, so one instance can serve every section. The
 * other arguments to toggleSection are fixed here, with ref as a BooleanRef and ref2 as an IntRef.
 * Shared state is reached through the Ref holders and the expanded map. The model comes through
 * modelRef, so its current value is the one used.
 */
class SectionToggle(
    private val expanded: LinkedHashMap<*, *>,
    private val ref: Ref.BooleanRef,
    private val modelRef: Ref.ObjectRef<*>,
    private val entry: Ref.ObjectRef<*>,
    private val body: LinearLayout,
    private val context: Context,
    private val showReportLink: Ref.BooleanRef,
    private val reportUrl: String?,
    private val ngrokWarn: Boolean,
    private val ref2: Ref.IntRef,
    private val lang: String,
    private val d: Ref.BooleanRef,
    private val gest: Ref.ObjectRef<*>,
    private val ts: Ref.BooleanRef,
    private val dir: Ref.ObjectRef<*>,
    private val key: Ref.ObjectRef<*>,
    private val mac: Ref.ObjectRef<*>,
    private val seq: Ref.ObjectRef<*>,
    private val pm: Ref.BooleanRef,
    private val exp: Ref.BooleanRef,
    private val win: Ref.IntRef,
    private val checkResultDisplay: CheckResultDisplay,
    private val onToggle: () -> Unit,
    private val onCopy: (f: Any?, a: Any?) -> Unit,
    private val onKey: (f: Any?, a: Any?, b: Any?, c: Any?) -> Unit,
    private val shortMacDisplay: (f: Any?, a: Any?, b: Any?) -> Unit,
    private val bindKvp: (model: Any?, f: Any?) -> Unit,
) : (String, Boolean) -> Unit {
    /**
     * sectionKey and fromButton are the only values that differ per call. Everything else is the
     * same captured object each time.
     */
    override fun invoke(
        sectionKey: String,
        fromButton: Boolean,
    ) {
        // The captured fields go first, in declaration order, and the two call arguments are
        // appended last. Parameters of the same Ref type sit next to each other, so an accidental
        // swap would still compile.
        ForensicReportUi.toggleSection(expanded, ref, modelRef, entry,
            body, context, showReportLink, reportUrl, ngrokWarn,
            ref2, lang, d, gest, ts, dir, key, mac, seq, pm, exp, win,
            checkResultDisplay, onToggle, onCopy, onKey, shortMacDisplay, bindKvp,
            sectionKey, fromButton,
        )
    }
}
