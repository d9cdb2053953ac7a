// Stand-in for lint's GradleDetector: the ids of the Android Gradle plug-in.
package com.android.tools.lint.checks

object GradleDetector {
  @JvmField val ALL_PLUGIN_IDS: List<String> =
    listOf("com.android.application", "com.android.library", "com.android.test", "com.android.dynamic-feature",
      "com.android.kotlin.multiplatform.library", "com.android.asset-pack", "com.android.fused-library")
}
