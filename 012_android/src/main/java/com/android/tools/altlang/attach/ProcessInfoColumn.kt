/*
 * Describes the columns of a process list: each column gives a value type, a header, how to read a
 * cell value and an optional icon from a ProcessInfo, how to order values, and its widths. Most
 * columns come from columnOf through typed helpers that bind a ProcessInfo.Field and a comparator,
 * while the user-ID, debugger and process-name columns are written out as objects. DEFAULT_COLUMNS
 * gathers all seven in one fixed order.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.process.ProcessInfo
import com.android.tools.altlang.attach.process.impl.name
import com.android.tools.altlang.attach.process.impl.trackerPid
import com.android.tools.altlang.attach.process.impl.typedValueOf
import com.intellij.icons.AllIcons
import icons.StudioIcons
import javax.swing.Icon

/**
 * A column of the process list.
 */
interface ProcessInfoColumn<T : Any> {
  /**
   * The default isRightJustified compares this with String, so every non-String column is
   * right-justified unless it overrides that.
   */
  val type: Class<T>

  val presentationName: String

  /**
   * Returns Any? rather than T because a presentation function may return any value, or null.
   */
  fun processValue(process: ProcessInfo): Any?

  val isRightJustified: Boolean get() = type != String::class.java

  /**
   * @return a [Comparator] of type [T] for this column.
   */
  val comparator: Comparator<T>

  /**
   * The maximum width of this column.
   */
  val maxWidth: Int?

  /**
   * @return the preferred width of this column.
   */
  val preferredWidth: Int

  /**
   * @return the icon shown for this [process]
   */
  fun processIcon(@Suppress("UNUSED_PARAMETER") process: ProcessInfo): Icon? = null

  /**
   * When false the cell shows only its icon; among these columns only the debugger column
   * overrides it.
   */
  val showValue: Boolean get() = true

