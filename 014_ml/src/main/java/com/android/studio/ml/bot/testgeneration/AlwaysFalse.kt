/*
 * Function object that returns false, usable for any () -> Boolean parameter.
 */
package com.android.studio.ml.bot.testgeneration

object AlwaysFalse : () -> Boolean {
  override fun invoke(): Boolean = false
}
