package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.altlang.soong.psi.ext.string
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** Module definitions by their `name` value. */
class BlueprintModuleDefFieldIndexer {
  object Util {
    /** The `name` values equal to [name], inside their module definitions (walk up to reach them). */
    fun getModuleDefByName(project: Project, name: String): List<PsiElement> =
      BlueprintFiles.all(project).flatMap { file ->
        file.moduleDefs.mapNotNull { def -> def.map.getValueExpr("name")?.takeIf { it.string?.value == name } }
      }
  }
}
