package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyFunction
import com.google.devtools.build.skyframe.SkyFunctionName

/**
 * Default implementation of [SkyFunctionRegistry].
 *
 * Stores registered SkyFunctions in an in-memory map.
 */
internal class DefaultSkyFunctionRegistry : SkyFunctionRegistry {

  private val registeredFunctions = mutableMapOf<SkyFunctionName, SkyFunction>()

  override fun register(functionName: SkyFunctionName, function: SkyFunction) {
    // A second registration for a name throws IllegalArgumentException and keeps the first
    // function. Two plugins cannot silently replace each other's function.
    require(functionName !in registeredFunctions) {
      "SkyFunction already registered for name: $functionName"
    }
    registeredFunctions[functionName] = function
  }

  /**
   * Returns all registered SkyFunctions as an immutable map.
   */
  fun getFunctions(): Map<SkyFunctionName, SkyFunction> = registeredFunctions.toMap()
}
