// Stand-in for Bazel's skyframe SkyValue: the marker of a computed node value.
package com.google.devtools.build.skyframe

interface SkyValue
