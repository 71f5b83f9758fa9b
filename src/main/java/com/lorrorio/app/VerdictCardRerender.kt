/*
 * Draws the verdict card into the root layout each time it is invoked, through
 * ForensicReportUi.drawVerdictCard. Values in Ref holders are read at call time.
 */
package com.lorrorio.app

import android.content.Context
import android.widget.LinearLayout
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

class VerdictCardRerender(
    private val gen: Ref.BooleanRef,
    private val expanded: LinkedHashMap<*, *>,
    private val context: Context,
    private val lang: String,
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
    override fun invoke() {
        ForensicReportUi.drawVerdictCard(gen, expanded, context, lang, checkResultDisplay,
            doRerender, onRunOnePeerOnlyId, poll, busy, cardFill, cardOutlineId,
            ring, verdictLayer, verdict, bolt, root, rrTitleOutlineBar, rrAccentOne,
            rrAccentPeerFree, rrAccentPeerOnly, drawerOpen, uiSetDrawerPanelOpen, btn,
            rrVerdictScrimOut, draw, stroke, headlineReveal,
            accentFill,
        )
    }
}
