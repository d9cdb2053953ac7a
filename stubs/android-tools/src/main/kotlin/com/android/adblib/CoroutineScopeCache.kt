// Stand-in for adblib's CoroutineScopeCache: values kept for as long as a device stays connected, by key.
package com.android.adblib

import java.util.concurrent.ConcurrentHashMap

class CoroutineScopeCache {
  internal val values = ConcurrentHashMap<Key<*>, Any>()

  /** A cache key; [name] names it in logs. */
  class Key<T>(val name: String) {
    override fun toString() = name
  }
}

/** The value kept under [key], made by [defaultValue] (at most once) when there is none. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> CoroutineScopeCache.getOrPutSynchronized(key: CoroutineScopeCache.Key<T>, defaultValue: () -> T): T =
  values.computeIfAbsent(key) { defaultValue() } as T
