package com.android.altlang.soong.psi

import com.intellij.lang.ParserDefinition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile

/** Parses Android.bp files (as their documents hold them) into [BlueprintFile]s; one that does not parse is empty. */
class BlueprintParserDefinition : ParserDefinition {
  override fun accepts(file: VirtualFile): Boolean = file.name == "Android.bp"

  override fun createFile(viewProvider: FileViewProvider): PsiFile {
    val file = viewProvider.virtualFile
    val text = viewProvider.contents.toString()
    return runCatching { BlueprintFile(viewProvider.project, file, text) }.getOrElse { BlueprintFile(viewProvider.project, file, "") }
  }
}
