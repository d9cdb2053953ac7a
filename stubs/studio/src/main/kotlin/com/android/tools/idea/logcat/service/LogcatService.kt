// Stand-in for the IDE's LogcatService: reads a device's log with `logcat -d -v epoch` over adb, naming each entry's
// application by its process (the device's process list).
package com.android.tools.idea.logcat.service

import com.android.adblib.AdbDeviceServices
import com.android.adblib.DeviceSelector
import com.android.adblib.shellAsText
import com.android.sdklib.AndroidApiLevel
import com.android.tools.idea.logcat.message.LogcatHeader
import com.android.tools.idea.logcat.message.LogcatMessage
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@Service(Service.Level.PROJECT)
class LogcatService(private val project: Project) {
  /** The device's current log as one batch (read once). */
  fun readLogcat(serialNumber: String, sdk: AndroidApiLevel, duration: Duration): Flow<List<LogcatMessage>> = flow {
    val device = DeviceSelector.fromSerialNumber(serialNumber)
    val services = AdbDeviceServices()
    val processes = services.shellAsText(device, "ps").stdout.lines().drop(1).mapNotNull { line ->
      line.trim().split(Regex("\\s+"), 2).takeIf { it.size == 2 }?.let { (pid, name) -> pid.toIntOrNull()?.let { it to name } }
    }.toMap()
    val messages = services.shellAsText(device, "logcat -d -v epoch").stdout.lines().mapNotNull { line ->
      val (time, pid, tid, level, rest) = ENTRY.matchEntire(line.trim())?.destructured ?: return@mapNotNull null
      val (seconds, millis) = time.split(".").let { it[0].toLong() to (it.getOrNull(1)?.padEnd(3, '0')?.take(3)?.toLong() ?: 0) }
      val header = LogcatHeader(level, pid.toInt(), tid.toInt(), processes[pid.toInt()] ?: "pid-$pid", rest.substringBefore(":").trim(),
        Instant.ofEpochSecond(seconds).plusMillis(millis))
      LogcatMessage(header, rest.substringAfter(":").trim())
    }
    // The flow ends after this single emit, while the IDE's service keeps emitting as the device
    // logs more; sdk and duration go unused here.
    emit(messages)
  }

  companion object {
    private val ENTRY = Regex("""(\d+(?:\.\d+)?)\s+(\d+)\s+(\d+)\s+([VDIWEFA])\s+(.*)""")

    @JvmStatic
    fun getInstance(project: Project): LogcatService = project.getService(LogcatService::class.java)
  }
}
