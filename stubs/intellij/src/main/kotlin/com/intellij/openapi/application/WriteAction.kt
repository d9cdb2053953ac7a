// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.WriteAction: runs a model change.
package com.intellij.openapi.application

object WriteAction {
  fun interface ThrowableRunnable<E : Throwable> {
    fun run()
  }

  @JvmStatic
  fun <E : Throwable> run(action: ThrowableRunnable<E>) = action.run()

  /** Runs [action] as a model change and returns its result. */
  @JvmStatic
  fun <T, E : Throwable> compute(action: com.intellij.openapi.util.ThrowableComputable<T, E>): T = action.compute()

  /** Runs [action] as a model change and returns its result. */
  @JvmStatic
  fun <T, E : Throwable> computeAndWait(action: com.intellij.openapi.util.ThrowableComputable<T, E>): T = action.compute()
}
