package com.android.altlang.dap.core.adapter

/** A request target as the console names it: "pid 4321 (cpp) on emulator-5554", or the program started. */
fun describe(target: DapRequestTarget): String = when (target) {
  is DapRequestTarget.ProcessId -> "pid ${target.pid} (${target.languageId}) on ${target.platform.id}"
  is DapRequestTarget.Program -> "${target.program} (${target.languageId}) on ${target.platform.id}"
  is DapRequestTarget.Launch -> "launch in ${target.cwd} (${target.languageId}) on ${target.platform.id}"
}
