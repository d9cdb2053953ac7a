package com.android.tools.altlang.attach.process

import com.android.adblib.AdbDeviceFailResponseException
import com.android.ddmlib.AdbCommandRejectedException
import com.intellij.openapi.diagnostic.Logger
import java.io.EOFException
import java.nio.channels.InterruptedByTimeoutException

/**
 * This is basically a exception handler that allows cancellation exceptions through, but only
 * quietly swallows specific kinds of exceptions. Other exceptions are logged as errors.
 */
fun Throwable.rethrowIfCancel(log: Logger) {
  when (this) {
    // Errors and other non-Exception throwables are logged and never rethrown.
    !is Exception -> log.error("throwable", this)
    is AdbDeviceFailResponseException -> {
      log.debug("device fail response", this)
    }
    is AdbCommandRejectedException -> {
      log.debug("command rejected", this)
    }
    is EOFException -> {
      log.debug("device fail response", this)
    }
    is InterruptedByTimeoutException -> throw this
    else -> if (this::class.java.name.contains("Cancel")) {
      throw this
    } else {
      log.error("Unknown exception, expected cancellation exception: $this", this)
    }
  }
}
