/*
 * Builds a run-configuration context from a Java or Kotlin JUnit class or method, and fills a
 * Soong test configuration with the class, the method and the Blueprint test module that owns
 * them. The companion factory resolves the test entity for each language and rejects abstract
 * targets. setupRunConfiguration then finds the Blueprint modules that list the test file among
 * their sources, keeps only the test modules, and picks the one whose directory lies nearest above
 * the file. Matching compares only the class and method names.
 */
package com.android.tools.asfp.run.contexts

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUp
import com.android.altlang.soong.psi.ext.nameValue
import com.android.altlang.soong.psi.index.BlueprintSrcsFileBasedIndexer
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.intellij.execution.junit.JUnitUtil
import com.intellij.lang.java.JavaLanguage
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.idea.junit.JunitKotlinTestFrameworkProvider
import java.nio.file.Path

/**
 * Created for Java or Kotlin test.
 */
class AndroidTestContext(
  private val testClass: PsiClass,
  private val testMethod: PsiMethod?
) : RunConfigurationContext<SoongTestRunConfiguration> {

  /**
   * qualifiedName is null for local and anonymous classes, and setup then rejects the
   * configuration.
   */
  private val className = testClass.qualifiedName

  private val methodName = testMethod?.name

  override val sourceElement: PsiElement get() = testMethod ?: testClass

  override fun setupRunConfiguration(config: SoongTestRunConfiguration): Boolean {
    val className = className ?: return false
    config.className = className
    config.methodName = methodName
    config.setGeneratedName()

    val testFilePath = testClass.containingFile.viewProvider.virtualFile.path
    // Each source reference is walked up to its enclosing module definition, and duplicates are
    // dropped because one module may list the file more than once.
    val testModuleDefs = BlueprintSrcsFileBasedIndexer.Util
      .getSourceFileReferences(testClass.project, testFilePath)
      .mapNotNull { it.findUp<BlueprintModuleDef>() }
      .distinct()
      .filter { AndroidBpContext.isTest(it) }
    val testModuleNames = testModuleDefs.mapNotNull { it.nameValue }.distinct()

    if (testModuleNames.isNotEmpty()) {
      // Prefer the test module whose directory is the nearest ancestor of the test file.
      val closestModule = testModuleDefs.minByOrNull {
        val moduleFilePath = it.containingFile!!.viewProvider.virtualFile.path
        val testParent = Path.of(testFilePath).parent
        val moduleParent = Path.of(moduleFilePath).parent

        // The distance is the number of directory levels between the module and the test file. For
        // example, a module in a/b and a test in a/b/src/c give 2. Modules that are not above the
        // file get Int.MAX_VALUE, so one of them wins only when no ancestor module exists.
        if (testParent.startsWith(moduleParent)) {
          testParent.nameCount - moduleParent.nameCount
        } else {
          Int.MAX_VALUE
        }
      } ?: return true
      config.moduleName = closestModule.nameValue
      // isHostTest requires a test module, which the isTest filter above guarantees.
      config.isDeviceTest = !AndroidBpContext.isHostTest(closestModule)
    }

    return true
  }

  override fun matchesRunConfiguration(config: SoongTestRunConfiguration): Boolean {
    // A null method name means the context covers the whole class, so it matches only
    // configurations with no method set.
    return (className == config.className && methodName == config.methodName)
  }

  companion object {
    fun createAndroidTestContext(psiElement: PsiElement): AndroidTestContext? {
      // Any language other than Kotlin or Java yields no context.
      val (testClass, testMethod) = when (psiElement.language) {
        KotlinLanguage.INSTANCE -> {
          val testEntity = JunitKotlinTestFrameworkProvider.getInstance()
            .getJavaTestEntity(psiElement, true) ?: return null
          testEntity.testClass to testEntity.testMethod
        }

        JavaLanguage.INSTANCE -> {
          val testClass = JUnitUtil.getTestClass(psiElement) ?: return null
          testClass to JUnitUtil.getTestMethod(psiElement, true)
        }

        else -> return null
      }

      // An abstract class or method cannot be run directly, so no context is created for it.
      if (testClass.hasModifierProperty(PsiModifier.ABSTRACT) ||
        testMethod?.hasModifierProperty(PsiModifier.ABSTRACT) == true
      ) return null
      return AndroidTestContext(testClass, testMethod)
    }
  }
}
