// Stand-in for Bazel's skyframe SkyKey: a node key naming the function that computes it.
package com.google.devtools.build.skyframe

interface SkyKey {
  fun functionName(): SkyFunctionName
}
