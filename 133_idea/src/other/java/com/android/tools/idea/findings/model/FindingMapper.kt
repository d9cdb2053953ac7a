/*
 * Turns a finding's type and its typed payload into user-facing text: a short title and a longer
 * explanation. Both functions branch on the type, then use a safe cast to get the payload subtype
 * that type expects. When the cast fails or a metric name is blank, they fall back to generic
 * wording instead of throwing. Neither function holds state, so they can be called in any order.
 */
package com.android.tools.idea.findings.model

import java.util.Locale

/**
 * The payload defaults to null and only the three vitals branches read it. A missing or mismatched
 * payload, or a blank metric name, drops the ": name" suffix, e.g. "Vitals anomaly detected".
 */
fun getFindingDisplayName(type: FindingType, data: FindingData? = null): String =
  when (type) {
    FindingType.DRM_APP_COMPAT -> "Bad version of your app protection service"
    FindingType.EDGE_TO_EDGE_COMPAT -> "Edge-to-edge display not supported"
    FindingType.VITALS_ANOMALY -> {
      val anomaly = data as? FindingData.VitalsAnomaly
      val metricName = anomaly?.metric?.displayName?.takeIf { it.isNotBlank() }
      if (metricName != null) "Vitals anomaly detected: $metricName" else "Vitals anomaly detected"
    }
    FindingType.VITALS_BAD_BEHAVIOR -> {
      val behavior = data as? FindingData.VitalsBadBehavior
      val metricName = behavior?.metric?.displayName?.takeIf { it.isNotBlank() }
      if (metricName != null) "Vitals bad behavior threshold exceeded: $metricName"
      else "Vitals bad behavior threshold exceeded"
    }
    FindingType.VITALS_DEVICE_BAD_BEHAVIOR -> {
      val behavior = data as? FindingData.VitalsDeviceBadBehavior
      val metricName = behavior?.metric?.displayName?.takeIf { it.isNotBlank() }
      if (metricName != null) "Per-device vitals bad behavior: $metricName"
      else "Per-device vitals bad behavior"
    }
    FindingType.SDK_HAS_CRASH_ANNOTATION -> "Some crashes or ANRs have a note from an SDK provider"
    FindingType.UNKNOWN -> "Unknown Finding"
  }

/**
 * Unlike the title, this function needs a non-null payload, but a payload of the wrong subtype is
 * still tolerated through the safe casts.
 */
fun getFindingDetails(type: FindingType, data: FindingData): String? =
  when (type) {
    FindingType.DRM_APP_COMPAT -> {
      val compat = data as? FindingData.DrmAppCompat
      if (compat != null) {
        val drmVersion = compat.drmVersion
        val drmPackageName = compat.drmPackageName
        // Only the recommended version has a fallback; the other fields are interpolated as they
        // are.
        val recommendedDrmVersion = compat.recommendedDrmVersion ?: "N/A"
        "Version $drmVersion of the $drmPackageName app protection service has compatibility " +
          "issues that are known to cause your app to crash or become non-responsive (ANR). " +
          "Protect your app with version $recommendedDrmVersion or later, or get in touch with " +
          "your app protection service provider, ${compat.drmDisplayName}."
      } else {
        null
      }
    }
    FindingType.EDGE_TO_EDGE_COMPAT -> {
      val edge = data as? FindingData.EdgeToEdge
      // An empty custom review message, or a payload that is not EdgeToEdge, falls back to the
      // standard guidance text.
      val customMsg = edge?.manualReviewMessage?.takeIf { it.isNotEmpty() }
      customMsg
        ?: "Your app does not support edge-to-edge display properly. Update your app to target " +
          "Android 15 (API level 35) or higher and configure window insets to draw content " +
          "edge-to-edge."
    }
    FindingType.VITALS_ANOMALY -> {
      val anomaly = data as? FindingData.VitalsAnomaly
      if (anomaly != null && anomaly.metric.displayName.isNotBlank()) {
        val displayName = anomaly.metric.displayName
        // The value is treated as a fraction and shown as a percentage with one decimal, e.g.
        // 0.0234 becomes "2.3". Locale.US keeps the decimal point a dot whatever the default
        // locale.
        val value = "%.1f".format(Locale.US, anomaly.metricValue * 100)
        "An anomalous spike in $displayName was detected ($value%). " +
          "Investigate recent releases or configuration changes affecting user experience."
      } else {
        "An anomalous vitals spike was detected for this release."
      }
    }
    FindingType.VITALS_BAD_BEHAVIOR -> {
      val behavior = data as? FindingData.VitalsBadBehavior
      if (behavior != null && behavior.metric.displayName.isNotBlank()) {
        val displayName = behavior.metric.displayName
        // Both figures use two decimals, e.g. a threshold of 0.0109 becomes "1.09".
        val threshold = "%.2f".format(Locale.US, behavior.threshold * 100)
        val actual = "%.2f".format(Locale.US, behavior.metricValue * 100)
        "The metric $displayName exceeded the bad behavior threshold of $threshold% " +
          "(actual: $actual%). This negatively impacts discovery and user ratings on Google Play."
      } else {
        "App vitals exceed the overall bad behavior threshold on Google Play."
      }
    }
    FindingType.VITALS_DEVICE_BAD_BEHAVIOR -> {
      val behavior = data as? FindingData.VitalsDeviceBadBehavior
      if (behavior != null && behavior.metric.displayName.isNotBlank()) {
        "${behavior.affectedDeviceModelsCount} device model(s) exceed the " +
          "${if (behavior.isEmerging) "emerging " else ""}bad behavior threshold for " +
          "${behavior.metric.displayName}. Consider testing on affected device configurations."
      } else {
        "App vitals exceed the bad behavior threshold on specific device models."
      }
    }
    FindingType.SDK_HAS_CRASH_ANNOTATION -> {
      "User-perceived crashes or ANRs are occurring in a production version of your app. " +
        "One of your SDK providers has additional information about this issue to help you fix it."
    }
    // Null comes only from this branch and from a DRM finding without DrmAppCompat data; every
    // other branch always returns text.
    FindingType.UNKNOWN -> null
  }
