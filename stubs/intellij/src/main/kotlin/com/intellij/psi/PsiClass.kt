// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiClass: a Java or Kotlin class as PSI.
package com.intellij.psi

interface PsiClass : PsiMember {
  val qualifiedName: String?

  /** A class always stands in a file. */
  override val containingFile: PsiFile

  /** The simple name (for a class of this host's text PSI: the last part of the qualified name). */
  val name: String?
    get() = qualifiedName?.substringAfterLast('.')

  /** The class this one is nested in, or null for a top-level class. */
  val containingClass: PsiClass?
    get() = null

  /** The class this one extends, or null. */
  val superClass: PsiClass?
    get() = null

  val nameIdentifier: PsiIdentifier?
    get() = null

  /** The classes declared directly in this one. */
  val innerClasses: Array<PsiClass>
    get() = emptyArray()

  /** The methods and constructors declared in this class. */
  val methods: Array<PsiMethod>
    get() = emptyArray()

  /** The methods of this class and of the classes it extends. */
  val allMethods: Array<PsiMethod>
    get() = (methods.asList() + (superClass?.allMethods?.filter { !it.isConstructor } ?: emptyList())).toTypedArray()

  val constructors: Array<PsiMethod>
    get() = methods.filter { it.isConstructor }.toTypedArray()

  /** The class named [name] declared in this one, or in the classes it extends when [checkBases]. */
  fun findInnerClassByName(name: String?, checkBases: Boolean): PsiClass? =
    innerClasses.firstOrNull { it.name == name } ?: superClass?.takeIf { checkBases }?.findInnerClassByName(name, true)

  /** The methods named [name], with those of the classes this one extends when [checkBases]. */
  fun findMethodsByName(name: String, checkBases: Boolean): Array<PsiMethod> =
    (if (checkBases) allMethods else methods).filter { it.name == name }.toTypedArray()

  /** The fields the class declares. */
  val fields: Array<PsiField>
    get() = emptyArray()

  /** The field named [name], looked for in the classes this one extends too when [checkBases]. */
  fun findFieldByName(name: String, checkBases: Boolean): PsiField? =
    fields.firstOrNull { it.name == name } ?: superClass?.takeIf { checkBases }?.findFieldByName(name, true)

  /** Whether the class has the modifier named [name] (a [PsiModifier] constant). */
  fun hasModifierProperty(name: String): Boolean = false

  companion object {
    @JvmField val EMPTY_ARRAY: Array<PsiClass> = emptyArray()
  }
}
