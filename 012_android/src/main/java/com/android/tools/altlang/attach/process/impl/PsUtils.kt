package com.android.tools.altlang.attach.process.impl

import com.android.tools.altlang.attach.process.ProcessInfo

/**
 *  Determines the beginning position of all columns in the header line of a standard 'ps' output.
 *  Columns named in [rightJustifications] are treated as right-justified to the given width, so
 *  their start is moved back to the beginning of that width (without overlapping the preceding
 *  column's name).
 *
 *  If a ProcessField is not found for one of the detected column names, it is ignored for subsequent
 *  lines, but this method still computes the positions of all detected columns. However, this
 *  column detection does depend on the following heuristic:
 *
 *  * columns are all left justified except those named in [rightJustifications]
 *  * the first column names need not be from the set of expected ProcessFields
 *  * column data may include spaces, but no first element of a column may be a space (note that
 *    you wouldn't want that to be the case anyway, because that would effectively join two columns
 *    from the perspective of the user and computer!)
 *
 */
fun parsePsHeaderLine(
    header: String,
    rightJustifications: Map<String, Int> = mapOf("PPID" to 5, "PID" to 5, "UID" to 5)
): List<Int> {

    val columnNames = mutableListOf<Int>()

    // detect the beginning of columns under the heuristic that all
    // entries are left justified (aside from the right-justified ones), and therefore must begin with
    // a non-space character
    var lastCharacterWasSpace = false
    header.forEachIndexed { i, character ->
        if (!lastCharacterWasSpace && character != ' ') {
            // we have the start of a new column name
            columnNames.add(i)
        }
        // After this line the flag is true when the character just seen is not a space. So a start
        // is recorded only at index 0 or at a non-space that follows a space.
        lastCharacterWasSpace = character != ' '
    }

    // Returning early keeps parsePsLine from calling last() on an empty list, which would throw.
    if (columnNames.isEmpty()) {
        return columnNames
    }

    // for each column, store just its name
    val columnNameStrings = parsePsLine(columnNames, header)

    // for right-justified columns, move the start back to the beginning
    // of the justified width, unless it would trample the preceding column's name
    for ((nameIndex, columnName) in columnNames.withIndex()) {
        val name = columnNameStrings[nameIndex]
        val leftJustification = rightJustifications[name] ?: continue
        // Move the start back to where a right-justified value of this width would begin, but not
        // before the previous start plus its name length. For example, in "USER  PID
        // PPID NAME", PID (width 5) moves from 6 to 6-(5-3)=4, and the floor is 0+4=4. The
        // previous start is already adjusted, because the list is updated in place.
        columnNames[nameIndex] = maxOf(
            if (nameIndex == 0) 0 else columnNames[nameIndex - 1] + columnNameStrings[nameIndex - 1].length,
            columnName - (leftJustification - name.length)
        )
    }

    return columnNames
}

/**
 *  Returns a list of the entries in the supplied line delimited on the left by positions
 *  supplied by [columnStarts].
 */
fun parsePsLine(
    columnStarts: List<Int>,
    line: String
) : List<String> = (columnStarts.zipWithNext { col1, col2 -> line.substring(col1, col2) } +
        line.substring(columnStarts.last())
        ).map { it.trim() }


fun parsePsStdout(stdout: String): List<ProcessInfo> {
    val processData = stdout.lines()
    if (processData.isEmpty()) {
        return listOf()
    }

    // Recognize fields in order
    val headerPositions = parsePsHeaderLine(processData[0])
    if (headerPositions.isEmpty()) {
        return listOf()
    }
    val processFields = parsePsLine(headerPositions, processData[0]).map { fieldName ->
        psColumnToField(fieldName)
    }

    // Each data line must reach the last column start, or substring throws.
    return processData.drop(1).filter { it.isNotBlank() }.map { line ->
        // Columns without a known field are dropped
        val entries = parsePsLine(headerPositions, line)
        // Entries under headers with no known field are dropped. zip stops at the shorter list.
        val map = processFields.zip(entries).filter { it.first != null }.associate { it.first!! to it.second }

        ProcessInfo(map)
    }
}

private fun psColumnToField(fieldName: String): ProcessInfo.Field? = FIELD_TO_ENUM_MAP[fieldName]

/**
 * True for kthreadd itself and for processes whose launcher is kthreadd.
 */
fun ProcessInfo.isKernelThread() =
    launcher == "[kthreadd]" || name == "[kthreadd]"

fun ProcessInfo.isJava() =
    this.appProcess != null

fun ProcessInfo.isJavaWithNoJdwp() =
    this.isJava() && !this.isJdwp

