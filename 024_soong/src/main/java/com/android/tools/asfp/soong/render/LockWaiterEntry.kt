package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.render.SoongFastPreviewCompiler.JvmKeyLock
import java.util.function.BiFunction

/** Register a waiter for a key-lock, creating the entry when absent. */
internal object LockWaiterEntry : BiFunction<String, JvmKeyLock?, JvmKeyLock> {
    /**
     * The count rises before locking, so a concurrent release cannot drop an entry in use.
     */
    override fun apply(key: String, existing: JvmKeyLock?): JvmKeyLock =
            (existing ?: JvmKeyLock()).also { it.waiters += 1 }
}
