package com.android.tools.asfp.run.build

import com.intellij.util.xmlb.Converter

/**
 * The command to use when executing a Soong build.
 */
enum class BuildCommand {
  /**
   * Standard target build (`m <target>`). Builds the selected target.
   */
  TARGET,

  /**
   * Full system image (`m`).
   */
  FULL,

  /**
   * Partial build (`m sync`).
   */
  PARTIAL;

  /**
   * Persists the enum by its constant name, so stored values keep loading only while the constant
   * names stay the same.
   */
  class BuildCommandConverter : Converter<BuildCommand>() {
    /**
     * Unrecognised stored text yields null instead of throwing.
     */
    override fun fromString(value: String): BuildCommand? = when (value) {
      "TARGET" -> TARGET
      "PARTIAL" -> PARTIAL
      "FULL" -> FULL
      else -> null
    }

    override fun toString(value: BuildCommand): String = value.name
  }
}
