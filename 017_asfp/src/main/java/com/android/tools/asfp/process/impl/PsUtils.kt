package com.android.tools.asfp.process.impl

import com.android.tools.asfp.process.ProcessInfo

/**
 * A `list` of column start offsets from a `ps` header line, one offset per column.
 */
typealias PsColumnOffsets = List<Int>


/**
 * A mapping of field names from the header of process status `ps` to the width of columns that
 * are right-aligned.
 *
 * [parsePsHeaderLine] uses these widths to move the start of a right-aligned column to the left of
 * its header name, but never before the end of the previous column name.
 */
typealias PsColumnJustifications = Map<String, Int>

/**
 * Parse a string of the style "USER       PID  PPID WCHAN  ..." and return the column start
 * offset of each non-whitespace in the string, adjusted for right-aligned columns.
 */
fun parsePsHeaderLine(
  header: String,
  rightJustifications: PsColumnJustifications = mapOf("PPID" to 5, "PID" to 5)
): PsColumnOffsets {
  val nameStarts = arrayListOf<Int>()
  var inName = false
  header.forEachIndexed { index, char ->
    if (!inName && char != ' ') nameStarts.add(index)
    inName = char != ' '
  }

  // An empty header means no columns; returning here keeps parsePsLine from calling last() on an
  // empty list.
  if (nameStarts.isEmpty()) {
    return nameStarts
  }

  val names = parsePsLine(nameStarts, header)
  for (i in nameStarts.indices) {
    val currentNameStart = nameStarts[i]
    val name = names[i]
    val leftJustification = rightJustifications[name] ?: continue
    // Index of the last character of the previous name, taken from its already shifted start.
    val priorEndOfName = if (i == 0) 0 else nameStarts[i - 1] + names[i - 1].length - 1
    // Example: in "USER       PID", PID starts at 11; width 5 minus length 3 moves it to 9, but
    // never below 3, where USER ends.
    nameStarts[i] = currentNameStart.minus(leftJustification - name.length).coerceAtLeast(priorEndOfName)
  }

  return nameStarts
}

/**
 * Parse a line of output from `ps` into trimmed column values.
 */
fun parsePsLine(columnStarts: PsColumnOffsets, line: String): List<String> =
  columnStarts.zipWithNext { a, b -> line.substring(a, b) }
    .plus(line.substring(columnStarts.last()))
    .map { it.trim() }

/**
 * Parse the STDOUT as returned by `ps` for outputs of format:
 *
 * ```
 * USER       PID  PPID WCHAN  ADDR S NAME
 * root         1     0  1234 000000fa0 S init
 * root         2     1  4567 000000fb8 S [kthreadd]
 * ...
 * ```
 *
 * The columns may have large amounts of space between fields if a large number of fields
 * are being requested.
 */
fun parsePsStdout(stdout: String): List<ProcessInfo> {
  val lines = stdout.lines()
  if (lines.isEmpty()) return listOf()

  val columnPositions = parsePsHeaderLine(lines[0])
  if (columnPositions.isEmpty()) return listOf()
  // Header names without a matching field become null, and their columns are dropped from every
  // row.
  val fields: List<ProcessInfo.Field?> = parsePsLine(columnPositions, lines[0]).map {
    psColumnToField(it)
  }
  // Every row is cut at the header's offsets. Blank lines, such as one after a trailing newline,
  // are skipped.
  return lines.drop(1).filter { it.isNotBlank() }.map { line ->
    val columnValues = parsePsLine(columnPositions, line)
    val fieldMap = fields.zip(columnValues)
      .filter { it.first != null }
      .associate { (fieldName, fieldValue) -> fieldName!! to fieldValue }
    ProcessInfo(fieldMap, true)
  }
}

/**
 * Throws if the PID field is missing or is not an integer.
 */
val ProcessInfo.pid: Int
  get() = fields[ProcessInfo.Field.PID]!!.toInt()

val ProcessInfo.ppid: Int
  get() = fields[ProcessInfo.Field.PPID]!!.toInt()

val ProcessInfo.name: String
  get() = fields[ProcessInfo.Field.NAME]!!

/**
 * The name of the process coupled with the PID.
 */
val ProcessInfo.persistableName: String get() = "$pid:$name"

val ProcessInfo.isJavaWithNoJdwp get() = isSystemProcess && launcher == "zygote64"

/**
 * Only the exact classes double, Integer and String are accepted; any other type is an error. A
 * missing field gives null.
 */
fun ProcessInfo.typedValueOf(field: ProcessInfo.Field, type: Class<*>): Any? {
  val s = fields[field] ?: return null
  return when (type) {
    Double::class.javaPrimitiveType -> s.toDouble()
    Int::class.javaObjectType -> s.toInt()
    String::class.java -> s
    else -> error("$field")
  }
}

/**
 * Reverse mapping from the name of a `ps` column to its field constant.
 */
private val FIELD_TO_ENUM_MAP = ProcessInfo.Field.values().associateBy { it.field }
private fun psColumnToField(fieldName: String): ProcessInfo.Field? =
  FIELD_TO_ENUM_MAP[fieldName]

/**
 * Given a persistable name such as "1214:com.example.app", convert that into a
 * [ProcessInfo] object containing just the selected fields (those specified during conversion
 * to a persistable name by [ProcessInfo.persistableName]).
 */
fun parseProcessInfoPersistableName(representation: String?): ProcessInfo {
  // A null representation yields a placeholder with PID 0.
  if (representation == null) return ProcessInfo(
    mapOf(
      ProcessInfo.Field.NAME to "",
      ProcessInfo.Field.PID to "0"
    ), false
  )
  // Splits at the first colon, so a name containing colons survives. Without a colon, both fields
  // get the whole string.
  val processName = representation.substringAfter(":")
  val pid = representation.substringBefore(":")
  return ProcessInfo(mapOf(ProcessInfo.Field.NAME to processName, ProcessInfo.Field.PID to pid), false)
}

private val PROCESS_LAUNCHERS = listOf("init", "zygote", "zygote64", "[kthreadd]")

fun assignLauncherProcess(processes: List<ProcessInfo>): List<ProcessInfo> {
  val pidMap = processes.associateBy { it.pid }

  // Each process walks up the PPID tree until it reaches a known launcher from PROCESS_LAUNCHERS
  // or a process whose parent is not listed; that process names the launcher.
  val processLauncherIds = processes.filter { it.name in PROCESS_LAUNCHERS }
    .map { it.pid }
    .toSet()

  val pidToLauncher = mutableMapOf<Int, String>()

  return processes.map { process ->
    val key = process.pid
    val launcher = pidToLauncher[key] ?: run {
      var current = process
      while (current.pid !in processLauncherIds && current.ppid in pidMap) {
        current = pidMap.getValue(current.ppid)
      }
      // A walk that ends on a process of the same name, such as the process itself, is reported as
      // "<root>".
      val name = if (current.name != process.name) current.name else "<root>"
      pidToLauncher[key] = name
      name
    }
    process.copy(launcher = launcher)
  }
}
