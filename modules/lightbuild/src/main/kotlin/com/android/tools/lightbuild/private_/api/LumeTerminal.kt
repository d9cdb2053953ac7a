package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemReporter

/** Where the build tool prints: messages, tables and text, and the problems it reports. */
interface LumeTerminal : ProblemReporter {
  val info: LumeTerminalInfo

  fun println(message: Any?)
}

/** What the output can show. */
interface LumeTerminalInfo {
  val supportsColor: Boolean get() = false
  val interactive: Boolean get() = false
  val outputInteractive: Boolean get() = false
}
