package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.soong.OUT_PATH
import com.android.tools.asfp.soong.graph.NameResolver
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.compiled.ClsClassImpl
import com.intellij.psi.impl.compiled.ClsCustomNavigationPolicy
import com.intellij.psi.impl.compiled.ClsFieldImpl
import com.intellij.psi.impl.compiled.ClsFileImpl
import com.intellij.psi.impl.compiled.ClsMethodImpl
import com.intellij.psi.search.ProjectScope
import com.intellij.psi.util.MethodSignatureUtil

/**
 * Navigates from compiled classes, methods and fields of Soong stub libraries
 * to their sources in the project content.
 */
@Suppress("UnstableApiUsage")
class StubSourceNavigationPolicy : ClsCustomNavigationPolicy {

  companion object {

    /**
     * Whether the library is a Soong library of an sdk module, an sdk closure module
     * or a module with prebuilt stub jars.
     */
    fun isStubLibrary(libraryName: String): Boolean {
      // Only names of the form "soong:<module>[@...]" count as stub libraries. Anything else is
      // rejected before the module name is parsed.
      if (!libraryName.startsWith("soong:")) return false
      // The part after '@' is dropped, then ".header". For example, "soong:framework.header@x"
      // gives "framework" and "soong:sdk:public@x" gives "sdk:public".
      val module = libraryName.removePrefix("soong:").substringBefore('@').removeSuffix(".header")
      return module.startsWith("sdk:") ||
        NameResolver.isSdkClosure(module) ||
        NameResolver.prebuiltStubJars(module).isNotEmpty()
    }
  }

  /**
   * [ClsFileImpl] overload for [getNavigationElement].
   * Takes the first class of the file and returns the file containing its source class.
   */
  fun getNavigationElement(clsFile: ClsFileImpl): PsiElement? = clsFile.classes.firstOrNull()
    ?.let { it as? ClsClassImpl }
    ?.let(::getNavigationElement)
    ?.containingFile

  /**
   * Strategy:
   * 1. If the class has a ClsClass containing class, ask it for class nav element and then find
   *    the inner class according to the [clsClass.name].
   * 2. If the class is a top level class, check whether it lies in a stub library.
   * 2.1. If yes, find the [ClsClassImpl.qualifiedName] via index.
   * 2.2. Otherwise, ignore and return `null`.
   */
  override fun getNavigationElement(clsClass: ClsClassImpl): PsiClass? {
    // Nested classes resolve through their outer class. The recursion ends at the top-level class,
    // which does the library check.
    val containingUpper = (clsClass.containingClass as? ClsClassImpl)
    if (containingUpper != null) {
      // Passing false matches only classes declared directly in the source class, not inherited
      // ones.
      return getNavigationElement(containingUpper)?.findInnerClassByName(clsClass.name, false)
    }
    // A class with no backing virtual file cannot be placed in a library, so it is not navigated.
    val file = clsClass.containingFile?.virtualFile ?: return null
    val project = clsClass.project
    if (!isInStubLibrary(project, file)) return null
    val qualifiedName = clsClass.qualifiedName ?: return null
    return sourceClass(project, qualifiedName)
  }

  /**
   * Strategy:
   * 1. If the method has a ClsClass containing class, ask it for class nav element and then find
   *    the method with the same erased parameters.
   */
  fun getNavigationElement(clsMethod: ClsMethodImpl): PsiElement? {
    val containingUpper = (clsMethod.containingClass as? ClsClassImpl) ?: return null
    val upperSource = getNavigationElement(containingUpper) ?: return null
    // Inherited methods are searched too. Compiled matches are dropped so the result is source.
    // Overloads that differ only in generic types have equal erasures, so the first one found
    // wins.
    val erasure = upperSource.findMethodsByName(clsMethod.name, true)
      .filterNot { it is PsiCompiledElement }
      .firstOrNull { MethodSignatureUtil.areParametersErasureEqual(it, clsMethod) }
    return erasure
  }

  /**
   * Strategy:
   * 1. If the field has a ClsClass containing class, ask it for class nav element and then find
   *    the non-compiled field with the same name.
   */
  fun getNavigationElement(clsField: ClsFieldImpl): PsiElement? {
    val containingUpper = (clsField.containingClass as? ClsClassImpl) ?: return null
    val upperSource = getNavigationElement(containingUpper) ?: return null
    // Inherited fields are searched as well. A compiled match becomes null rather than being
    // returned.
    val field = upperSource.findFieldByName(clsField.name, true)
      ?.takeIf { it !is PsiCompiledElement }
    return field
  }

  private fun isInStubLibrary(project: Project, file: VirtualFile): Boolean {
    // A file can belong to several libraries. One stub library among them is enough.
    val dataSet = ProjectFileIndex.getInstance(project).findContainingLibraries(file)
    return dataSet.any { isStubLibrary(it.name) }
  }

  /**
   * Picks a source class with the given name, preferring classes outside the out dir,
   * then non-test sources, then the smallest path.
   */
  private fun sourceClass(project: Project, qualifiedName: String): PsiClass? {
    val index = ProjectFileIndex.getInstance(project)
    val outDir = project.getAndroidBuildTopPath().resolve(OUT_PATH).toString()
    // Keeping only classes with a virtual file lets the comparator read the path without a null
    // check.
    val classes = JavaPsiFacade.getInstance(project)
      .findClasses(qualifiedName, ProjectScope.getContentScope(project))
      .asSequence()
      .filterNot { it is PsiCompiledElement }
      .filter { it.containingFile?.virtualFile != null }
    // false sorts before true. So a class outside the out dir beats one inside it, non-test beats
    // test, and then the lexicographically smaller path wins. For example, "a/B.java" is chosen
    // over "b/B.java".
    val classComparator =
      compareBy<PsiClass> { it.containingFile.virtualFile!!.path.startsWith(outDir) }
        .thenBy { index.isInTestSourceContent(it.containingFile.virtualFile!!) }
        .thenBy { it.containingFile.virtualFile!!.path }
    return classes.minWithOrNull(classComparator)
  }
}
