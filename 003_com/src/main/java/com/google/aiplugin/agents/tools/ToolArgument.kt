package com.google.aiplugin.agents.tools

/** Describes one argument of a tool (a parameter of its Args class) to the model. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolArgument(val description: String)
