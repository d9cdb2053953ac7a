package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.render.SoongFastPreviewCompiler.JvmKeyLock
import java.util.function.BiFunction

/** Decrement waiters for a key-lock and remove the entry when unused and unlocked. */
internal object LockWaiterRelease : BiFunction<String, JvmKeyLock, JvmKeyLock?> {
    override fun apply(key: String, existing: JvmKeyLock): JvmKeyLock? {
        existing.waiters -= 1

        // A null result drops the entry. It is kept while other waiters remain or while the lock
        // is still held.
        return existing.takeIf {
            it.waiters > 0 || it.lock.isLocked
        }
    }
}
