// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.junit.JunitKotlinTestFrameworkProvider: the JUnit test
// class (a class with a function annotated @Test) and test function around a Kotlin element, as light classes.
package org.jetbrains.kotlin.idea.junit

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.asJava.elements.KtLightMethod
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction

class JunitKotlinTestFrameworkProvider private constructor() {
  class JavaTestEntity(val testClass: PsiClass, val testMethod: PsiMethod?)

  /** The test class around [element] and, when [checkMethod], the test function around it (null for the whole class). */
  fun getJavaTestEntity(element: PsiElement, checkMethod: Boolean): JavaTestEntity? {
    val ktClass = PsiTreeUtil.getParentOfType(element, KtClassOrObject::class.java, false) ?: return null
    if (ktClass.declarations.none { it is KtNamedFunction && isTest(it) }) return null
    val function = if (checkMethod) PsiTreeUtil.getParentOfType(element, KtNamedFunction::class.java, false)?.takeIf { isTest(it) } else null
    return JavaTestEntity(KtLightClass(ktClass), function?.let { KtLightMethod(it) })
  }

  private fun isTest(function: KtNamedFunction) = function.annotationEntries.any { it.shortName?.asString() == "Test" }

  companion object {
    private val INSTANCE = JunitKotlinTestFrameworkProvider()

    @JvmStatic fun getInstance(): JunitKotlinTestFrameworkProvider = INSTANCE
  }
}
