package com.android.altlang.dap.core.adapter

/** What a launch or attach request is aimed at, debugged as [languageId]. */
sealed class DapRequestTarget {
  abstract val languageId: String
  abstract val platform: DapExecutionPlatform

  /** A running process to attach to. */
  data class ProcessId(val pid: Int, override val languageId: String, override val platform: DapExecutionPlatform) :
    DapRequestTarget()

  /**
   * A program started by the adapter's own launch commands, in [cwd] on [executionPlatform], stopped at its entry when
   * [stopOnEntry].
   */
  data class Launch(
    val cwd: String,
    val stopOnEntry: Boolean,
    val languageProfileId: String,
    val executionPlatform: DapExecutionPlatform,
  ) : DapRequestTarget() {
    override val languageId: String get() = languageProfileId
    override val platform: DapExecutionPlatform get() = executionPlatform
  }

  /** A program to start. */
  data class Program(val program: String, override val languageId: String, override val platform: DapExecutionPlatform) :
    DapRequestTarget()
}
