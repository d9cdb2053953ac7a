/*
 * A property key whose runtime type is taken from its default's class.
 */
package com.android.tools.altlang.attach.process.impl

data class DeviceProperty<T: Any>(val key: String, val default: T) {
  val type: Class<T> = default.javaClass

  override fun toString() = key
}
