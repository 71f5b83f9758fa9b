/*
 * Holds the values one rerender step needs and, each time it is invoked with no arguments, passes
 * all of them unchanged to a static function on ForensicReportUi. The Ref fields are shared
 * mutable cells, so each call reads whatever their element holds at that moment. Context,
 * drawerExpanded, baseUrl, ngrokWarn and four keep the values given at construction.
 */
package com.lorrorio.app

import android.content.Context
import android.widget.LinearLayout
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Deferred call into the rerender lambda of ForensicReportUi's buildReportView. */
class RerenderLambda36(
    private val sectionsContainerRef: Ref.ObjectRef<*>,
    private val bindKvp: (model: Any?, f: Any?) -> Unit,
    private val context: Context,
    private val drawerExpanded: Boolean,
    private val vm: Ref.BooleanRef,
    private val entry: Ref.ObjectRef<*>,
    private val body: LinearLayout,
    private val showApiEndpoint: Ref.BooleanRef,
    private val baseUrl: String?,
    private val ngrokWarn: Boolean,
    private val ref: Ref.IntRef,
    private val four: String,
    private val d: Ref.BooleanRef,
    private val gest: Ref.ObjectRef<*>,
    private val ts: Ref.BooleanRef,
    private val dir: Ref.ObjectRef<*>,
    private val key: Ref.ObjectRef<*>,
    private val mac: Ref.ObjectRef<*>,
    private val port: LinkedHashMap<*, *>,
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
     * This can run any number of times, because nothing is cached or consumed between calls.
     */
    override fun invoke() {
        // The arguments follow the constructor order one for one. Swapping two fields of the same
        // Ref type or function shape would still compile.
        ForensicReportUi.`buildReportView$rerender$lambda$36`(sectionsContainerRef, bindKvp, context,
            drawerExpanded, vm, entry, body, showApiEndpoint, baseUrl, ngrokWarn,
            ref, four, d, gest, ts, dir, key, mac, port, pm, seq, win,
            checkResultDisplay, exp, onToggle, onCopy, onKey, shortMacDisplay,
        )
    }
}
