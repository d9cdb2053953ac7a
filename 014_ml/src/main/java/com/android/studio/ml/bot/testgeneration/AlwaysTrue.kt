/*
 * Function object that returns true; MetricLoggingAcceptAllChangesAction uses it as the default
 * disabledSupplier.
 */
package com.android.studio.ml.bot.testgeneration

object AlwaysTrue : () -> Boolean {
  override fun invoke(): Boolean {
    return true
  }
}