/**
 * Returns the value of [field] converted according to [type]:
 *
 * * [Int] (boxed) -> [Int]
 * * [Double] -> [Double]
 * * [String] -> [String]
 *
 * Any other type throws an [IllegalStateException]; a missing value returns null.
 */
fun ProcessInfo.typedValueOf(field: ProcessInfo.Field, type: Class<*>): Any? {
    // A missing value returns null before the type is checked, so an unsupported type only throws
    // when the value is present.
    val rawValue = this.fields[field] ?: return null
    return when (type) {
        // Only the boxed Integer class matches. Passing the primitive Int::class.java reaches the
        // else branch. A non-numeric value throws NumberFormatException.
        Int::class.javaObjectType -> rawValue.toInt()
        Double::class.java -> rawValue.toDouble()
        String::class.java -> rawValue
        else -> throw IllegalStateException(field.toString())
    }
}

/**
 * Utility method to create a [ProcessInfo] from the representation returned by
 * [ProcessInfo.persistableName].
 *
 * This solution is obviously not infallable (e.g it wouldn't parse "1234:ddm:foo" in a sane
 * fashion), but is convenient as an interim solution to save and restore sessions.
 */
fun parseProcessInfoPersistableName(representation: String?): ProcessInfo = representation?.let {
    // "1234:com.example" gives PID "1234" and name "com.example". Without a ':', both get the
    // whole string.
    val processName = representation.substringAfter(":")
    val pid = representation.substringBefore(":")
    ProcessInfo(
        mapOf(ProcessInfo.Field.NAME to processName, ProcessInfo.Field.PID to pid)
    )
} ?: ProcessInfo(mapOf(ProcessInfo.Field.NAME to "", ProcessInfo.Field.PID to "0"))

/**
 * Throws NullPointerException if the field is absent, and NumberFormatException if it is not
 * numeric.
 */
val ProcessInfo.pid: Int
    get() = fields[ProcessInfo.Field.PID]!!.toInt()

/**
 * TRACER_PID is present only after assignTracerPids.
 */
val ProcessInfo.trackerPid: Int
    get() = fields[ProcessInfo.Field.TRACER_PID]!!.toInt()

val ProcessInfo.ppid: Int
    get() = fields[ProcessInfo.Field.PPID]!!.toInt()

val ProcessInfo.name: String
    get() = fields[ProcessInfo.Field.NAME]!!

val ProcessInfo.applicationPath: String?
    get() = fields[ProcessInfo.Field.APPLICATION_PATH]

val ProcessInfo.persistableName: String
    get() = "$pid:$name"

/**
 * Organizes the provided string containing TracerPid data by PID. This data comes from querying
 * a device as if the output looked like:
 *
 * /proc/5689/status:TracerPid:	20144
 * /proc/5691/status:TracerPid:	0
 *
 * but then piped to a command like:
 *
 * sed -E 's#/proc/([0-9]+)/status:TracerPid:[[:space:]]*([0-9]+).*#\1 \2#'
 */
fun parseTracerPids(list: String): Map<Int, String> {
    class TracerPidEntry(parts: List<String>) {
        val pid: Int = parts[0].toInt()
        val tracerPid: String = parts[1].trim()
    }

    // "5689 20144" maps 5689 to "20144". A repeated PID keeps its last entry. A line without a
    // space throws IndexOutOfBoundsException.
    return list
        .trim()
        .lines()
        .filter { it != "" }
        .map { TracerPidEntry(it.trim().split(" ")) }
        .associate { it.pid to it.tracerPid }
}

/**
 * Adds a TRACER_PID entry to every process in this list, taken from [tracerPids]
 * or "0" when the process isn't found there.
 */
fun List<ProcessInfo>.assignTracerPids(
    tracerPids: Map<Int, String>
): List<ProcessInfo> = map { processInfo ->
    val updatedFields = processInfo.fields.toMutableMap()
    // Reading pid throws if the process has no numeric PID.
    updatedFields[ProcessInfo.Field.TRACER_PID] = tracerPids[processInfo.pid] ?: "0"
    processInfo.copy(fields = updatedFields)
}

/**
 * Given an initial set of unsorted processes, returns a list of processes with their launchers assigned.
 */
