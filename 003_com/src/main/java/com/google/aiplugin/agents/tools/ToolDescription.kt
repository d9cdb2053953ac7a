package com.google.aiplugin.agents.tools

/**
 * Describes a tool to the model: a one-line [summary], a longer [description], [instructions] on
 * when to use it and [examples] of calls.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolDescription(
  val summary: String = "",
  val description: String = "",
  val instructions: String = "",
  vararg val examples: String = [],
  /** What a call does, in one line (a tool that builds its own description may give this instead of [summary]). */
  val invoke: String = "",
  /** How a call is shown to the user (empty: by its name). */
  val displayCommand: String = "",
)
