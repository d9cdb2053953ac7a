package org.melrator.android.cli

/** Hands arguments to the daemon unchanged. */
interface LumePassthroughExecutor {
  fun execute(args: List<String>, debug: Boolean, executionOutputListener: ((line: String) -> Unit)?)
}
