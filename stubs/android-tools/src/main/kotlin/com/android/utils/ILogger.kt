// Stand-in for com.android.utils.ILogger: a logger taking String.format messages.
package com.android.utils

interface ILogger {
  fun error(t: Throwable?, msgFormat: String?, vararg args: Any?)

  fun warning(msgFormat: String, vararg args: Any?)

  fun info(msgFormat: String, vararg args: Any?)

  fun verbose(msgFormat: String, vararg args: Any?)
}
