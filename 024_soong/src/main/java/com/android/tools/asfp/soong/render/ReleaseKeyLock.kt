package com.android.tools.asfp.soong.render

import java.util.function.BiFunction

/** Decrements waiter count for a key lock; removes it from the map when no waiters remain. */
internal object ReleaseKeyLock : BiFunction<String, KeyLock, KeyLock?> {
  override fun apply(key: String, existing: KeyLock): KeyLock? {
    // Returning null from a map compute function removes the key's entry.
    existing.waiters--
    return if (existing.waiters <= 0) null else existing
  }
}
