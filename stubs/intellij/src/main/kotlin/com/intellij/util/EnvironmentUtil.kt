// Stand-in for the IntelliJ Platform's com.intellij.util.EnvironmentUtil: the checks an environment variable's name and
// value must pass.
package com.intellij.util

object EnvironmentUtil {
  private val name = Regex("[A-Za-z_][A-Za-z0-9_.]*")

  @JvmStatic fun isValidName(name: String?): Boolean = name != null && this.name.matches(name)

  /** A value may hold anything but a NUL character. */
  @JvmStatic fun isValidValue(value: String?): Boolean = value != null && '\u0000' !in value
}
