// Stand-in for Cloud Tools for IntelliJ's experiment flag types (com.google.cloud.tools.intellij.experimentation).
package com.google.cloud.tools.intellij.experimentation

enum class FlagType { BOOLEAN, LONG }
