/*
 * This is a two-argument function type rather than a no-argument one. The caller supplies a peer
 * id string and a flag on each call, and these are appended after the twenty-seven captured values
 * when forwarding to a static ForensicReportUi function. Captured Ref cells are read at call time,
 * while baseUrl, ngrokWarn and four stay as constructed.
 */
package com.lorrorio.app

import android.content.Context
import android.widget.LinearLayout
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/** Deferred call into the rerender lambda of ForensicReportUi's buildReportView, taking the peer id and flag. */
class RerenderLambda30(
    private val port: LinkedHashMap<*, *>,
    private val ref: Ref.BooleanRef,
    private val sectionsContainerRef: Ref.ObjectRef<*>,
    private val entry: Ref.ObjectRef<*>,
    private val body: LinearLayout,
    private val context: Context,
    private val showApiEndpoint: Ref.BooleanRef,
    private val baseUrl: String?,
    private val ngrokWarn: Boolean,
    private val ref2: Ref.IntRef,
    private val four: String,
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
     * peerId is a non-null String, so a Kotlin caller cannot pass null. fromButton carries the
     * caller's flag unchanged.
     */
    override fun invoke(
        peerId: String,
        fromButton: Boolean,
    ) {
        // ref is a BooleanRef and ref2 an IntRef, so the two are kept apart by type. The per-call
        // values go last, so the target receives them as its final two parameters.
        ForensicReportUi.`buildReportView$rerender$lambda$30`(port, ref, sectionsContainerRef, entry,
            body, context, showApiEndpoint, baseUrl, ngrokWarn,
            ref2, four, d, gest, ts, dir, key, mac, seq, pm, exp, win,
            checkResultDisplay, onToggle, onCopy, onKey, shortMacDisplay, bindKvp,
            peerId, fromButton,
        )
    }
}
