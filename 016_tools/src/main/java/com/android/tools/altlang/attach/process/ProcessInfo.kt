/*
 * Holds one process's field values keyed by Field, with JDWP, app-process and launcher details,
 * plus a substring search across values.
 */
package com.android.tools.altlang.attach.process

import com.android.adblib.AppProcessEntry

data class ProcessInfo(
  val fields: Map<Field, String>,
  val isJdwp: Boolean = false,
  val appProcess: AppProcessEntry? = null,
  val launcher: String? = null
) {
  fun anyFieldContains(searchFor: String): Boolean = fields.values.any { it.contains(searchFor) }

  enum class Field(private val psField: String? = null, val psIgnore: Boolean = false) {
    ARGS, NAME, PID, PPID, USER, UID, PERCENT_CPU("%CPU"), PERCENT_MEM("%MEM"), TRACER_PID(psIgnore = true);

    /**
     * Uses the explicit string when one is given, else the constant name: PERCENT_CPU gives
     * "%CPU", PID gives "PID".
     */
    val field: String
      get() = psField ?: name
  }
}
