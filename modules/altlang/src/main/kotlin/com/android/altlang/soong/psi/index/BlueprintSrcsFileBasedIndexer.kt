package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.BlueprintExpr
import com.android.altlang.soong.psi.BlueprintStringLiteral
import com.android.altlang.soong.psi.ext.getValueExpr
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.FileSystems
import java.nio.file.Path

/** The `srcs` entries of module definitions, by the source file they name. */
class BlueprintSrcsFileBasedIndexer {
  object Util {
    /** The `srcs` strings (relative to their Android.bp's folder, a file or a glob) that name the file at [fullPath]. */
    fun getSourceFileReferences(project: Project, fullPath: String): List<PsiElement> {
      val target = Path.of(fullPath).normalize()
      return BlueprintFiles.all(project).flatMap { file ->
        val dir = file.virtualFile?.toNioPath()?.parent ?: return@flatMap emptyList()
        file.moduleDefs.flatMap { def ->
          val srcs: BlueprintExpr = def.map.getValueExpr("srcs") ?: return@flatMap emptyList()
          val strings = listOfNotNull(srcs as? BlueprintStringLiteral) + PsiTreeUtil.findChildrenOfType(srcs, BlueprintStringLiteral::class.java)
          // An entry names the file itself, or a glob (`src/**/*.java`) that matches it.
          strings.filter { string ->
            val path = dir.resolve(string.value).normalize()
            path == target || '*' in string.value && FileSystems.getDefault().getPathMatcher("glob:${path.toString().replace("**/", "{**/,}")}").matches(target)
          }
        }
      }
    }
  }
}
