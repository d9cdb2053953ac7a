/*
 * Converts finding severities both ways between a domain enum with display labels and the Play
 * publisher proto enum.
 */
package com.android.tools.idea.findings.model

import com.google.play.androidpublisher.v3.Finding

enum class FindingSeverity(val displayName: String) {
  INFO("Info"),
  WARNING("Warning"),
  SEVERE("Severe"),
  BLOCKING("Blocking");

  /**
   * Each constant maps to the proto value of the same name. The reverse mapping turns any
   * unmatched proto value into INFO, so such a value comes back as INFO after a round trip.
   */
  fun toProto(): Finding.Severity =
    when (this) {
      INFO -> Finding.Severity.INFO
      WARNING -> Finding.Severity.WARNING
      SEVERE -> Finding.Severity.SEVERE
      BLOCKING -> Finding.Severity.BLOCKING
    }
}

/** An unspecified or unknown severity counts as [FindingSeverity.INFO]. */
fun Finding.Severity.toDomain(): FindingSeverity =
  when (this) {
    Finding.Severity.WARNING -> FindingSeverity.WARNING
    Finding.Severity.SEVERE -> FindingSeverity.SEVERE
    Finding.Severity.BLOCKING -> FindingSeverity.BLOCKING
    else -> FindingSeverity.INFO
  }
