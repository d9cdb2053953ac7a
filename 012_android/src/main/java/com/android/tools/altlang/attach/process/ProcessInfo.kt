package com.android.tools.altlang.attach.process

import com.android.adblib.AppProcessEntry

/**
 * Information about a process that we present to the user for follow-up.
 *
 * We provide a map giving a snapshot of information discovered during process enumeration.
 *
 * There is a fixed set of fields that we know about.  Not every one will have something relevant.
 *
 * @param targetInfo Optional information about a displayable target for this process.
 */
data class ProcessInfo(
  val fields: Map<Field, String>,
  val isJdwp: Boolean = false,
  val appProcess: AppProcessEntry? = null,
  val launcher: String? = null,
  val targetInfo: ProcessTargetInfo? = null,
) {
  fun anyFieldContains(searchFor: String): Boolean {
    if (fields.values.any { it.contains(searchFor) }) return true
    // A missing target or display name counts as no match. Like the field check, this search is
    // case-sensitive.
    return targetInfo?.displayName?.contains(searchFor) ?: false
  }

  enum class Field(
    /** A name for this field for use in readable `ps` output. */
    private val psField: String? = null,
    /** When true, we tell `ps` to ignore this group for mapping by name. */
    val psIgnore: Boolean = false,
  ) {
    ARGS,
    NAME,
    PID,
    PPID,
    USER,
    UID,
    /**
     * The `ps` header `%CPU` cannot be an enum constant name, so it is given here. Fields without
     * psField use their enum name instead.
     */
    PERCENT_CPU(
      psField = "%CPU",
      psIgnore = false,
    ),
    PERCENT_MEM(
      psField = "%MEM",
      psIgnore = false,
    ),
    COMMAND,
    /**
     * Excluded from name-based `ps` mapping.
     */
    TRACER_PID(
      psIgnore = true,
    ),
    APPLICATION_PATH(
      psIgnore = true,
    ),
    ;

    /** Internal name to use where {@code this} field will be displayed. */
    val field: String
      get() = psField ?: name
  }
}
