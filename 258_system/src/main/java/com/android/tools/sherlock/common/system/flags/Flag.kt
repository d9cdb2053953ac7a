/*
 * get returns the override when it is non-null, otherwise it calls the provider afresh each time,
 * until clearOverride restores that.
 */
package com.android.tools.sherlock.common.system.flags

class Flag<T>(private val valueProvider: () -> T) {
    @Volatile
    private var overrideValue: T? = null

    fun override(value: T) {
        overrideValue = value
    }

    fun clearOverride() {
        overrideValue = null
    }

    fun get(): T = overrideValue ?: valueProvider()
}
