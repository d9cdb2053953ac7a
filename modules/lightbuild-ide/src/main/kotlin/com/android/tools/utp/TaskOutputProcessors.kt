package com.android.tools.utp

/**
 * A processor of a test task's output that reads the instrumentation's raw status lines (`am instrument -r`:
 * `INSTRUMENTATION_STATUS: key=value`, then `INSTRUMENTATION_STATUS_CODE: n`; `INSTRUMENTATION_CODE: n` ends the run)
 * and tells [listeners] (by device serial) of each test case. A line starting `[serial] ` is for that device alone;
 * other lines are for every device. Answers whether it consumed the line.
 */
fun TaskOutputProcessor(listeners: Map<String, TaskOutputProcessorListener>): TaskOutputProcessor = object : TaskOutputProcessor {
  private val statusByDevice = HashMap<String, MutableMap<String, String>>()
  private val lastKeyByDevice = HashMap<String, String>()

  override fun processLine(line: String): Boolean {
    val serial = listeners.keys.firstOrNull { line.startsWith("[$it] ") }
    val text = if (serial == null) line.trim() else line.removePrefix("[$serial] ").trim()
    val targets = if (serial == null) listeners.keys else listOf(serial)
    return targets.map { device -> processFor(device, text) }.any { it }
  }

  private fun processFor(device: String, text: String): Boolean {
    val listener = listeners[device] ?: return false
    val status = statusByDevice.getOrPut(device) { HashMap() }
    when {
      text.startsWith("INSTRUMENTATION_STATUS: ") -> text.removePrefix("INSTRUMENTATION_STATUS: ").split('=', limit = 2)
        .let { status[it[0]] = it.getOrElse(1) { "" }; lastKeyByDevice[device] = it[0] }
      text.startsWith("INSTRUMENTATION_STATUS_CODE: ") -> {
        val className = status["class"].orEmpty()
        val methodName = status["test"].orEmpty()
        when (text.removePrefix("INSTRUMENTATION_STATUS_CODE: ").trim().toIntOrNull()) {
          1 -> listener.onTestCaseStarted(className, methodName)
          0 -> listener.onTestCaseFinished(className, methodName, true, "")
          -1, -2 -> listener.onTestCaseFinished(className, methodName, false, status["stack"].orEmpty())
          -3, -4 -> listener.onTestCaseFinished(className, methodName, true, "")
        }
        status.clear()
        lastKeyByDevice.remove(device)
      }
      text.startsWith("INSTRUMENTATION_CODE: ") -> listener.onTestRunFinished()
      else -> {
        val key = lastKeyByDevice[device] ?: return false
        status[key] = status[key].orEmpty() + "\n" + text
      }
    }
    return true
  }
}
