package com.android.tools.asfp.process

/** Process information on a device. */
data class ProcessInfo(
  val fields: Map<Field, String>,
  val isSystemProcess: Boolean,
  val launcher: String? = null,
) {
  /**
   * Case-sensitive substring match over all field values.
   */
  fun anyFieldContains(searchFor: String) = fields.values.any { it.contains(searchFor) }

  enum class Field(private val psField: String? = null) {
    /** Command with all its arguments as a string */
    ARGS,
    /** Name of the executable */
    NAME,
    /** Process ID */
    PID,
    /** Parent Process ID */
    PPID,
    /** Percentage of CPU usage */
    PERCENT_CPU("%CPU"),
    /** Percentage of memory usage */
    PERCENT_MEM("%MEM");

    /**
     * Column name for this field: the ps header if one is given, otherwise the enum name, e.g.
     * PERCENT_CPU gives "%CPU" and PID gives "PID".
     */
    val field: String
      get() = psField ?: name
  }
}
