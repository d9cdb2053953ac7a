package com.android.tools.asfp.debug.dap.soong

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.index.BlueprintModuleDefFieldIndexer
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

/** Looks up Soong module declarations by name. */
internal object BlueprintDeclarations {

  /**
   * The first module definition `name` names, or null when none does or indexes are not ready.
   */
  fun declaration(project: Project, name: String): BlueprintModuleDef? {
    // Index lookups are unavailable in dumb mode, so return null instead of querying.
    if (DumbService.isDumb(project)) return null
    // Several modules may share a name; the lazy sequence stops at the first in index order.
    return moduleDefsNamed(project, name).firstOrNull()
  }

  /** The deepest first leaf under the declaration. */
  fun anchorLeaf(moduleDef: BlueprintModuleDef): PsiElement = PsiTreeUtil.getDeepestFirst(moduleDef)

  // The index lookup returns the module-name string expressions, so each is walked up to the
  // `BlueprintModuleDef` declaring it.
  private fun moduleDefsNamed(project: Project, name: String): Sequence<BlueprintModuleDef> =
    BlueprintModuleDefFieldIndexer.Util.getModuleDefByName(project, name).asSequence().mapNotNull {
      // Expressions with no enclosing module definition are dropped.
      it.findUpNotNull { element -> element as? BlueprintModuleDef }
    }
}
