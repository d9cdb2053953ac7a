// Stand-in for the IntelliJ Platform's com.intellij.openapi.diagnostic.Logger: writes to java.util.logging under the category name.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(category: String) {
  private val jul = java.util.logging.Logger.getLogger(category)

  val isDebugEnabled: Boolean
    get() = jul.isLoggable(Level.FINE)

  val isTraceEnabled: Boolean
    get() = jul.isLoggable(Level.FINEST)

  fun trace(message: String) = jul.log(Level.FINEST, message)

  fun debug(message: String, t: Throwable? = null) = jul.log(Level.FINE, message, t)

  fun info(message: String, t: Throwable? = null) = jul.log(Level.INFO, message, t)

  fun warn(message: String, t: Throwable? = null) = jul.log(Level.WARNING, message, t)

  fun warn(t: Throwable) = jul.log(Level.WARNING, t.message, t)

  fun error(message: String, t: Throwable? = null) = jul.log(Level.SEVERE, message, t)

  fun error(t: Throwable) = jul.log(Level.SEVERE, t.message, t)

  companion object {
    @JvmStatic fun getInstance(category: String) = Logger(category)

    @JvmStatic fun getInstance(cl: Class<*>) = Logger("#" + cl.name)
  }
}
