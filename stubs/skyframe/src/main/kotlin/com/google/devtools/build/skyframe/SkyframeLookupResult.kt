// Stand-in for Bazel's skyframe SkyframeLookupResult: the values found for a batch of requested keys.
package com.google.devtools.build.skyframe

fun interface SkyframeLookupResult {
  fun get(key: SkyKey): SkyValue?
}
