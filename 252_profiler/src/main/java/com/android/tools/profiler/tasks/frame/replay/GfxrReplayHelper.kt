package com.android.tools.profiler.tasks.frame.replay

/**
 * Returns the deepest non-blank message in the cause chain, or this throwable's toString() when no
 * message is usable.
 */
fun Throwable.rootCauseMessage(): String =
    generateSequence(this) { err: Throwable -> err.cause }
        .mapNotNull { err -> err.message?.takeIf { msg: String -> msg.isNotBlank() } }
        .lastOrNull()
        ?: toString()
