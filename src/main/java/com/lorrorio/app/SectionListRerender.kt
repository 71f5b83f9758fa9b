/*
 * Draws a ReportViewModel's sections into the body layout each time it is invoked, through
 * ForensicReportUi.drawSectionList. Values in Ref holders are read at call time.
 */
package com.lorrorio.app

import android.content.Context
import android.widget.LinearLayout
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/**
 * Function object that keeps the arguments for drawSectionList so the list can be drawn again as a
 * () -> Unit. It holds a ReportViewModel directly rather than through a Ref, so each call draws
 * the model given at construction. A different model needs a new instance. Unlike
 * ReportSectionsRerender it takes no ngrokWarn but adds formContrastBold and panelExp.
 */
class SectionListRerender(
    private val formContrastBold: Boolean,
    private val vm: Ref.BooleanRef,
    private val panelExp: Ref.ObjectRef<*>,
    private val model: ForensicReportUi.ReportViewModel,
    private val context: Context,
    private val drawerExpanded: Boolean,
    private val bindKvp: (model: Any?, f: Any?) -> Unit,
    private val entry: Ref.ObjectRef<*>,
    private val body: LinearLayout,
    private val showReportLink: Ref.BooleanRef,
    private val reportUrl: String?,
    private val ref: Ref.IntRef,
    private val lang: String,
    private val d: Ref.BooleanRef,
    private val gest: Ref.ObjectRef<*>,
    private val dir: Ref.ObjectRef<*>,
    private val key: Ref.ObjectRef<*>,
    private val expanded: LinkedHashMap<*, *>,
    private val mac: Ref.ObjectRef<*>,
    private val ts: Ref.BooleanRef,
    private val pm: Ref.BooleanRef,
    private val seq: Ref.ObjectRef<*>,
    private val win: Ref.IntRef,
    private val checkResultDisplay: CheckResultDisplay,
    private val exp: Ref.BooleanRef,
    private val onToggle: () -> Unit,
    private val onKey: (f: Any?, a: Any?, b: Any?, c: Any?) -> Unit,
    private val shortMacDisplay: (f: Any?, a: Any?, b: Any?) -> Unit,
    private val onCopy: (f: Any?, a: Any?) -> Unit,
) : () -> Unit {
    /**
     * Holds no state of its own. Repeated calls differ only through the Ref holders, the expanded
     * map and the callbacks.
     */
    override fun invoke() {
        // Every field goes through in declaration order, with onCopy last here rather than beside
        // onToggle. Neighbours of one Ref type could be swapped without a compile error.
        ForensicReportUi.drawSectionList(formContrastBold, vm, panelExp,
            model, context, drawerExpanded, bindKvp, entry, body, showReportLink, reportUrl,
            ref, lang, d, gest, dir, key, expanded, mac, ts, pm, seq, win,
            checkResultDisplay, exp, onToggle, onKey, shortMacDisplay, onCopy,
        )
    }
}
