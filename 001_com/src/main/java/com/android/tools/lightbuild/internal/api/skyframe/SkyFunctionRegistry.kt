/*
 * Receives Skyframe functions keyed by name; implementers supply only register, which registerAll
 * calls once for each map entry.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyFunction
import com.google.devtools.build.skyframe.SkyFunctionName

/** Receiver for Skyframe function registrations. */
interface SkyFunctionRegistry {

  fun register(functionName: SkyFunctionName, function: SkyFunction)

  fun registerAll(functions: Map<SkyFunctionName, SkyFunction>) {
    // Entries are registered in the map's iteration order, and an empty map registers nothing.
    functions.forEach { (name, function) -> register(name, function) }
  }
}
