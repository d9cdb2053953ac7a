/*
 * Turns a Play Developer API finding, given as a `Finding.Type` and optional `FindingData`, into
 * display text: a short title and a longer description. Both public functions switch on the type.
 * For types that carry details, they read the matching sub-message only after its has-check
 * passes, and otherwise fall back to fixed text. Vitals metric keys go through a shared formatter
 * before they are shown. The functions keep no state and can be called in any order, but only the
 * description can return null.
 */
package com.android.tools.idea.findings.model

import com.google.play.androidpublisher.v3.Finding

/**
 * Two known metric keys map to labels, and any other key comes back unchanged, even an empty one.
 * Callers therefore drop blank results and use their metric-free wording. For example,
 * "userPerceivedAnrRate" gives "User-perceived ANR rate", and "foo" stays "foo".
 */
private fun formatVitalsMetric(metric: String): String {
  return when (metric) {
    "userPerceivedCrashRate" -> "User-perceived crash rate"
    "userPerceivedAnrRate" -> "User-perceived ANR rate"
    else -> metric
  }
}

/**
 * Returns a short, human-readable title summarizing the key point of a [Finding].
 */
fun getFindingDisplayName(type: Finding.Type, data: com.google.play.androidpublisher.v3.FindingData? = null): String {
  // The `when` is an expression with no `else`, so the compiler demands a branch for every
  // `Finding.Type` constant, and a new constant breaks the build until it gets a title here.
  return when (type) {
    Finding.Type.DRM_APP_COMPAT -> "Bad version of your app protection service"
    Finding.Type.EDGE_TO_EDGE_COMPAT -> "Edge-to-edge display not supported"
    Finding.Type.VITALS_ANOMALY -> {
      var metricDisplay: String? = null
      // The has-check skips data of another kind, so null data or a non-anomaly payload gives the
      // bare title. Example: a metric of "userPerceivedCrashRate" yields "Vitals anomaly detected:
      // User-perceived crash rate", while a blank metric yields "Vitals anomaly detected".
      if (data?.hasVitalsAnomaly() == true) {
        val metric = data.vitalsAnomaly?.metric
        if (metric != null) {
          metricDisplay = formatVitalsMetric(metric).takeIf { it.isNotBlank() }
        }
      }
      if (metricDisplay != null) "Vitals anomaly detected: $metricDisplay" else "Vitals anomaly detected"
    }
    Finding.Type.VITALS_BAD_BEHAVIOR -> {
      var metricDisplay: String? = null
      // Same pattern as the anomaly branch, but it reads the bad-behavior sub-message and uses its
      // own prefix.
      if (data?.hasVitalsBadBehavior() == true) {
        val metric = data.vitalsBadBehavior?.metric
        if (metric != null) {
          metricDisplay = formatVitalsMetric(metric).takeIf { it.isNotBlank() }
        }
      }
      if (metricDisplay != null) "Vitals bad behavior threshold exceeded: $metricDisplay" else "Vitals bad behavior threshold exceeded"
    }
    Finding.Type.VITALS_DEVICE_BAD_BEHAVIOR -> {
      var metricDisplay: String? = null
      // Same pattern again, reading the per-device sub-message.
      if (data?.hasVitalsDeviceBadBehavior() == true) {
        val metric = data.vitalsDeviceBadBehavior?.metric
        if (metric != null) {
          metricDisplay = formatVitalsMetric(metric).takeIf { it.isNotBlank() }
        }
      }
      if (metricDisplay != null) "Per-device vitals bad behavior: $metricDisplay" else "Per-device vitals bad behavior"
    }
    Finding.Type.SDK_HAS_CRASH_ANNOTATION -> "Some crashes or ANRs have a note from an SDK provider"
    Finding.Type.LAB_CRASH_NO_TELEMETRY -> {
      "Lab crash detected"
    }
    Finding.Type.LAB_CRASH_SIXTEEN_KB -> "16 KB page-size compatibility crash"
    Finding.Type.LARGE_SCREENS_LAYOUT -> {
      // This local `type` shadows the parameter and holds the layout issue kind. It is null when
      // the data has no large-screens layout part.
      val type = if (data?.hasLargeScreensLayout() == true) data.largeScreensLayout?.layoutIssueType else null
      when (type) {
        com.google.play.androidpublisher.v3.LargeScreensLayoutFindingData.LayoutIssueType.DOES_NOT_USE_ENTIRE_SCREEN -> {
          "App does not use entire screen"
        }
        com.google.play.androidpublisher.v3.LargeScreensLayoutFindingData.LayoutIssueType.CONTENT_CUT_OFF_ON_SCREEN -> {
          "Content cut off on screen"
        }
        com.google.play.androidpublisher.v3.LargeScreensLayoutFindingData.LayoutIssueType.OVERLAPPING -> {
          "Overlapping UI elements"
        }
        // The unspecified, unrecognized and missing kinds all share the generic title. The `else`
        // below covers any other constant by appending its enum name.
        com.google.play.androidpublisher.v3.LargeScreensLayoutFindingData.LayoutIssueType.LAYOUT_ISSUE_TYPE_UNSPECIFIED,
        com.google.play.androidpublisher.v3.LargeScreensLayoutFindingData.LayoutIssueType.UNRECOGNIZED,
        null -> {
          "Large screens layout issue"
        }
        else -> {
          "Large screens layout issue: ${type.name}"
        }
      }
    }
    Finding.Type.LARGE_SCREENS_CAMERA_STRETCHED -> "Camera preview stretched on large screens"
    Finding.Type.LARGE_SCREENS_CAMERA_SIDEWAYS -> "Camera preview sideways on large screens"
    Finding.Type.LARGE_SCREENS_CONTINUITY -> "Large screen continuity issue"
    Finding.Type.LARGE_SCREENS_CRASH -> {
      "Large screen crash on configuration change"
    }
    // Unknown types get a placeholder title here, whereas `getFindingDescription` returns null for
    // them.
    Finding.Type.TYPE_UNSPECIFIED,
    Finding.Type.UNRECOGNIZED -> {
      "Unknown Finding"
    }
  }
}

