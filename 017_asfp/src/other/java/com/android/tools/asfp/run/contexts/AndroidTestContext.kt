/*
 * Maps a Kotlin or Java element inside a JUnit test to a context for its test class and optional
 * method. createAndroidTestContext resolves the class and method and rejects abstract ones.
 * setupRunConfiguration installs a TestRunConfigurationHandler and a generated name on the
 * configuration. matchesRunConfiguration compares the class and method it holds with those read
 * back from an existing configuration.
 */
package com.android.tools.asfp.run.contexts

import com.android.tools.asfp.run.SoongRunConfiguration
import com.android.tools.asfp.run.handlers.SoongRunConfigurationHandler
import com.android.tools.asfp.run.handlers.TestRunConfigurationHandler
import com.intellij.execution.junit.JUnitUtil
import com.intellij.lang.java.JavaLanguage
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier.ABSTRACT
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.idea.junit.JunitKotlinTestFrameworkProvider

class AndroidTestContext(
  private val testClass: PsiClass,
  private val testMethod: PsiMethod?
) : RunConfigurationContext {

  /**
   * The method is preferred over the class, so the narrowest test element is reported.
   */
  override val sourceElement: PsiElement
    get() = testMethod ?: testClass

  private val className = testClass.qualifiedName
  private val methodName = testMethod?.name

  override fun setupRunConfiguration(config: SoongRunConfiguration): Boolean {
    // A class without a qualified name, such as a local or anonymous class, cannot be targeted,
    // and false means the configuration was not set up.
    if (className == null) return false

    config.handler = TestRunConfigurationHandler.newHandler(config, className, methodName)
    config.setGeneratedName()
    return true
  }

  override fun matchesRunConfiguration(config: SoongRunConfiguration): Boolean {
    if (config.handler !is TestRunConfigurationHandler) return false
    // The values are compared as a Pair, so a class-level context, whose methodName is null,
    // matches only when the read-back method is also null.
    return className to methodName == SoongRunConfigurationHandler.getClassAndMethodNameFrom(config)
  }

  internal companion object {
    fun createAndroidTestContext(psiElement: PsiElement): AndroidTestContext? {
      // Only Kotlin and Java elements are resolved, and any other language, or an element outside
      // a test class, yields null.
      val (testClass, testMethod) = psiElement.language.let { language ->
        if (language == KotlinLanguage.INSTANCE) {
          JunitKotlinTestFrameworkProvider.getInstance()
            .getJavaTestEntity(psiElement, true)
            ?.let { it.testClass to it.testMethod }
        } else if (language == JavaLanguage.INSTANCE) {
          JUnitUtil.getTestClass(psiElement)?.let { it to JUnitUtil.getTestMethod(psiElement, true) }
        } else null
      } ?: return null

      // Abstract test classes and methods cannot run on their own, so they get no context.
      if (testClass.hasModifierProperty(ABSTRACT) ||
        testMethod?.hasModifierProperty(ABSTRACT) == true) return null

      return AndroidTestContext(testClass, testMethod)
    }
  }
}
