/*
 * Inspects C/C++ function declarations named JNI_OnLoad and JNI_OnUnload. It flags a return type
 * other than jint or void respectively, and any parameter list that is not a JavaVM pointer
 * followed by a void pointer. The visitor from buildVisitor sends each matching declaration to
 * inspectDeclaration. That method registers problems on the holder, each with a quick fix that
 * rewrites source text inside a write action. About one call in a hundred also reports its elapsed
 * time as a performance event.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.utils.JniUsageEventReporter
import com.android.tools.ndk.jni.utils.random
import com.android.tools.ndk.jni.utils.sendJniEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import java.time.Duration
import java.time.Instant

class JniOnloadInspection : JniInspectionTool(JniInspectionEvent.JniInspectionType.ONLOAD_INSPECTION_EVENT) {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
    if (OCLanguageUtilsBase.isCppSupportDisabled(holder.project))
      /**
       * With C++ support disabled for the project, an empty visitor is returned, so no element is
       * inspected.
       */
      object : PsiElementVisitor() {}
    else object : PsiElementVisitor() {
      override fun visitElement(element: PsiElement) {
        // Elements that are not function declarations are skipped, and only these two exact names
        // trigger a check.
        val declaration = element as? OCFunctionDeclaration ?: return
        when (declaration.name) {
          "JNI_OnLoad" -> inspectDeclaration(declaration, holder, "jint")
          "JNI_OnUnload" -> inspectDeclaration(declaration, holder, "void")
        }
      }
    }

  private fun inspectDeclaration(declarator: OCFunctionDeclaration, holder: ProblemsHolder, returnTypeName: String) {
    val project = declarator.project
    val inspectionType = this.inspectionType
    // random.nextInt(100) is 0 for one value in 100, so roughly one call in a hundred sends a
    // timing event.
    val inverseSampleRate = 100
    val reporter = JniUsageEventReporter(project, inspectionType)
    // Taken before any check, so the reported delay covers the return-type and parameter checks
    // together.
    val startTime = Instant.now()

    // Return type
    try {
      if (!declarator.returnType.equalsAfterResolving(returnTypeName, OCResolveContext.forPsi(declarator))) {
        // The highlight falls back to the whole declaration when no return type element exists.
        val element = declarator.returnTypeElement ?: declarator
        holder.registerProblem(
          element,
          "Wrong type",
          ProblemHighlightType.WEAK_WARNING,
          quickFix("Fix type", "Change return type to '$returnTypeName'") { project, _ ->
            ApplicationManager.getApplication().runWriteAction(Runnable {
              // If the return type element is gone when the fix runs, nothing is changed, yet the
              // fix still returns true.
              with(declarator.returnTypeElement ?: return@Runnable) {
                OCChangeUtil.changeText(project, declarator.containingFile, textOffset, textLength, returnTypeName, true)
              }
            })
            true
          }
        )
      }

      // Parameters
      when (declarator.parameters?.size) {
        // With zero parameters, the whole parameter list is replaced by the two expected
        // parameters with default names.
        0 -> holder.registerProblem(
          declarator,
          "Not enough parameters",
          ProblemHighlightType.WEAK_WARNING,
          quickFix("Add parameters") { project, _ ->
            ApplicationManager.getApplication().runWriteAction(Runnable {
              with(declarator.parameterList ?: return@Runnable) {
                OCChangeUtil.changeText(project, declarator.containingFile, textOffset, textLength, "(JavaVM* vm, void* unused)", true)
              }
            })
            true
          }
        )

        // A missing parameter list ends the method here, but the finally block still runs. The fix
        // keeps the first parameter's name, or uses "vm" if it has none, and forces its type to
        // JavaVM *.
        1 -> with(declarator.parameterList ?: return) {
          holder.registerProblem(
            this,
            "Not enough parameters",
            ProblemHighlightType.WEAK_WARNING,
            quickFix("Add parameters") { project, _ ->
              ApplicationManager.getApplication().runWriteAction(Runnable {
                OCChangeUtil.changeText(
                  project, declarator.containingFile, textOffset, textLength,
                  "(JavaVM * ${declarator.parameters?.get(0)?.name ?: "vm"}, void* unused)", true
                )
              })
              true
            }
          )
        }

        2 -> {
          // p1 is true only when the first parameter has a type that does not match "JavaVM *". A
          // null type counts as acceptable.
          val p1 = declarator.parameters?.get(0)?.type?.let { !it.equalsAfterResolving("JavaVM *", OCResolveContext.forPsi(declarator)) } ?: false
          if (p1) {
            with(declarator.parameters?.get(0) ?: return) {
              holder.registerProblem(
                this,
                "Wrong type",
                ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
                quickFix("Change type", "Change type to JavaVM *") { project, _ ->
                  ApplicationManager.getApplication().runWriteAction(Runnable {
                    val name: String = name
                    // Rewrites the text range of the parameter's parent and keeps the name. For
                    // example, a first parameter named env becomes "JavaVM *env".
                    OCChangeUtil.changeText(project, containingFile, parent.textOffset, parent.textLength, "JavaVM *$name", true)
                  })
                  true
                }
              )
            }
          }

          // Same check as for the first parameter, against "void *". Both problems can be
          // registered for one declaration.
          val p2 = declarator.parameters?.get(1)?.type?.let { !it.equalsAfterResolving("void *", OCResolveContext.forPsi(declarator)) } ?: false
          if (p2) {
            with(declarator.parameters?.get(1) ?: return) {
              holder.registerProblem(
                this,
                "Wrong type",
                ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
                quickFix("Change type", "Change type to void *") { project, _ ->
                  ApplicationManager.getApplication().runWriteAction(Runnable {
                    val name: String = name
                    OCChangeUtil.changeText(project, containingFile, parent.textOffset, parent.textLength, "void *$name", true)
                  })
                  true
                }
              )
            }
          }
        }

        else -> declarator.parameters?.let { parameters ->
          val p1name = parameters[0]?.name ?: "vm"
          // This branch is reached for three or more parameters. A null parameters list also lands
          // in else, but let then does nothing.
          val p2name = parameters[1]?.name ?: "unused"

          with(declarator.parameterList ?: return) {
            holder.registerProblem(
              navigationElement,
              "Too many parameters",
              ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
              quickFix("Reduce parameter list length") { project, _ ->
                ApplicationManager.getApplication().runWriteAction(Runnable {
                  // Only the first two names survive. For example, (JavaVM* vm, void* r, int x)
                  // becomes (JavaVM* vm, void *r).
                  OCChangeUtil.changeText(project, declarator.containingFile, textOffset, textLength, "(JavaVM* $p1name, void *$p2name)", true)
                })
                true
              }
            )
          }
        }
      }
    }
    finally {
      // Runs in finally, so an early return or an exception during the checks still gets sampled.
      if (random.nextInt(inverseSampleRate) == 0) {
        val endTime = Instant.now()
        // The delay is converted from milliseconds to Int before it is sent.
        project.sendJniEvent(JniInspectionEvent.newBuilder()
          .setType(inspectionType)
          .setEventCategory(JniInspectionEvent.EventCategory.PERFORMANCE_EVENT)
          .setPerformanceEvent(JniInspectionEvent.PerformanceEvent.newBuilder()
                                 .setDelayMs(Duration.between(startTime, endTime).toMillis().toInt())))
      }
    }
  }
}
