package com.google.tools.intellij.aiplugin.state

/** How the user dismissed the free tier's privacy banner. */
enum class DismissalType {
  NOT_DISMISSED,
  DISMISSED_TEMPORARILY,
  DISMISSED_PERMANENTLY,
}
