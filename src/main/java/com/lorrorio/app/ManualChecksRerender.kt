/*
 * Draws the manual check list into its container each time it is invoked, through
 * ForensicReportUi.drawManualChecks. Values in Ref holders are read at call time.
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

/**
 * Function object that holds everything drawManualChecks needs, so it can be passed on as a plain
 * () -> Unit and run again later. The Ref holders and the options map are shared objects, so
 * changes made through them elsewhere show up in the next call; key, expanded and label stay as
 * they were at construction.
 */
class ManualChecksRerender(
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

    /**
     * Keeps no state of its own, so a difference between two draws can come only from the holders,
     * the map or the callbacks.
     */
    override fun invoke(): Unit {
        // Arguments follow the constructor's order. Many neighbours share a type such as
        // Ref.BooleanRef, so swapping two would still compile. The nullable callbacks are passed
        // on unchanged.
        return ForensicReportUi.drawManualChecks(changedRef, selectedRef, container, context, key, expanded, indexRef, label, checkedRef, valueRef, enabledRef, itemRef, pendingRef, stateRef, options, noteRef, visibleRef, activeRef, resultRef, countRef, display, busyRef, onRetry, onSelect, onRender, onCheck, onDone)
    }
}
