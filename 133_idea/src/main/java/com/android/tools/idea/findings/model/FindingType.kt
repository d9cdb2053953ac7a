/*
 * Maps the Play Android Publisher finding types onto the IDE's own FindingType and puts any type
 * not listed under UNKNOWN. It also derives a finding category from the mapped value.
 */
package com.android.tools.idea.findings.model

import com.google.play.androidpublisher.v3.Finding

/** The kinds of finding the IDE tells apart; any other kind is [UNKNOWN]. */
enum class FindingType {
  DRM_APP_COMPAT,
  EDGE_TO_EDGE_COMPAT,
  VITALS_ANOMALY,
  VITALS_BAD_BEHAVIOR,
  VITALS_DEVICE_BAD_BEHAVIOR,
  SDK_HAS_CRASH_ANNOTATION,
  UNKNOWN,
}

/**
 * Each listed API type maps to the value of the same name. An unlisted API value yields UNKNOWN
 * rather than an error.
 */
fun Finding.Type.toDomain(): FindingType =
  when (this) {
    Finding.Type.DRM_APP_COMPAT -> FindingType.DRM_APP_COMPAT
    Finding.Type.EDGE_TO_EDGE_COMPAT -> FindingType.EDGE_TO_EDGE_COMPAT
    Finding.Type.VITALS_ANOMALY -> FindingType.VITALS_ANOMALY
    Finding.Type.VITALS_BAD_BEHAVIOR -> FindingType.VITALS_BAD_BEHAVIOR
    Finding.Type.VITALS_DEVICE_BAD_BEHAVIOR -> FindingType.VITALS_DEVICE_BAD_BEHAVIOR
    Finding.Type.SDK_HAS_CRASH_ANNOTATION -> FindingType.SDK_HAS_CRASH_ANNOTATION
    else -> FindingType.UNKNOWN
  }

fun Finding.Type.toFindingCategory(): FindingCategory = toDomain().toFindingCategory()
