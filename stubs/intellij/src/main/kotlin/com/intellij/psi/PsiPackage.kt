// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiPackage: a Java package.
package com.intellij.psi

interface PsiPackage {
  val qualifiedName: String

  /**
   * The classes named [name] in this package among the files of [scope] (a folder's scope: its Kotlin classes, as light
   * classes, and Java classes).
   */
  fun findClassByShortName(name: String, scope: com.intellij.psi.search.GlobalSearchScope): Array<PsiClass> {
    val folder = (scope as? com.intellij.psi.search.GlobalSearchScopesCore.DirectoryScope)?.directory ?: return PsiClass.EMPTY_ARRAY
    val manager = PsiManager.getInstance(folder.project)
    return folder.virtualFile.children.filter { !it.isDirectory && scope.contains(it) }.mapNotNull { manager.findFile(it) }.flatMap { file ->
      when (file) {
        is org.jetbrains.kotlin.psi.KtFile -> file.declarations.filterIsInstance<org.jetbrains.kotlin.psi.KtClassOrObject>()
          .filter { it.name == name }.map { org.jetbrains.kotlin.asJava.classes.KtLightClass(it) }
        is PsiJavaFile -> file.classes.filter { it.name == name }
        else -> emptyList()
      }
    }.toTypedArray()
  }
}
