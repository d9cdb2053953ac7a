// Stand-in for the IntelliJ Platform's logger() and thisLogger() helpers of com.intellij.openapi.diagnostic.
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("unused")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

/** The logger named after the class of the file that calls it. */
@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(java.lang.invoke.MethodHandles.lookup().lookupClass())
