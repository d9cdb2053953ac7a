package com.android.tools.ndk.jni.utils

import com.google.wireless.android.sdk.stats.JniInspectionEvent.JniInspectionType
import com.intellij.openapi.project.Project

/** Reports a use of a JNI feature ([inspectionType]) once, however often [reportJniUsage] is called. */
class JniUsageEventReporter(private val project: Project, private val inspectionType: JniInspectionType) {
  private var reported = false

  fun reportJniUsage() {
    if (reported) return
    reported = true
    project.reportJniUsage(inspectionType)
  }
}
