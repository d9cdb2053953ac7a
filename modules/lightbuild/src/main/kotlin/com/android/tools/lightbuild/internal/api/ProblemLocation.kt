package com.android.tools.lightbuild.internal.api

import java.io.File

/** Where a problem is: a file and, when known, a 1-based line and column. */
data class ProblemLocation(val file: File, val line: Int? = null, val column: Int? = null) {
  override fun toString(): String = listOfNotNull(file.path, line?.toString(), column?.toString()).joinToString(":")
}
