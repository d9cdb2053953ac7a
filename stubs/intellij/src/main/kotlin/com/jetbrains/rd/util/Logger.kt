// Stand-in for the IntelliJ Platform's rd logging (com.jetbrains.rd.util.Logger, getLogger, warn): lines to the
// IDE's log.
package com.jetbrains.rd.util

class Logger(val delegate: com.intellij.openapi.diagnostic.Logger)

inline fun <reified T> getLogger(): Logger = Logger(com.intellij.openapi.diagnostic.Logger.getInstance(T::class.java))

fun Logger.warn(message: () -> Any?) = delegate.warn(message().toString())
