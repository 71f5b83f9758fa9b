/*
 * Orders files by bare name only, case-sensitively, ignoring directories.
 */
package com.lorrorio.app

import java.io.File

class ByNameComparator : Comparator<File> {
  override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