/**
 * Returns a general description explaining the finding.
 */
fun getFindingDescription(type: Finding.Type, data: com.google.play.androidpublisher.v3.FindingData? = null): String? {
  // This is exhaustive over `Finding.Type` like the title function, but it returns null where no
  // text applies, so callers must handle a missing description.
  return when (type) {
    Finding.Type.DRM_APP_COMPAT -> {
      val drm = if (data?.hasDrmAppCompat() == true) data.drmAppCompat else null
      if (drm != null) {
        // An empty recommended version is shown as "N/A". The other DRM fields are inserted as
        // they are, even when empty.
        val recommendedVersion = drm.recommendedDrmVersion.takeIf { it.isNotEmpty() } ?: "N/A"
        "Version ${drm.drmVersion} of the ${drm.drmPackageName} app protection service has " +
        "compatibility issues that are known to cause your app to crash or become non-responsive (ANR). " +
        "Protect your app with version $recommendedVersion or later, or get in touch " +
        "with your app protection service provider, ${drm.drmDisplayName}."
      } else {
        // DRM is one of the types here that has no generic fallback, so missing DRM data gives
        // null instead of a sentence.
        null
      }
    }
    // This uses the review message from the data when it is present and non-empty, and otherwise
    // the fixed guidance text.
    Finding.Type.EDGE_TO_EDGE_COMPAT -> {
      (if (data?.hasEdgeToEdgeCompat() == true) data.edgeToEdgeCompat?.reviewMessage?.takeIf { it.isNotEmpty() } else null)
        ?: "Your app does not support edge-to-edge display properly. Update your app to target Android 15 (API level 35) or higher and configure window insets to draw content edge-to-edge."
    }
    Finding.Type.VITALS_ANOMALY -> {
      val anomaly = if (data?.hasVitalsAnomaly() == true) data.vitalsAnomaly else null
      // `metric` is null when the anomaly is absent or its formatted metric is blank. Either case
      // leads to the generic sentence.
      val metric = anomaly?.let { formatVitalsMetric(it.metric) }?.takeIf { it.isNotBlank() }
      if (anomaly != null && metric != null) {
        // `metricValue` is scaled by 100 and printed with one decimal. `Locale.US` keeps a dot as
        // the decimal separator whatever the default locale is. For example, 0.0347 becomes "3.5",
        // so the text reads "(3.5%)".
        val value = String.format(java.util.Locale.US, "%.1f", anomaly.metricValue * 100)
        "An anomalous spike in $metric was detected ($value%). Investigate recent releases or configuration changes affecting user experience."
      } else {
        "An anomalous vitals spike was detected for this release."
      }
    }
    Finding.Type.VITALS_BAD_BEHAVIOR -> {
      val badBehavior = if (data?.hasVitalsBadBehavior() == true) data.vitalsBadBehavior else null
      val metric = badBehavior?.let { formatVitalsMetric(it.metric) }?.takeIf { it.isNotBlank() }
      if (badBehavior != null && metric != null) {
        // Both the threshold and the actual value are scaled by 100 with two decimals. For
        // example, 0.02 becomes "2.00" and 0.0315 becomes "3.15".
        val threshold = String.format(java.util.Locale.US, "%.2f", badBehavior.threshold * 100)
        val actual = String.format(java.util.Locale.US, "%.2f", badBehavior.metricValue * 100)
        "The metric $metric exceeded the bad behavior threshold of $threshold% (actual: $actual%). This negatively impacts discovery and user ratings on Google Play."
      } else {
        "App vitals exceed the overall bad behavior threshold on Google Play."
      }
    }
    Finding.Type.VITALS_DEVICE_BAD_BEHAVIOR -> {
      val badBehavior = if (data?.hasVitalsDeviceBadBehavior() == true) data.vitalsDeviceBadBehavior else null
      val metric = badBehavior?.let { formatVitalsMetric(it.metric) }?.takeIf { it.isNotBlank() }
      if (badBehavior != null && metric != null) {
        // Only `EMERGING_BAD_BEHAVIOR` adds the word "emerging ". For example, a count of 3 gives
        // "3 device model(s) exceed the emerging bad behavior threshold for …".
        val emerging = badBehavior.badBehaviorType == com.google.play.androidpublisher.v3.VitalsDeviceBadBehaviorFindingData.Type.EMERGING_BAD_BEHAVIOR
        "${badBehavior.affectedDeviceModelCount} device model(s) exceed the ${if (emerging) "emerging " else ""}bad behavior threshold for $metric. Consider testing on affected device configurations."
      } else {
        "App vitals exceed the bad behavior threshold on specific device models."
      }
    }
    Finding.Type.SDK_HAS_CRASH_ANNOTATION -> {
      "User-perceived crashes or ANRs are occurring in a production version of your app." +
      " One of your SDK providers has additional information about this issue to help you fix it."
    }
    Finding.Type.LAB_CRASH_NO_TELEMETRY -> {
      // An empty error message counts as absent. A present message is followed by a period in the
      // text, so a message that ends in one shows two.
      val error = if (data?.hasLabCrashNoTelemetry() == true) data.labCrashNoTelemetry?.errorMessage?.takeIf { it.isNotEmpty() } else null
      if (error != null) {
        "Lab tests identified a crash without telemetry: $error."
      } else {
        "Lab testing detected crashes on pre-launch test devices."
      }
    }
    Finding.Type.LAB_CRASH_SIXTEEN_KB -> {
      // This follows the same empty-means-absent rule as the telemetry branch. Only the wording of
      // the two sentences differs.
      val error = if (data?.hasLabCrashSixteenKb() == true) data.labCrashSixteenKb?.errorMessage?.takeIf { it.isNotEmpty() } else null
      if (error != null) {
        "Lab test failed on 16 KB page size device: $error. Recompile native libraries with 16 KB alignment support."
      } else {
        "Lab test failed on 16 KB page size devices. Native libraries must be aligned to 16 KB boundaries."
      }
    }
    Finding.Type.LARGE_SCREENS_LAYOUT -> {
      val type = if (data?.hasLargeScreensLayout() == true) data.largeScreensLayout?.layoutIssueType else null
      // The label for the issue kind is picked first, and the shared optimization advice is
      // appended after it. For example, `OVERLAPPING` gives "Overlapping UI elements detected.
      // Optimize your layouts …".
      val desc = when (type) {
        com.google.play.androidpublisher.v3.LargeScreensLayoutFindingData.LayoutIssueType.DOES_NOT_USE_ENTIRE_SCREEN -> "App does not use entire screen (letterboxed / pillarboxed)."
        com.google.play.androidpublisher.v3.LargeScreensLayoutFindingData.LayoutIssueType.CONTENT_CUT_OFF_ON_SCREEN -> "Content cut off on screen."
        com.google.play.androidpublisher.v3.LargeScreensLayoutFindingData.LayoutIssueType.OVERLAPPING -> "Overlapping UI elements detected."
        com.google.play.androidpublisher.v3.LargeScreensLayoutFindingData.LayoutIssueType.LAYOUT_ISSUE_TYPE_UNSPECIFIED,
        com.google.play.androidpublisher.v3.LargeScreensLayoutFindingData.LayoutIssueType.UNRECOGNIZED,
        null -> "Layout issues detected on large screen devices."
        else -> "UI layout issue detected on large screens: ${type.name}."
      }
      "$desc Optimize your layouts for tablets, foldables, and desktop devices."
    }
    Finding.Type.LARGE_SCREENS_CAMERA_STRETCHED -> {
      "Camera preview appears stretched or distorted on large screens or foldables. Use CameraX or configure proper aspect ratio handling for multi-window and large screen environments."
    }
    Finding.Type.LARGE_SCREENS_CAMERA_SIDEWAYS -> {
      "Camera preview is oriented sideways or rotated incorrectly on large screen devices. Ensure your camera display rotation accounts for device and display orientation."
    }
    Finding.Type.LARGE_SCREENS_CONTINUITY -> {
      "State loss or continuity issue detected on fold/unfold or screen resizing. Preserve UI and app state across configuration changes and display resizing."
    }
    Finding.Type.LARGE_SCREENS_CRASH -> {
      val stackTrace = if (data?.hasLargeScreensCrash() == true) data.largeScreensCrash?.stackTrace else null
      // Only the first non-blank line of the stack trace is kept, and it is trimmed. A null, empty
      // or all-blank trace gives the generic text. For example, "\n
      // java.lang.IllegalStateException: x\n  at …" yields "java.lang.IllegalStateException: x".
      val snippet = stackTrace?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()
      if (snippet != null) {
        "App crashed during a configuration change: $snippet. Handle configuration changes or avoid lifecycle destruction issues."
      } else {
        "App crashed during a configuration change (such as folding, unfolding, or resizing on large screen devices). Handle configuration changes or avoid lifecycle destruction issues."
      }
    }
    // Unknown types have no description, and callers receive null.
    Finding.Type.TYPE_UNSPECIFIED,
    Finding.Type.UNRECOGNIZED -> {
      null
    }
  }
}
