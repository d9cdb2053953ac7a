// Stand-in for Bazel's skyframe SkyFunctionException: a function's failure, carrying its cause.
package com.google.devtools.build.skyframe

abstract class SkyFunctionException(cause: Exception, val transience: Transience = Transience.PERSISTENT) :
  Exception(cause.message, cause) {
  enum class Transience { TRANSIENT, PERSISTENT }
}
