package com.android.tools.asfp.soong.render

/** A mutable counter of the waiters on one key. */
internal class KeyLock(var waiters: Int = 0)
