/*
 * Captures twenty-eight values, including mutable Ref cells, callbacks and the root layout, and
 * forwards them to a static function on ForensicReportUi on each no-argument call. Ref holders are
 * shared, so changes that other code makes to their element after this object is built are seen by
 * the next call. busy, rrAccentOne, rrAccentPeerOnly and four stay fixed at creation.
 */
package com.lorrorio.app

import android.content.Context
import android.widget.LinearLayout
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Deferred call into the rerender lambda of ForensicReportUi's buildReportView. */
class RerenderLambda37(
    private val gen: Ref.BooleanRef,
    private val expanded: LinkedHashMap<*, *>,
    private val context: Context,
    private val four: String,
    private val checkResultDisplay: CheckResultDisplay,
    private val doRerender: Ref.ObjectRef<*>,
    private val onRunOnePeerOnlyId: (f: Any?, a: Any?, b: Any?, c: Any?) -> Unit,
    private val poll: Ref.ObjectRef<*>,
    private val busy: Boolean,
    private val cardFill: Ref.BooleanRef,
    private val cardOutlineId: Ref.BooleanRef,
    private val ring: Ref.ObjectRef<*>,
    private val verdictLayer: Ref.ObjectRef<*>,
    private val verdict: Ref.ObjectRef<*>,
    private val bolt: Ref.ObjectRef<*>,
    private val root: LinearLayout,
    private val rrTitleOutlineBar: Ref.BooleanRef,
    private val rrAccentOne: Boolean,
    private val rrAccentPeerFree: Ref.IntRef,
    private val rrAccentPeerOnly: String,
    private val drawerOpen: Ref.BooleanRef,
    private val uiSetDrawerPanelOpen: Ref.ObjectRef<*>,
    private val btn: Ref.BooleanRef,
    private val rrVerdictScrimOut: Ref.IntRef,
    private val draw: () -> Unit,
    private val stroke: (f: Any?, a: Any?) -> Unit,
    private val headlineReveal: (f: Any?, a: Any?, b: Any?) -> Unit,
    private val accentFill: (f: Any?, a: Any?) -> Unit,
) : () -> Unit {
    /**
     * This returns nothing. Any effect comes from the target function and the callbacks it is
     * handed, such as draw and stroke.
     */
    override fun invoke() {
        // The order must match the target's parameter list exactly. Several neighbours share a
        // type; for example, cardFill and cardOutlineId are both BooleanRef, so swapping them
        // would still compile.
        ForensicReportUi.`buildReportView$rerender$lambda$37`(gen, expanded, context, four, checkResultDisplay,
            doRerender, onRunOnePeerOnlyId, poll, busy, cardFill, cardOutlineId,
            ring, verdictLayer, verdict, bolt, root, rrTitleOutlineBar, rrAccentOne,
            rrAccentPeerFree, rrAccentPeerOnly, drawerOpen, uiSetDrawerPanelOpen, btn,
            rrVerdictScrimOut, draw, stroke, headlineReveal,
            accentFill,
        )
    }
}
