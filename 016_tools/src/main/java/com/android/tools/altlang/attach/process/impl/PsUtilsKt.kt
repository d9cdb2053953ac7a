/*
 * Turns text printed on a device by ps and by a /proc tracer query into ProcessInfo records, then
 * adds more data to them. parsePsStdout finds where each column starts from the header line,
 * slices every later row at those offsets, and keeps only the columns whose header names a Field.
 * assignTracerPids merges in the pid-to-tracer map built by parseTracerPids. assignLauncherProcess
 * labels each process with its nearest launcher ancestor, and reads PID, PPID and NAME to do it.
 * persistableName and parseProcessInfoPersistableName convert a record to and from a "pid:name"
 * string.
 */
@file:JvmName("PsUtilsKt")

package com.android.tools.altlang.attach.process.impl

import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.ProcessInfo.Field

/**
 * Utilities for parsing device output into [ProcessInfo] tables
 */

// Shell command printing "<pid> <tracer pid>" for every process that currently has a tracer attached
const val NATIVE_DEBUGGED_PROCESSES_QUERY = """grep -sH "TracerPid:[[:space:]]*[1-9]" /proc/*/status | sed -E 's#/proc/([0-9]+)/status:TracerPid:[[:space:]]*([0-9]+).*#\1 \2#'
"""

/**
 * Methods for parsing tables output from commands executed over the adb shell.
 */
fun parsePsHeaderLine(
  header: String,
  rightJustifications: Map<String, Int> = mapOf(
    "PPID" to 5,
    "PID" to 5,
    "UID" to 5
  )
): List<Int> {
  // Records the index of each character that begins a run of non-spaces, so "USER PID NAME" gives
  // [0, 5, 9].
  val nameStarts = mutableListOf<Int>()
  var inName = false
  header.forEachIndexed { i, c ->
    if (!inName && c != ' ') nameStarts.add(i)
    inName = c != ' '
  }

  if (nameStarts.isEmpty()) return nameStarts

  // Amends start points for fields with a bit of respect for their justification
  val names = parsePsLine(nameStarts, header)
  nameStarts.forEachIndexed { i, currentNameStart ->
    val name = names[i]
    // Right-aligned headers are widened leftward to their fixed width, but never before the last
    // character of the previous header; for "USER PID NAME", PID moves to max(0+4-1, 5-(5-3)) = 3.
    val leftJustification = rightJustifications[name]
    if (leftJustification != null) {
      val priorEndOfName: Int = if (i == 0) 0 else nameStarts[i-1] + names[i-1].length - 1
      nameStarts[i] = maxOf(priorEndOfName, currentNameStart - (leftJustification - name.length))
    }
  }
  return nameStarts
}

/**
 * Cuts the line at each start offset, with the last column running to the end of the line, and
 * trims every piece; columnStarts must not be empty.
 */
fun parsePsLine(columnStarts: List<Int>, line: String) : List<String> =
  (if (columnStarts.isEmpty()) listOf()
  else columnStarts.zipWithNext { a, b -> line.substring(a, b) })
    .plus(line.substring(columnStarts.last())).map { it.trim() }

fun parsePsStdout(stdout: String): List<ProcessInfo> {
  val lines = stdout.lines()
  if (lines.isEmpty()) return listOf()
  val columnPositions = parsePsHeaderLine(lines[0])
  // A blank header has no column starts, which is how empty output returns no processes.
  if (columnPositions.isEmpty()) return listOf()
  // Headers that match no Field become null, and their values are dropped from every row below.
  val fields = parsePsLine(columnPositions, lines[0]).map {
    psColumnToField(it)
  }

  return lines.drop(1).filter { !it.isBlank() }
    .map { line ->
      val columnValues = parsePsLine(columnPositions, line)
      val fieldMap = fields.zip(columnValues).filter { it.first != null }
        .map { it.first!! to it.second }.toMap()
      ProcessInfo(fieldMap)
    }
}

/**
 * These accessors throw if the field is absent (!!) or not numeric (toInt).
 */
val ProcessInfo.pid get() = fields.get(Field.PID)!!.toInt()

val ProcessInfo.trackerPid get() = fields.get(Field.TRACER_PID)!!.toInt()

val ProcessInfo.ppid get() = fields.get(Field.PPID)!!.toInt()

val ProcessInfo.name get() = fields.get(Field.NAME)!!

