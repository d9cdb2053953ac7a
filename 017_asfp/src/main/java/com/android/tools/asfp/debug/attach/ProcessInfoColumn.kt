/*
 * Describes the columns of a process table: each column supplies its header text, value class,
 * comparator, widths and the cell value it reads from a ProcessInfo. The companion builds concrete
 * columns through typed factories that all funnel into columnOf, which wraps a field, a class and
 * an optional presentation lambda into an anonymous implementation. A table model asks a column
 * for its class and header, then calls processValue once per row, while getComparator serves for
 * sorting. DEFAULT_COLUMNS fixes which of these columns a default table shows and in what order.
 */
package com.android.tools.asfp.debug.attach

import com.android.tools.asfp.process.ProcessInfo
import com.android.tools.asfp.process.impl.typedValueOf

/**
 * T is the class reported to the table, but processValue returns Any?, so a presentation lambda
 * may produce a value that is not a T.
 */
interface ProcessInfoColumn<T> {
    fun getType(): Class<T>

    fun getPresentationName(): String

    /**
     * Produces the cell value for one process and may return null; columns built by columnOf do
     * not check the result against getType.
     */
    fun processValue(process: ProcessInfo): Any?

    fun isRightJustified(): Boolean = this.getType() != String::class.java

    fun getComparator(): Comparator<T>

    /**
     * Nullable: createStringColumn leaves it null unless given one, as with PROCESS_NAME_COLUMN
     * and PROCESS_ARGS_COLUMN.
     */
    fun getMaxWidth(): Int?

    fun getPreferredWidth(): Int

    companion object {
        /**
         * PID and PPID use the same fixed size, with the preferred width equal to the 80 maximum.
         */
        private val PID_COLUMN: ProcessInfoColumn<Int?> =
            createIntColumn(
                columnName = "PID",
                field = ProcessInfo.Field.PID,
                preferredWidth = 80,
                maxWidth = 80
            )

        private val PPID_COLUMN: ProcessInfoColumn<Int?> =
            createIntColumn(
                columnName = "PPID",
                field = ProcessInfo.Field.PPID,
                preferredWidth = 80,
                maxWidth = 80
            )

        val PROCESS_NAME_COLUMN: ProcessInfoColumn<String> =
            createStringColumn("Process", ProcessInfo.Field.NAME, 600)

        private val CPU_PERCENT_COLUMN: ProcessInfoColumn<Double> =
            createDoubleColumn(
                columnName = "% CPU",
                field = ProcessInfo.Field.PERCENT_CPU,
                preferredWidth = 150,
                maxWidth = 150
            )

        /**
         * Written out by hand instead of through columnOf because its value comes from the
         * launcher property rather than a ProcessInfo.Field. A missing launcher is shown as
         * "<unknown>".
         */
        private val LAUNCHER_COLUMN: ProcessInfoColumn<String> =
            object : ProcessInfoColumn<String> {
                override fun getComparator(): Comparator<String> = compareBy { it }

                override fun getMaxWidth(): Int? = 150

                override fun getPreferredWidth(): Int = 150

                override fun getType(): Class<String> = String::class.java

                override fun getPresentationName(): String = "Launcher"

                override fun processValue(process: ProcessInfo): String =
                    process.launcher ?: "<unknown>"
            }

        private val PROCESS_ARGS_COLUMN: ProcessInfoColumn<String> =
            createStringColumn(
                columnName = "Args",
                field = ProcessInfo.Field.ARGS,
                preferredWidth = 120
            ) { proc ->
                val name = proc.typedValueOf(ProcessInfo.Field.NAME, String::class.java)
                val args = proc.typedValueOf(ProcessInfo.Field.ARGS, String::class.java)
                // Blanks the args when they equal the process name, so the name is not shown
                // twice. For example, name "app" with args "app" shows "", while args "app --x" is
                // shown unchanged.
                if (name == args) "" else args
            }

        /**
         * The list order becomes the column order of any ProcessTableModel built with the
         * defaults.
         */
        val DEFAULT_COLUMNS: List<ProcessInfoColumn<*>> =
            listOf(PID_COLUMN, PPID_COLUMN, PROCESS_NAME_COLUMN, PROCESS_ARGS_COLUMN)

        private fun <T> columnOf(
            columnName: String,
            type: Class<T>,
            field: ProcessInfo.Field,
            columnComparator: Comparator<T>,
            columnPreferredWidth: Int,
            columnMaxWidth: Int?,
            columnPresentation: ((ProcessInfo) -> Any?)? = null
        ): ProcessInfoColumn<T> =
            object : ProcessInfoColumn<T> {
                override fun getType(): Class<T> = type

                override fun getPresentationName(): String = columnName

                // A custom presentation wins; otherwise the raw field value is shown.
                override fun processValue(process: ProcessInfo): Any? {
                    // The Elvis operator falls back to the field value both when the presentation
                    // returns null and when none is set. An empty string is non-null, so the ""
                    // from the Args column is kept.
                    return columnPresentation?.invoke(process)
                        ?: process.typedValueOf(field, type)
                }

                override fun getComparator(): Comparator<T> = columnComparator

                override fun getPreferredWidth(): Int = columnPreferredWidth

                override fun getMaxWidth(): Int? = columnMaxWidth
            }

        /**
         * javaObjectType gives the boxed Integer class, because a primitive int class matches no
         * object. The cast to the nullable Class<Int?> is unchecked, hence the suppression.
         */
        @Suppress("UNCHECKED_CAST")
        private fun createIntColumn(
            columnName: String,
            field: ProcessInfo.Field,
            preferredWidth: Int,
            maxWidth: Int?,
            columnPresentation: ((ProcessInfo) -> Any?)? = null
        ): ProcessInfoColumn<Int?> =
            columnOf(
                columnName,
                Int::class.javaObjectType as Class<Int?>,
                field,
                compareBy { it },
                preferredWidth,
                maxWidth,
                columnPresentation
            )

        private fun createDoubleColumn(
            columnName: String,
            field: ProcessInfo.Field,
            preferredWidth: Int,
            maxWidth: Int?,
            columnPresentation: ((ProcessInfo) -> Any?)? = null
        ): ProcessInfoColumn<Double> =
            columnOf(
                columnName,
                Double::class.java,
                field,
                compareBy { it },
                preferredWidth,
                maxWidth,
                columnPresentation
            )

        /**
         * maxWidth defaults to null here only; the Int and Double factories require it.
         */
        private fun createStringColumn(
            columnName: String,
            field: ProcessInfo.Field,
            preferredWidth: Int,
            maxWidth: Int? = null,
            columnPresentation: ((ProcessInfo) -> Any?)? = null
        ): ProcessInfoColumn<String> =
            columnOf(
                columnName,
                String::class.java,
                field,
                compareBy { it },
                preferredWidth,
                maxWidth,
                columnPresentation
            )
    }
}
