/*
 * ArrayList subclass starting at capacity one; its overrides just delegate to ArrayList.
 */
package com.android.tools.asfp.debug.dap.soong

internal class SmartList<T> : java.util.ArrayList<T> {
    constructor() : super(1)

    override fun removeAt(index: Int): T = super.removeAt(index)

    override val size: Int
        get() = super.size
}
