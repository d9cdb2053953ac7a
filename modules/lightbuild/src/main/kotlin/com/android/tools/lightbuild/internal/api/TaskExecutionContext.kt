package com.android.tools.lightbuild.internal.api

/** Where a running task writes its output. */
interface TaskExecutionContext {
  fun println(message: String)

  fun printerrln(message: String)
}
