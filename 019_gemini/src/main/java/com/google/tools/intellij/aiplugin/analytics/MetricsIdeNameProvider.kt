package com.google.tools.intellij.aiplugin.analytics

/** Names the IDE in the AI plug-in's metrics. */
interface MetricsIdeNameProvider {
  fun getIdeName(): String
}
