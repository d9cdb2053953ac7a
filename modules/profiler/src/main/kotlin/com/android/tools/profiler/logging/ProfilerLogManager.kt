/*
 * Wraps java.util.logging loggers in ILogger so profiler code logs through one interface. Each
 * getLogger overload resolves to a logger named by a string, by a class's name, or by a reified
 * type's class.
 */
package com.android.tools.profiler.logging

import com.android.utils.ILogger
import java.util.logging.Level
import java.util.logging.Logger

/** Hands out the profiler's loggers, backed by java.util.logging. */
object ProfilerLogManager {
  fun getLogger(name: String): ILogger = JulLogger(Logger.getLogger(name))

  fun getLogger(type: Class<*>): ILogger = getLogger(type.name)

  inline fun <reified T> getLogger(): ILogger = getLogger(T::class.java)

  private class JulLogger(private val logger: Logger) : ILogger {
    override fun error(t: Throwable?, msgFormat: String?, vararg args: Any?) =
      logger.log(Level.SEVERE, msgFormat?.let { format(it, args) }, t)

    override fun warning(msgFormat: String, vararg args: Any?) = logger.warning { format(msgFormat, args) }

    override fun info(msgFormat: String, vararg args: Any?) = logger.info { format(msgFormat, args) }

    override fun verbose(msgFormat: String, vararg args: Any?) = logger.fine { format(msgFormat, args) }

    // String.format runs only when arguments are passed, so a message with a literal percent sign
    // and no arguments is logged as written rather than failing to format.
    private fun format(msgFormat: String, args: Array<out Any?>) = if (args.isEmpty()) msgFormat else msgFormat.format(*args)
  }
}