  companion object {
    private val PID_COLUMN: ProcessInfoColumn<Int> = createIntColumn("PID", ProcessInfo.Field.PID, 50, 50)
    /**
     * Reads ProcessInfo.Field.UID under the header "UID", whatever the property name suggests.
     */
    private val UUID_COLUMN: ProcessInfoColumn<Int> = createIntColumn("UID", ProcessInfo.Field.UID, 50, 50)
    private val USER_ID_COLUMN: ProcessInfoColumn<String> =
      object : ProcessInfoColumn<String> {
        override val type: Class<String> = String::class.java
        override val presentationName: String = "User ID"
        override fun processValue(process: ProcessInfo): String {
          val appProcessValue = process.appProcess
          // Gives an empty string when there is no appProcess or it has no userId, so the
          // comparator never receives null.
          return appProcessValue?.userId?.toString() ?: ""
        }

        override val comparator: Comparator<String> = compareBy { it }
        // Overrides the default, which would left-justify a String column.
        override val isRightJustified: Boolean = true
        override val maxWidth: Int = 70
        override val preferredWidth: Int = 70
      }
    private val DEBUGGER_ATTACHED_COLUMN: ProcessInfoColumn<Boolean> =
      object : ProcessInfoColumn<Boolean> {
        override val isRightJustified: Boolean get() = true
        override val type: Class<Boolean> get() = Boolean::class.java
        override val presentationName: String get() = ""
        // Only a trackerPid of exactly 0 yields false.
        override fun processValue(process: ProcessInfo): Boolean =
          process.trackerPid != 0

        // With the value hidden and an empty header, the column shows just the online decorator
        // icon, and its widths stay at 8.
        override val showValue: Boolean get() = false
        override fun processIcon(process: ProcessInfo): Icon? {
          return if (processValue(process)) StudioIcons.Avd.STATUS_DECORATOR_ONLINE else null
        }

        override val comparator: Comparator<Boolean> = compareBy { it }
        override val maxWidth: Int = 8
        override val preferredWidth: Int = 8
      }

    val PROCESS_NAME_COLUMN: ProcessInfoColumn<String> =
      object : ProcessInfoColumn<String> {
        override val comparator: Comparator<String> = compareBy { it }
        override val maxWidth: Int = 400
        override val preferredWidth: Int = 400
        override val type: Class<String> get() = String::class.java
        override val presentationName: String get() = "Process"
        override fun processValue(process: ProcessInfo): String = process.name
        override fun processIcon(process: ProcessInfo): Icon =
          when {
            // Processes with an appProcess get the Java file icon; all others get the service
            // icon.
            process.appProcess != null -> AllIcons.FileTypes.Java
            else -> AttachIcons.Service
          }
      }

    /**
     * Values are read as Double and ordered by their natural order.
     */
    private val CPU_PERCENT_COLUMN = createDoubleColumn("%CPU", ProcessInfo.Field.PERCENT_CPU, 70, 70)
    private val PROCESS_ARGS_COLUMN =
      createStringColumn("Args", ProcessInfo.Field.ARGS, 120, presentation = { process ->
        // Show nothing when the arguments only repeat the process name
        val command = process.typedValueOf(ProcessInfo.Field.NAME, String::class.java)
        val args = process.typedValueOf(ProcessInfo.Field.ARGS, String::class.java)
        if (command == args) "" else args
      })
    /**
     * The debugger icon column comes first and Args last; apart from PROCESS_NAME_COLUMN, columns
     * are reachable only through this list.
     */
    val DEFAULT_COLUMNS: List<ProcessInfoColumn<*>> = listOf(
      DEBUGGER_ATTACHED_COLUMN,
      PROCESS_NAME_COLUMN,
      USER_ID_COLUMN,
      UUID_COLUMN,
      PID_COLUMN,
      CPU_PERCENT_COLUMN,
      PROCESS_ARGS_COLUMN
    )

    /**
     * Shared builder behind every typed helper; the icon function defaults to returning none.
     */
    private fun <T : Any> columnOf(
      columnName: String,
      valueType: Class<T>,
      field: ProcessInfo.Field,
      valueComparator: Comparator<T>,
      preferredColumnWidth: Int,
      maxColumnWidth: Int?,
      presentation: ((ProcessInfo) -> Any?)? = null,
      icon: (ProcessInfo) -> Icon? = { _ -> null }
    ): ProcessInfoColumn<T> = object : ProcessInfoColumn<T> {
      override val type: Class<T> = valueType
      override val presentationName: String = columnName
      // A presentation result is used only when it is non-null; otherwise the raw field is read
      // with typedValueOf. For example, when NAME and ARGS are both "sh", the Args presentation
      // returns "", which is shown instead of the field value.
      override fun processValue(process: ProcessInfo): Any? = presentation?.invoke(process)
                                                              ?: process.typedValueOf(field,
                                                                valueType
                                                              )

      override val comparator: Comparator<T> = valueComparator
      override val preferredWidth: Int = preferredColumnWidth
      override val maxWidth: Int? = maxColumnWidth
      override fun processIcon(process: ProcessInfo): Icon? = icon(process)
    }

    /**
     * Int::class.javaObjectType is the boxed java.lang.Integer class, not the primitive int class
     * that Int::class.java gives.
     */
    private fun createIntColumn(
      columnName: String,
      field: ProcessInfo.Field,
      preferredWidth: Int,
      maxWidth: Int?,
      presentation: ((ProcessInfo) -> Any?)? = null
    ): ProcessInfoColumn<Int> =
      columnOf(
        columnName,
        Int::class.javaObjectType,
        field,
        // Nullable comparison so missing values sort first instead of failing
        @Suppress("UNCHECKED_CAST")
        (compareBy<Int?> { it } as Comparator<Int>),
        preferredWidth,
        maxWidth,
        presentation
      )

    private fun createDoubleColumn(
      columnName: String,
      field: ProcessInfo.Field,
      preferredWidth: Int,
      maxWidth: Int?,
      presentation: ((ProcessInfo) -> Any?)? = null
    ): ProcessInfoColumn<Double> =
      columnOf(
        columnName,
        Double::class.java,
        field,
        compareBy<Double> { it },
        preferredWidth,
        maxWidth,
        presentation
      )

    /**
     * maxWidth defaults to null, so the Args column is built with a preferred width of 120 and no
     * maximum.
     */
    private fun createStringColumn(
      columnName: String,
      field: ProcessInfo.Field,
      preferredWidth: Int,
      maxWidth: Int? = null,
      presentation: ((ProcessInfo) -> Any?)? = null
    ): ProcessInfoColumn<String> =
      columnOf(
        columnName,
        String::class.java,
        field,
        compareBy<String> { it },
        preferredWidth,
        maxWidth,
        presentation
      )
  }
}
