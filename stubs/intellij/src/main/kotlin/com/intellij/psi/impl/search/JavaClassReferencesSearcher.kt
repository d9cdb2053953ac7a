// Stand-in for the Java plug-in's search of a Java class's references (a `com.intellij.referencesSearch` executor):
// in the .java files of the search's scope that see the class (its own package, an import of the class or of its
// package, or its qualified name), each use of its name as a word outside comments and string literals is a
// reference to it; the name in its own declaration and its constructors' is not.
package com.intellij.psi.impl.search

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.util.Processor
import com.intellij.util.QueryExecutor
import com.intellij.util.indexing.FileBasedIndex

class JavaClassReferencesSearcher : QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> {
  override fun execute(queryParameters: ReferencesSearch.SearchParameters, consumer: Processor<in PsiReference>): Boolean {
    val target = queryParameters.elementToSearch as? PsiClass ?: return true
    if (target.containingFile !is PsiJavaFile) return true
    val name = target.name ?: return true
    val qualifiedName = target.qualifiedName ?: return true
    val scope = queryParameters.effectiveSearchScope as? GlobalSearchScope ?: return true
    val packageName = qualifiedName.substringBeforeLast('.', "")
    val words = Regex("""//[^\n]*|/\*[\s\S]*?\*/|"(?:\\.|[^"\\\n])*"|'(?:\\.|[^'\\\n])*'|\b${Regex.escape(name)}\b""")
    val declarations = (listOf(target.nameIdentifier) + target.constructors.map { it.nameIdentifier })
      .mapNotNull { it?.textOffset }.map { target.containingFile.virtualFile to it }.toSet()
    for (file in FileBasedIndex.filesIn(scope).filter { it.extension == "java" }) {
      val psi = PsiManager.getInstance(queryParameters.project).findFile(file) as? PsiJavaFile ?: continue
      val imports = psi.importList?.allImportStatements.orEmpty().map { it.importReference?.qualifiedName }
      val sees = psi.packageName == packageName || qualifiedName in imports || "$packageName.*" in imports || qualifiedName in psi.text
      if (!sees) continue
      for (match in words.findAll(psi.text)) {
        if (match.value != name || (file to match.range.first) in declarations) continue
        val use = Use(psi, match.range.first, name)
        if (!consumer.process(object : PsiReference {
            override val element: PsiElement = use
            override fun resolve(): PsiElement = target
          })) return false
      }
    }
    return true
  }

  /** The class's name where it is used. */
  private class Use(override val containingFile: PsiFile, override val textOffset: Int, override val text: String) : PsiElement {
    override val project: Project get() = containingFile.project
    override val parent: PsiElement get() = containingFile
    override val children: Array<PsiElement> get() = emptyArray()
  }
}
