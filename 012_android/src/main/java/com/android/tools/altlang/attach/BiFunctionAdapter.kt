/*
 * Wraps a two-argument Kotlin lambda as a Java BiFunction, so apply forwards both arguments and
 * returns the lambda's result.
 */
package com.android.tools.altlang.attach

import java.util.function.BiFunction

internal class BiFunctionAdapter(private val function: (Any?, Any?) -> Any?) : BiFunction<Any?, Any?, Any?> {
  override fun apply(arg1: Any?, arg2: Any?): Any? {
    return function(arg1, arg2)
  }
}
