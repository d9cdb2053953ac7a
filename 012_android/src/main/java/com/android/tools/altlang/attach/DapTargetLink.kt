package com.android.tools.altlang.attach

import com.android.altlang.dap.targets.DapTargetId
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

/**
 * A DAP target id link to its location in the project, with some tooltip text. Tied to PSI such
 * that it remains up to date should source files be edited.
 */
class DapTargetLink(
  val targetId: DapTargetId,
  val displayName: String,
  internal val pointer: SmartPsiElementPointer<PsiElement>,
) {
  /** Text to present in a tooltip indicating where the link will go. */
  val tooltipText: String get() = run {
    val file = pointer.virtualFile
    val basePath = pointer.project.basePath
    // Path relative to the project root when the file lies under it: with basePath /p, the file
    // /p/src/a.x gives src/a.x. Otherwise only the file name is used.
    val relPath = when {
      file == null || basePath == null -> file?.name
      // The trailing slash stops a sibling such as /p2/a.x from matching /p.
      file.path.startsWith("$basePath/") -> file.path.removePrefix("$basePath/")
      else -> file.name
    }
    if (relPath != null) "Go to $relPath ($displayName)" else "Go to $displayName"
  }

  fun navigate(): Boolean {
    // Resolve the element in a read action.
    val triple = ReadAction.compute<Triple<Navigatable?, VirtualFile?, Int>?, RuntimeException> {
      // A pointer that no longer resolves, or an invalid element, makes navigate return false.
      val el = pointer.element?.takeIf(PsiElement::isValid) ?: return@compute null
      val navElement = el.navigationElement
      val nav =
        ((navElement as? Navigatable) ?: (el as? Navigatable))?.takeIf { it.canNavigate() }

      // Fallback target
      val vFile = el.containingFile?.virtualFile
      val offset = el.textOffset

      // Return what's needed to navigate later
      Triple(nav, vFile, offset)
    } ?: return false

    val (nav, vFile, offset) = triple

    // Prefer the element-provided Navigatable if present
    if (nav != null) {
      nav.navigate(/* requestFocus = */ true)
      return true
    }

    // Fallback: descriptor from captured VirtualFile + offset
    return if (vFile == null) false else {
      OpenFileDescriptor(pointer.project, vFile, offset).navigate(true)
      true
    }
  }
}
