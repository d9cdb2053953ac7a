// Stand-in for the Java plug-in's com.intellij.psi.impl.PsiElementFinderImpl (a `java.elementFinder`): finds the
// top-level classes of the project's .java files in the scope (hidden folders and build output left out) by qualified
// name: a file `<Name>.java` whose package declaration is the name's package. This host parses no Java, so such a
// class stands for its whole file.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementFinder
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Files
import java.nio.file.Path

class PsiElementFinderImpl(private val project: Project) : PsiElementFinder() {
  override fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? = findClasses(qualifiedName, scope).firstOrNull()

  override fun findClasses(qualifiedName: String, scope: GlobalSearchScope): Array<PsiClass> {
    val base = project.basePath?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) } ?: return emptyArray()
    val packageName = qualifiedName.substringBeforeLast('.', "")
    val fileName = qualifiedName.substringAfterLast('.') + ".java"
    val files = Files.walk(base).use { paths ->
      paths.filter { path ->
        path.fileName.toString() == fileName && Files.isRegularFile(path) &&
          base.relativize(path).none { it.toString().startsWith(".") || it.toString() == "out" || it.toString() == "target" }
      }.toList()
    }
    return files.mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it) }.filter { scope.contains(it) }
      .mapNotNull { PsiManager.getInstance(project).findFile(it) }
      .filter { (PACKAGE.find(it.text)?.groupValues?.get(1) ?: "") == packageName }
      .map { file -> JavaFileClass(qualifiedName, file) }.toTypedArray()
  }

  private class JavaFileClass(override val qualifiedName: String, override val containingFile: PsiFile) : PsiClass, PsiElement by containingFile

  private companion object {
    val PACKAGE = Regex("""^\s*package\s+([\w.]+)\s*;""", RegexOption.MULTILINE)
  }
}
