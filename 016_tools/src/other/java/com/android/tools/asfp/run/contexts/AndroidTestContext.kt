/*
 * Links a JUnit test class or method, written in Kotlin or Java, to a Soong test run
 * configuration. The companion factory resolves the class and optional method from a PSI element
 * and refuses abstract ones. setupRunConfiguration copies the class and method names into the
 * configuration. It then finds the Blueprint modules whose srcs reference the test file, keeps the
 * test modules, and picks the one whose directory most closely encloses the file.
 * matchesRunConfiguration recognizes an existing configuration by the same two names.
 */
package com.android.tools.asfp.run.contexts

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUpNotNull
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
 * Run configuration context for a test class or a single test method.
 *
 * @property testClass the class of the test.
 * @property testMethod the method of the test, or null when the whole class is run.
 */
class AndroidTestContext(private val testClass: PsiClass, private val testMethod: PsiMethod?) :
  RunConfigurationContext<SoongTestRunConfiguration> {
  /**
   * The method is the source element when one is present; otherwise the whole class is.
   */
  override val sourceElement: PsiElement = testMethod ?: testClass

  private val className: String? = testClass.qualifiedName
  private val methodName: String? = testMethod?.name

  override fun setupRunConfiguration(config: SoongTestRunConfiguration): Boolean {
    // A class without a qualified name, such as a local or anonymous class, yields no
    // configuration.
    className ?: return false
    config.className = className
    config.methodName = methodName
    config.setGeneratedName()
    val testFilePath = testClass.containingFile.viewProvider.virtualFile.path

    // Look up the srcs field for the file
    val project = testClass.project
    // Each srcs reference is walked up to its enclosing module definition, and references outside
    // any module are dropped.
    val fileRefs =
      BlueprintSrcsFileBasedIndexer.Util.getSourceFileReferences(project, testFilePath).mapNotNull {
        it.findUpNotNull<BlueprintModuleDef> { element -> element as? BlueprintModuleDef }
      }

    val moduleDefs = fileRefs.distinct()
    val testModuleDefs = moduleDefs.filter { AndroidBpContext.isTest(it) }
    val testModuleNames = testModuleDefs.mapNotNull { it.nameValue }.distinct()
    // Still counts as success: the configuration keeps its class and method names, and its module
    // fields are left unchanged.
    if (testModuleNames.isEmpty()) {
      // No test defined using this source file
      return true
    }

    // Example: for a/b/c/FooTest.kt and a/Android.bp, the parents are a/b/c and a, giving distance
    // 2. A module in a directory that does not enclose the test ranks last with Int.MAX_VALUE.
    val closestModule =
      testModuleDefs.minByOrNull { moduleDef ->
        // The shortest distance between a test and a potential module implies its implementation
        val moduleFilePath = moduleDef.containingFile.viewProvider.virtualFile.path
        val testParent = Path.of(testFilePath).parent
        val moduleParent = Path.of(moduleFilePath).parent
        if (testParent.startsWith(moduleParent)) {
          testParent.nameCount - moduleParent.nameCount
        } else {
          Int.MAX_VALUE
        }
      } ?: return true

    config.moduleName = closestModule.nameValue
    // A module that is not a host test is treated as a device test.
    config.isDeviceTest = !AndroidBpContext.isHostTest(closestModule)
    return true
  }

  /**
   * A class-level context has a null method name, so it matches only configurations whose
   * methodName is also null.
   */
  override fun matchesRunConfiguration(config: SoongTestRunConfiguration): Boolean =
    className == config.className && methodName == config.methodName

  companion object {
    fun createAndroidTestContext(psiElement: PsiElement): AndroidTestContext? {
      val (testClass, testMethod) =
        when (psiElement.language) {
          KotlinLanguage.INSTANCE -> {
            val testInfo =
              JunitKotlinTestFrameworkProvider.getInstance().getJavaTestEntity(psiElement, true)
                ?: return null
            Pair(testInfo.testClass, testInfo.testMethod)
          }
          JavaLanguage.INSTANCE -> {
            val psiClass = JUnitUtil.getTestClass(psiElement) ?: return null
            // A null method here means the whole class is run.
            val psiMethod = JUnitUtil.getTestMethod(psiElement, true)
            Pair(psiClass, psiMethod)
          }
          else -> {
            return null
          }
        }
      // Abstract classes and methods cannot be run directly, so no context is created for them.
      if (
        testClass.hasModifierProperty(PsiModifier.ABSTRACT) ||
          testMethod?.hasModifierProperty(PsiModifier.ABSTRACT) == true
      ) {
        return null
      }

      return AndroidTestContext(testClass, testMethod)
    }
  }
}
