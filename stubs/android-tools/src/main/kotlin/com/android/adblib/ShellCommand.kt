// Stand-in for adblib's ShellCommand: a shell command for one device, run when its flow is collected.
package com.android.adblib

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ShellCommand<T>(
  private val services: AdbDeviceServices,
  private val device: DeviceSelector,
  private val command: String,
  private val collector: ShellCollector<T>?,
) {
  fun <R> withCollector(collector: ShellCollector<R>) = ShellCommand(services, device, command, collector)

  fun execute(): Flow<T> = flow {
    val stdout = java.io.ByteArrayOutputStream()
    val stderr = java.io.ByteArrayOutputStream()
    val exitCode = services.shell(device, command) { stream, bytes -> (if (stream == 1) stdout else stderr).write(bytes) }
    emit(checkNotNull(collector) { "no collector" }.collect(stdout.toByteArray(), stderr.toByteArray(), exitCode))
  }
}
