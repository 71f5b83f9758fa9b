/*
 * Orders check result rows ascending by savedAt, using compareValues.
 */
package com.lorrorio.app

internal class HistoryRowSavedAtComparator : Comparator<CheckResultDisplay> {
    override fun compare(a: CheckResultDisplay, b: CheckResultDisplay): Int {
        return compareValues(a.savedAt, b.savedAt)
    }
}
