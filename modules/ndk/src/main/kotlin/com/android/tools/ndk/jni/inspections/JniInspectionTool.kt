package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.model.JniCall
import com.android.tools.ndk.jni.model.JvmMethodId
import com.android.tools.ndk.jni.model.JvmType
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.model.RegisterNativesCall
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.service.JniInfoInferencer
import com.android.tools.ndk.jni.service.RegisterNativesProcessor
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.util.containers.BidirectionalMultiMap
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCExpression

/** The base of the JNI inspections: each is one [inspectionType] of the JNI usage events. */
abstract class JniInspectionTool(val inspectionType: JniInspectionEvent.JniInspectionType) : LocalInspectionTool() {

  /** A fix named [name] (in the family [familyName]) that runs [apply]; [apply] tells whether it changed anything. */
  fun quickFix(name: String, familyName: String = name, apply: (Project, ProblemDescriptor) -> Boolean) =
    JniLocalQuickFix(name, familyName, apply)

  /** A visitor that hands each JNI call of kind [T] in the file to [block]. */
  inline fun <reified T : JniCall> visitJniCall(holder: ProblemsHolder, crossinline block: JniCallScope.(T) -> Unit): PsiElementVisitor {
    val scope = JniCallScope(holder, JniInfoInferencer.getInstance(holder.project))
    return object : PsiElementVisitor() {
      override fun visitElement(element: PsiElement) {
        val call = (element as? OCCallExpression)?.toJniCall() as? T ?: return
        scope.block(call)
      }
    }
  }

  /** A visitor that hands the bindings of each RegisterNatives call's table in the file to [block]. */
  @JvmName("visitRegisterNativesCall")
  fun visitJniCall(
    holder: ProblemsHolder,
    block: (JniInfoInferencer, BidirectionalMultiMap<Pair<JvmMethodId, NativeMethodInfo>, OCCompoundInitializer>) -> Unit,
  ): PsiElementVisitor = visitJniCall<RegisterNativesCall>(holder) { call ->
    RegisterNativesProcessor.getInstance(holder.project).process(call)?.let { block(inferencer, it.bindingToInitializer) }
  }
}

/** What a JNI call visitor's block works with: the problems holder and the project's inferencer. */
class JniCallScope(val holder: ProblemsHolder, val inferencer: JniInfoInferencer) {
  /** Runs [block] on the class type [classExpression] holds, or reports that it holds no class. */
  fun inspectClass(classExpression: OCExpression, block: JniInfoInferencer.(JvmType) -> Unit) =
    inferencer.inspectClass(holder, classExpression, block)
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