fun List<ProcessInfo>.assignLauncherProcess(): List<ProcessInfo> {
    // Create a map of PIDs to processes
    val pidMap = associateBy { it.pid }

    // For a given process, walk up the process tree
    // until we reach a declared process launcher
    val processLauncherIds = filter { PROCESS_LAUNCHERS.contains(it.name) }.map { it.pid }.toSet()
    val pidToLauncher = mutableMapOf<Int, String>()

    return map { process ->
        val launcher = pidToLauncher.getOrPut(process.pid) {
            var launchingProcess = process
            // The walk stops at a known launcher, or at a process whose parent isn't in the list.
            // Results are cached per PID only, not for the ancestors visited.
            while (!processLauncherIds.contains(launchingProcess.pid) && pidMap.containsKey(launchingProcess.ppid)) {
                launchingProcess = pidMap.getValue(launchingProcess.ppid)
            }

            // A process whose launcher has its own name is treated as a root
            if (launchingProcess.name != process.name) {
                launchingProcess.name
            } else {
                "<root>"
            }
        }

        process.copy(launcher = launcher)
    }
}

/**
 * launcher is set by assignLauncherProcess.
 */
fun ProcessInfo.isZygoteChild() =
    APP_LAUNCHERS.contains(launcher)

/**
 * Parses output from `adb shell pm list packages -f` to determine the installation
 * paths for installed applications. If a package is listed more than once, the last
 * listed path is kept.
 *
 * The output of this command looks like:
 *
 *   package:/system/framework/framework-res.apk=android
 *   package:/system/app/AnimoijiKeyboard/AnimojiKeyboard.apk=com.google.android.asl.animojikeyboard
 *   package:/data/app/com.android.chrome-YVWrAb6am6muJlLH-OXqDw==/base.apk=com.android.chrome
 *   package:/data/app/com.android.chrome-YVWrAb6am6muJlLH-OXqDw==/split_arm64_v8a.apk=com.android.chrome
 *   package:/data/app/com.android.chrome-YVWrAb6am6muJlLH-OXqDw==/split_xxxhdpi.apk=com.android.chrome
 *   package:/data/app/com.android.chrome-YVWrAb6am6muJlLH-OXqDw==/split_xxhdpi.apk=com.android.chrome
 *   package:/data/app/com.android.chrome-YVWrAb6am6muJlLH-OXqDw==/split_de.apk=com.android.chrome
 */
fun parsePackagePaths(stdout: String): Map<String, String> =
    stdout.lineSequence()
        .map(String::trim)
        .filter { it.startsWith(PACKAGE_LINE_PREFIX) }
        .mapNotNull { line ->
            val entry = line.removePrefix(PACKAGE_LINE_PREFIX)
            // Split at the last '=' because paths can contain '=', as in the "==" directory names.
            // Lines with no '=', an empty path or an empty package are dropped. A repeated package
            // keeps the last path.
            val lastEquals = entry.lastIndexOf('=')
            if (lastEquals <= 0 || lastEquals == entry.lastIndex) null
            else entry.substring(lastEquals + 1) to entry.substring(0, lastEquals)
        }
        .toMap()

/**
 * Sets an [ProcessInfo.Field.APPLICATION_PATH] for processes that are zygote children.
 *
 * The package name is taken as the process name up to the first ':'.
 */
fun List<ProcessInfo>.assignApplicationPaths(
    packagePaths: Map<String, String>
): List<ProcessInfo> = map { process ->
    val path = if (process.isZygoteChild()) {
        // "com.android.chrome:sandboxed" is looked up as "com.android.chrome". Processes with no
        // match are returned unchanged.
        packagePaths[process.name.substringBefore(':')]
    } else null

    if (path == null) {
        process
    } else {
        process.copy(fields = process.fields + (ProcessInfo.Field.APPLICATION_PATH to path))
    }
}

/*
    Some ADB Commands for extracting device info
*/

const val NATIVE_DEBUGGED_PROCESSES_QUERY =
    "grep -sH \"TracerPid:[[:space:]]*[1-9]\" /proc/*/status | sed -E 's#/proc/([0-9]+)/status:TracerPid:[[:space:]]*([0-9]+).*#\\1 \\2#'\n"

val ZYGOTES = setOf("zygote", "zygote64", "zygote_secondary", "webview_zygote")

private val PROCESS_LAUNCHERS = listOf("init", "[kthreadd]") + ZYGOTES

private val APP_LAUNCHERS = ZYGOTES

/**
 * A command that returns paths to installed APKs on the device.
 */
const val PACKAGE_PATHS_QUERY = "pm list packages -f"

/**
 * A prefix that identifies the package name in lines returned by [PACKAGE_PATHS_QUERY].
 */
private const val PACKAGE_LINE_PREFIX = "package:"

/**
 * Helps to map between the column names in ps output and the fields of [ProcessInfo.Field].
 */
private val FIELD_TO_ENUM_MAP = ProcessInfo.Field.values().associateBy { it.field }
