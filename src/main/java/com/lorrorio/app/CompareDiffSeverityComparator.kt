/*
 * Sorts diff items by a score: 2 for a changed item with severity "bad", 1 for any other changed
 * item, 0 for unchanged. Higher scores sort first.
 */
package com.lorrorio.app

/** Sắp: bad đổi trước → đổi → giữ nguyên. */
internal class CompareDiffSeverityComparator : Comparator<CompareDiffItem> {
    override fun compare(a: CompareDiffItem, b: CompareDiffItem): Int {
        // Severity counts only when the item changed, so an unchanged "bad" item still scores 0.
        val scoreA = if (a.changed && a.severity == "bad") 2 else if (a.changed) 1 else 0
        val scoreB = if (b.changed && b.severity == "bad") 2 else if (b.changed) 1 else 0
        return compareValues(scoreB, scoreA) // b trước a → thứ tự lớn trước
    }
}