val ProcessInfo.persistableName get() = "$pid:$name"

val ProcessInfo.isKernelThread get() = (launcher == "[kthreadd]") || (name == "[kthreadd]")

val ProcessInfo.isJava get() = appProcess != null

val ProcessInfo.isJavaWithNoJdwp: Boolean
  get() = isJava && !isJdwp

/**
 * The type must be exactly the primitive double class, the boxed Integer class or String. An
 * absent field returns null before the type is checked, and any other type throws with the field's
 * name.
 */
fun ProcessInfo.typedValueOf(field: Field, type: Class<*>): Any? =
  when (val untyped = fields[field]) {
    null -> null
    else -> when (type) {
      Double::class.javaPrimitiveType -> untyped.toDouble()
      Int::class.javaObjectType -> untyped.toInt()
      String::class.java -> untyped
      else -> throw IllegalStateException(field.toString())
    }
  }

fun parseProcessInfoPersistableName(representation: String?): ProcessInfo {
  // A null representation gives a record with PID "0" and an empty name.
  if (representation == null) {
    return ProcessInfo(mapOf(
      ProcessInfo.Field.NAME to "",
      ProcessInfo.Field.PID to "0"
    ))
  }
  // Splitting at the first colon reverses persistableName even when the name contains colons, so
  // "42:a:b" gives pid "42" and name "a:b".
  val processName = representation.substringAfter(":")
  val pid = representation.substringBefore(":")
  return ProcessInfo(mapOf(
    ProcessInfo.Field.NAME to processName,
    ProcessInfo.Field.PID to pid
  ))
}

/**
 * Keys are the header texts held in each Field's field property.
 */
private val FIELD_TO_ENUM_MAP =
  Field.entries.associateBy { it.field }

private fun psColumnToField(fieldName: String): Field? =
  FIELD_TO_ENUM_MAP[fieldName]

fun parseTracerPids(list: String): Map<Int, String> {
  class TracerEntry(parts: List<String>) {
    val pid = parts[0].toInt()
    val tracerPid = parts[1].trim()
  }

  // Each non-empty line is read as "<pid> <tracer pid>", as printed by
  // NATIVE_DEBUGGED_PROCESSES_QUERY; a repeated pid keeps its last tracer.
  return list.trim().lines()
    .filter { it != "" }
    .map{TracerEntry(it.trim().split(" "))}
    .map { it.pid to it.tracerPid }.toMap()
}

fun List<ProcessInfo>.assignTracerPids(tracerPids: Map<Int, String>): List<ProcessInfo> {
  return this.map { processInfo ->
    val amended = processInfo.fields.toMutableMap()
    // Untraced processes get "0", so trackerPid resolves on every returned record.
    amended.put(
      ProcessInfo.Field.TRACER_PID,
      tracerPids[processInfo.pid] ?: "0"
    )
    processInfo.copy(fields = amended)
  }
}


fun List<ProcessInfo>.assignLauncherProcess(): List<ProcessInfo> {
  val pidMap = this.associateBy { it.pid }
  val launcherByPid = this.filter { PROCESS_LAUNCHERS.contains(it.name) }
    .map { it.pid }.toSet()

  val pidToLauncher = mutableMapOf<Int, String>()
  // Results are memoised per starting pid only; ancestors visited during the walk are not cached.
  val assignOneLauncher: (ProcessInfo) -> String = { process: ProcessInfo ->
    pidToLauncher.getOrPut(process.pid) {
      var ancestor = process
      // For example, app 1234 whose ppid 600 is zygote64 stops at 600 and gets "zygote64", while
      // zygote64 itself stops at once, matches its own name and gets "<root>".
      while (!launcherByPid.contains(ancestor.pid)) {
        if (!pidMap.containsKey(ancestor.ppid)) break
        ancestor = pidMap.getValue(ancestor.ppid)
      }

      // Walk up to the nearest launcher or the topmost known ancestor; if that
      // ancestor has the same name as this process, treat this process as a root.
      if (ancestor.name != process.name) ancestor.name else "<root>"
    }
  }

  return this.map { process ->
    process.copy(
      launcher = assignOneLauncher(process)
    )
  }
}

private val PROCESS_LAUNCHERS = listOf(
  "init",
  "zygote",
  "zygote64",
  "[kthreadd]"
)
