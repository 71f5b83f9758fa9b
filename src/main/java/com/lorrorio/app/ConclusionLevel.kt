/*
 * Three conclusion levels whose ordinal rises from PASS to FAIL.
 */
package com.lorrorio.app

enum class ConclusionLevel { PASS, WARN, FAIL }
