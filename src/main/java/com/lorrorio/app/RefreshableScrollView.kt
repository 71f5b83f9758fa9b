/*
 * Watches touches for a pull-down that begins while the view is scrolled to the top, and calls
 * onRefresh once the finger has moved down more than thresholdPx and is released at the top. Both
 * touch entry points run trackPull before handing the event to ScrollView, so normal scrolling is
 * unchanged.
 */
package com.lorrorio.app

import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * 自定义下拉刷新 ScrollView：
 *   ・滚动到顶部时下拉超过指定阈值后松手 → 触发 onRefresh 回调。
 *   ・其他手势保持 ScrollView 原生行为不变。
 */
class RefreshableScrollView(
    ctx: Context,
    private val thresholdPx: Float,
    private val onRefresh: () -> Unit
) : ScrollView(ctx) {

    /**
     * A value of -1 means no pull start has been recorded yet.
     */
    private var startY = -1f
    private var triggered = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        trackPull(ev)
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        trackPull(ev)
        return super.onTouchEvent(ev)
    }

    private fun trackPull(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // If the press starts while the view is scrolled down, the start point is taken
                // later, from the first move made at the top.
                startY = if (scrollY == 0) ev.y else -1f
                triggered = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (scrollY == 0) {
                    if (startY < 0f) startY = ev.y
                    // For example, with thresholdPx 100, a start at y=200 and a move to y=320
                    // gives 120, so the pull is marked as triggered.
                    if (!triggered && (ev.y - startY) > thresholdPx) {
                        triggered = true
                    }
                } else {
                    startY = -1f
                    triggered = false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (triggered && scrollY == 0) {
                    // Clearing the flag here means a second call for the same release event does
                    // not post the callback again.
                    triggered = false
                    startY = -1f
                    post { onRefresh() }
                } else {
                    triggered = false
                    startY = -1f
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                triggered = false
                startY = -1f
            }
        }
    }
}
