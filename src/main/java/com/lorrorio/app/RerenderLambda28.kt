/*
 * Binds a fixed ReportViewModel r together with shared Ref cells, the body layout, the context and
 * callbacks, and replays them into a static ForensicReportUi function whenever it is invoked.
 * Values in Ref holders are read at call time, so later writes by code sharing those holders
 * change what the next call sees. r, formContrastBold, drawerExpanded, baseUrl and four do not
 * change.
 */
package com.lorrorio.app

import android.content.Context
import android.widget.LinearLayout
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Deferred call into the rerender lambda of ForensicReportUi's buildReportView. */
class RerenderLambda28(
    private val formContrastBold: Boolean,
    private val vm: Ref.BooleanRef,
    private val panelExp: Ref.ObjectRef<*>,
    private val r: ForensicReportUi.ReportViewModel,
    private val context: Context,
    private val drawerExpanded: Boolean,
    private val bindKvp: (model: Any?, f: Any?) -> Unit,
    private val entry: Ref.ObjectRef<*>,
    private val body: LinearLayout,
    private val showApiEndpoint: Ref.BooleanRef,
    private val baseUrl: String?,
    private val ref: Ref.IntRef,
    private val four: String,
    private val d: Ref.BooleanRef,
    private val gest: Ref.ObjectRef<*>,
    private val dir: Ref.ObjectRef<*>,
    private val key: Ref.ObjectRef<*>,
    private val port: LinkedHashMap<*, *>,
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
     * This takes no input, so every call passes the same objects; only the contents of the Ref
     * cells can differ between calls.
     */
    override fun invoke() {
        // The arguments are forwarded in constructor order. port is handed over as the same
        // LinkedHashMap instance, so entries added or removed elsewhere before a call are seen by
        // that call.
        ForensicReportUi.`buildReportView$rerender$lambda$28`(formContrastBold, vm, panelExp,
            r, context, drawerExpanded, bindKvp, entry, body, showApiEndpoint, baseUrl,
            ref, four, d, gest, dir, key, port, mac, ts, pm, seq, win,
            checkResultDisplay, exp, onToggle, onKey, shortMacDisplay, onCopy,
        )
    }
}
