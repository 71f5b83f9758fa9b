/*
 * Wraps one call to ForensicReportUi.buildReportViewRerenderLambda9 as a no-argument callable,
 * holding every value that call needs: mutable Ref holders, the target container and context, the
 * result display, and optional callbacks. Each invoke passes all the captured values on unchanged.
 * The Ref objects are held by reference, so values written into them elsewhere are seen by every
 * later invoke instead of being fixed at construction.
 */
package com.lorrorio.app

import android.content.Context
import android.widget.LinearLayout
import java.util.LinkedHashMap
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Ref

class ForensicReportUiRerender(
    val changedRef: Ref.BooleanRef,
    val selectedRef: Ref.ObjectRef<*>,
    val container: LinearLayout,
    val context: Context,
    val key: String,
    val expanded: Boolean,
    val indexRef: Ref.IntRef,
    val label: String,
    val checkedRef: Ref.BooleanRef,
    val valueRef: Ref.ObjectRef<*>,
    val enabledRef: Ref.BooleanRef,
    val itemRef: Ref.ObjectRef<*>,
    val pendingRef: Ref.ObjectRef<*>,
    val stateRef: Ref.ObjectRef<*>,
    val options: LinkedHashMap<*, *>,
    val noteRef: Ref.ObjectRef<*>,
    val visibleRef: Ref.BooleanRef,
    val activeRef: Ref.BooleanRef,
    val resultRef: Ref.ObjectRef<*>,
    val countRef: Ref.IntRef,
    val display: CheckResultDisplay,
    val busyRef: Ref.BooleanRef,
    val onRetry: Function0<*>?,
    val onSelect: Function2<String?, String?, *>?,
    val onRender: Function4<String?, String?, Boolean?, Boolean?, *>?,
    val onCheck: Function3<Int?, String?, Function0<*>?, *>?,
    val onDone: Function2<CheckResultDisplay?, Boolean?, *>?
) : Function0<Unit> {

    override fun invoke(): Unit {
        // The arguments must follow the parameter order of buildReportViewRerenderLambda9 exactly.
        // Many neighbours share a type (several BooleanRef and ObjectRef in a row), so swapping
        // two of them would still compile.
        return ForensicReportUi.buildReportViewRerenderLambda9(changedRef, selectedRef, container, context, key, expanded, indexRef, label, checkedRef, valueRef, enabledRef, itemRef, pendingRef, stateRef, options, noteRef, visibleRef, activeRef, resultRef, countRef, display, busyRef, onRetry, onSelect, onRender, onCheck, onDone)
    }
}
