package com.android.tools.asfp.soong.render

import java.util.function.BiFunction

/** Increments waiter count for a key lock, creating the lock if absent. */
internal object AcquireKeyLock : BiFunction<String, KeyLock?, KeyLock> {
  override fun apply(key: String, existing: KeyLock?): KeyLock {
    val lock = existing ?: KeyLock()
    // Counts callers holding or waiting for this key's lock.
    lock.waiters++
    return lock
  }
}
