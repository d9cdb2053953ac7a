/*
 * Looks up device properties by typed key, falling back to the key's default.
 */
package com.android.tools.altlang.attach.process.impl

class DeviceProperties(private val map: Map<String, Any>) {

  fun <T : Any> getOrDefault(key: DeviceProperty<T>): Any? = map[key.key] ?: key.default
}
