package com.android.tools.ndk.jni.inspections

import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project

/** The base of the JNI inspections: each is one [inspectionType] of the JNI usage events. */
abstract class JniInspectionTool(val inspectionType: JniInspectionEvent.JniInspectionType) : LocalInspectionTool() {

  /** A fix named [name] (in the family [familyName]) that runs [apply]; [apply] tells whether it changed anything. */
  fun quickFix(name: String, familyName: String = name, apply: (Project, ProblemDescriptor) -> Boolean) =
    JniLocalQuickFix(name, familyName, apply)
}

/** A quick fix of a JNI inspection. */
class JniLocalQuickFix(
  private val fixName: String,
  private val fixFamilyName: String,
  private val apply: (Project, ProblemDescriptor) -> Boolean,
) : LocalQuickFix {
  override fun getName() = fixName

  override fun getFamilyName() = fixFamilyName

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    apply(project, descriptor)
  }
}
