package com.google.aiplugin.agents.tools

/** Describes to the model what a tool returns. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolResult(val description: String)
