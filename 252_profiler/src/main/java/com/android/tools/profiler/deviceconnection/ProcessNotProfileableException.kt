package com.android.tools.profiler.deviceconnection

/** Exception thrown when a process is neither profileable from shell nor debuggable. */
class ProcessNotProfileableException(
  val processName: String,
  cause: Throwable,
) : Exception("$processName is neither profileable from the shell nor debuggable.", cause)
