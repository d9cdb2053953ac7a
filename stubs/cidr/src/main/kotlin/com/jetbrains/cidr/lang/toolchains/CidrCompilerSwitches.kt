// Stand-in for CIDR's com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches: a compiler's argument list.
package com.jetbrains.cidr.lang.toolchains

/** The switches of one compile, compared by value. */
class CidrCompilerSwitches(private val args: List<String>) {
  enum class Format { RAW, BASH_SHELL }

  fun getList(format: Format): List<String> = args

  override fun equals(other: Any?) = other is CidrCompilerSwitches && other.args == args

  override fun hashCode() = args.hashCode()

  override fun toString() = args.joinToString(" ")
}
