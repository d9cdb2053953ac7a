// Stand-in for the host's com.android.flags.ifEnabled: a value made only while a flag is on.
package com.android.flags

/** [block]'s value while this flag is on, else null. */
fun <T> Flag<Boolean>.ifEnabled(block: () -> T): T? = if (get()) block() else null
