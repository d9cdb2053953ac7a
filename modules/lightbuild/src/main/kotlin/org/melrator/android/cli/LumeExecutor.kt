/*
 * Declares the daemon commands and fixes no order of calls. Four of them take target names, and
 * seven take an optional listener that receives output text line by line as strings.
 */
package org.melrator.android.cli

/** The daemon's commands, as run by [LumeAndroidCli.executor]. A failed command throws [LumeBuildFailedException]. */
interface LumeExecutor {
  val version: String

  fun build(targets: List<String>, executionOutputListener: ((String) -> Unit)? = null)

  fun clean(targets: List<String>, executionOutputListener: ((String) -> Unit)? = null)

  /**
   * The debug flag is only for tests; build and clean have no such flag.
   */
  fun test(targets: List<String>, debug: Boolean = false, executionOutputListener: ((String) -> Unit)? = null)

  fun query(targets: List<String>, output: String? = null, executionOutputListener: ((String) -> Unit)? = null)

  fun printVersion()

  fun stop()

  fun cancel()

  fun generateLockFiles(executionOutputListener: ((String) -> Unit)? = null)

  fun help(asJson: Boolean = false, executionOutputListener: ((String) -> Unit)? = null)
}
