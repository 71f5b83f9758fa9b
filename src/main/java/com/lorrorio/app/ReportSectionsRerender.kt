/*
 * Builds the report's view model once and draws its sections each time it is invoked, through
 * ForensicReportUi.drawReportSections. Values in Ref holders are read at call time.
 */
package com.lorrorio.app

import android.content.Context
import android.widget.LinearLayout
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/**
 * Function object that keeps the arguments for drawReportSections so the draw can be repeated as a
 * () -> Unit. The model is reached through modelRef, so a model set after construction is used on
 * the next call. drawerExpanded, reportUrl, ngrokWarn and lang stay fixed for this instance's
 * lifetime.
 */
class ReportSectionsRerender(
    private val modelRef: Ref.ObjectRef<*>,
    private val bindKvp: (model: Any?, f: Any?) -> Unit,
    private val context: Context,
    private val drawerExpanded: Boolean,
    private val vm: Ref.BooleanRef,
    private val entry: Ref.ObjectRef<*>,
    private val body: LinearLayout,
    private val showReportLink: Ref.BooleanRef,
    private val reportUrl: String?,
    private val ngrokWarn: Boolean,
    private val ref: Ref.IntRef,
    private val lang: String,
    private val d: Ref.BooleanRef,
    private val gest: Ref.ObjectRef<*>,
    private val ts: Ref.BooleanRef,
    private val dir: Ref.ObjectRef<*>,
    private val key: Ref.ObjectRef<*>,
    private val mac: Ref.ObjectRef<*>,
    private val expanded: LinkedHashMap<*, *>,
    private val pm: Ref.BooleanRef,
    private val seq: Ref.ObjectRef<*>,
    private val win: Ref.IntRef,
    private val checkResultDisplay: CheckResultDisplay,
    private val exp: Ref.BooleanRef,
    private val onToggle: () -> Unit,
    private val onCopy: (f: Any?, a: Any?) -> Unit,
    private val onKey: (f: Any?, a: Any?, b: Any?, c: Any?) -> Unit,
    private val shortMacDisplay: (f: Any?, a: Any?, b: Any?) -> Unit,
) : () -> Unit {
    /**
     * Calling this again repeats the same call with the same holders, so only their current
     * contents, the expanded map and the callbacks can change what is drawn.
     */
    override fun invoke() {
        // Every field is passed in declaration order. Several adjacent parameters share types such
        // as Ref.BooleanRef or Ref.ObjectRef<*>, so a swap would still compile.
        ForensicReportUi.drawReportSections(modelRef, bindKvp, context,
            drawerExpanded, vm, entry, body, showReportLink, reportUrl, ngrokWarn,
            ref, lang, d, gest, ts, dir, key, mac, expanded, pm, seq, win,
            checkResultDisplay, exp, onToggle, onCopy, onKey, shortMacDisplay,
        )
    }
}
