// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.asJava light class helpers: the Java view of a Kotlin class
// and of a file's top-level functions (its facade class).
package org.jetbrains.kotlin.asJava

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMethod
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.asJava.elements.KtLightMethod
import org.jetbrains.kotlin.fileClasses.javaFileFacadeFqName
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

fun KtClassOrObject.toLightClass(): KtLightClass? = KtLightClass(this)

/** The facade class of the file's top-level functions; null when it has none. */
fun KtFile.findFacadeClass(): PsiClass? {
  val file = this
  val functions = declarations.filterIsInstance<KtNamedFunction>()
  if (functions.isEmpty()) return null
  return object : PsiClass, PsiElement by file {
    override val qualifiedName: String = file.javaFileFacadeFqName.asString()
    override val containingFile: PsiFile get() = file
    override val methods: Array<PsiMethod> get() = functions.map { KtLightMethod(it) }.toTypedArray()
    override val language get() = file.language
    override fun equals(other: Any?) = other is PsiClass && other.qualifiedName == qualifiedName
    override fun hashCode() = qualifiedName.hashCode()
  }
}
