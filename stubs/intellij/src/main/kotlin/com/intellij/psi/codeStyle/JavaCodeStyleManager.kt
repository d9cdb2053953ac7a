// Stand-in for the Java plug-in's com.intellij.psi.codeStyle.JavaCodeStyleManager: shortens the qualified class names of
// Java code, importing their classes (on this host's Java PSI, from its text).
package com.intellij.psi.codeStyle

import com.intellij.lang.java.JavaParserDefinition
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiJavaFile

class JavaCodeStyleManager private constructor(private val project: Project) {
  /** Shortens the qualified class names in [element] and imports their classes; the element as it then stands. */
  fun shortenClassReferences(element: PsiElement): PsiElement {
    val file = element.containingFile as? PsiJavaFile ?: return element
    val start = element.textRange.startOffset
    val (text, imports) = QualifiedNameShortener.shorten(file.text, start, element.textRange.endOffset, file.packageName, listOf("java.lang"))
    if (text == file.text) return element
    file.replace(JavaParserDefinition.parseFile(project, text))
    var shift = 0
    for (name in imports) {
      val before = file.text.length
      file.importList?.add(JavaParserDefinition.parseFile(project, "import $name;").importList!!.allImportStatements.single())
      shift += file.text.length - before
    }
    return generateSequence(file.findElementAt(start + shift)) { it.parent }.firstOrNull { it.textRange.startOffset == start + shift && it.parent?.textRange?.startOffset != start + shift }
      ?: file.findElementAt(start + shift) ?: file
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): JavaCodeStyleManager = JavaCodeStyleManager(project)
  }
}
