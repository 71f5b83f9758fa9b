/*
 * Orders files by File.lastModified(), oldest first.
 */
package com.lorrorio.app

import java.io.File

class ByLastModifiedComparator : Comparator<File> {
  override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
