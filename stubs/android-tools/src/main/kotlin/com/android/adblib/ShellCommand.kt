// Stand-in for adblib's ShellCommand: a shell command for one device, run when its flow is collected.
package com.android.adblib

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ShellCommand<T>(
  internal val services: AdbDeviceServices,
  internal val device: DeviceSelector,
  internal val command: String,
  private val collector: ShellCollector<T>?,
  /** Set by [withLineCollector]: the output comes as [ShellCommandOutputElement]s, line by line. */
  internal val asLines: Boolean = false,
) {
  fun <R> withCollector(collector: ShellCollector<R>) = ShellCommand(services, device, command, collector)

  /** The stand-in's shell has no output timeout: the command runs until the device stand-in answers. */
  fun withCommandOutputTimeout(timeout: java.time.Duration) = this

  @Suppress("UNCHECKED_CAST")
  fun execute(): Flow<T> = if (asLines) services.shellAsLines(device, command) as Flow<T> else flow {
    val stdout = java.io.ByteArrayOutputStream()
    val stderr = java.io.ByteArrayOutputStream()
    val exitCode = services.shell(device, command) { stream, bytes -> (if (stream == 1) stdout else stderr).write(bytes) }
    emit(checkNotNull(collector) { "no collector" }.collect(stdout.toByteArray(), stderr.toByteArray(), exitCode))
  }
}
