/*
 * Wraps a ConsoleView in an IntelliJ Logger that prints each message, followed by a newline, in
 * the console content type for its level. The throwable and details arguments are accepted but
 * never printed. Debug is reported as disabled, so debug calls print nothing.
 */
package com.android.tools.altlang.attach

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.diagnostic.Logger

fun ConsoleView.toLogger(): Logger =
  object : Logger() {
    private fun print(
      message: String,
      contentType: ConsoleViewContentType,
      e: Throwable? = null,
      vararg details: String,
    ) {
      this@toLogger.print(message + "\n", contentType)
    }

    // Because this returns false, the guard in debug always skips printing.
    override fun isDebugEnabled(): Boolean = false

    override fun debug(message: String, e: Throwable?) {
      if (isDebugEnabled) print(message = message, contentType = ConsoleViewContentType.LOG_DEBUG_OUTPUT, e = e)
    }

    override fun info(message: String, e: Throwable?) {
      print(message = message, contentType = ConsoleViewContentType.LOG_INFO_OUTPUT, e = e)
    }

    override fun warn(message: String, e: Throwable?) {
      print(message = message, contentType = ConsoleViewContentType.LOG_WARNING_OUTPUT, e = e)
    }

    override fun error(message: String, e: Throwable?, vararg details: String) {
      print(message, ConsoleViewContentType.LOG_ERROR_OUTPUT, e, *details)
    }
  }
