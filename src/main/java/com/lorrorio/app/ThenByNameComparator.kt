/*
 * Adds a name tiebreak after any file comparator, so equal primary keys still get a repeatable
 * order.
 */
package com.lorrorio.app

import java.io.File

// Falls back to comparing file names when the previous comparator ties.
class ThenByNameComparator(private val previous: Comparator<File>) : Comparator<File> {
  override fun compare(a: File, b: File): Int {
    val previousCompare = previous.compare(a, b)
    if (previousCompare != 0) return previousCompare
    return compareValues(a.name, b.name)
  }
}
