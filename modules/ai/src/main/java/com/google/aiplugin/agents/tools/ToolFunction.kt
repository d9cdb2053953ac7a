package com.google.aiplugin.agents.tools

/**
 * Marks a member function of a [DeclarativeToolSet] as a tool: the model calls it by [name] (after the set's prefix)
 * with its parameters (other than a [ToolContext]) as arguments.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolFunction(val name: String, val description: String, val displayText: String = "")
