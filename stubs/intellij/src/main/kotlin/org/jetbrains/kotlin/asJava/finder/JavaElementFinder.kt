// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.asJava.finder.JavaElementFinder (a `java.elementFinder`):
// finds the Kotlin classes of the project's .kt files in the scope (hidden folders and build output left out) by
// qualified name, as light classes.
package org.jetbrains.kotlin.asJava.finder

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFinder
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile

class JavaElementFinder(private val project: Project) : PsiElementFinder() {
  override fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? = findClasses(qualifiedName, scope).firstOrNull()

  /**
   * Unlike the plug-in's finder, which also yields file facade classes and classes from libraries,
   * this walks only the .kt files on disk under the project base and returns the classes and
   * objects they declare, at any nesting depth.
   */
  override fun findClasses(qualifiedName: String, scope: GlobalSearchScope): Array<PsiClass> =
    kotlinFiles().filter { scope.contains(it) }
      .mapNotNull { PsiManager.getInstance(project).findFile(it) as? KtFile }
      .flatMap { file -> generateSequence(file.declarations.filterIsInstance<KtClassOrObject>()) { level ->
        level.flatMap { it.declarations.filterIsInstance<KtClassOrObject>() }.ifEmpty { null }
      }.flatten() }
      .map { KtLightClass(it) }.filter { it.qualifiedName == qualifiedName }.toTypedArray()

  private fun kotlinFiles(): List<VirtualFile> {
    val base = project.basePath?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) } ?: return emptyList()
    return Files.walk(base).use { paths ->
      paths.filter { path ->
        Files.isRegularFile(path) && path.toString().endsWith(".kt") &&
          base.relativize(path).none { it.toString().startsWith(".") || it.toString().startsWith("target") }
      }.toList()
    }.mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it) }
  }
}
