// Stand-in for Bazel's skyframe SkyFunctionName: a function's name and whether its result depends on outside state.
package com.google.devtools.build.skyframe

data class SkyFunctionName(val name: String, val hermetic: Boolean) {
  override fun toString(): String = name

  companion object {
    @JvmStatic fun createHermetic(name: String): SkyFunctionName = SkyFunctionName(name, true)

    @JvmStatic fun createNonHermetic(name: String): SkyFunctionName = SkyFunctionName(name, false)
  }
}
