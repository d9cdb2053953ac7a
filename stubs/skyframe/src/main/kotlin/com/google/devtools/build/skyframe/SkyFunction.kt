// Stand-in for Bazel's skyframe SkyFunction: computes a key's value, asking the environment for the values it depends on.
package com.google.devtools.build.skyframe

import com.google.devtools.build.lib.events.ExtendedEventHandler

fun interface SkyFunction {
  /** Returns null when a requested dependency is not yet computed; it is called again then. */
  fun compute(key: SkyKey, env: Environment): SkyValue?

  interface Environment {
    val listener: ExtendedEventHandler

    fun getValue(key: SkyKey): SkyValue?

    fun getValuesAndExceptions(keys: Iterable<SkyKey>): SkyframeLookupResult

    fun valuesMissing(): Boolean
  }
}
