/*
 * Provides the run-configuration context for a Blueprint module itself, as opposed to a test class
 * inside it. The factory accepts test, app and native binary modules. Setup hands field
 * initialization to the module's ModuleKind, records the effective rule type, and drops the atest
 * deploy before-run task for apps and device binaries. A configuration matches when its module
 * name is equal and it sets no class or method filter, which keeps it apart from class-level test
 * contexts.
 */
package com.android.tools.asfp.run.contexts

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.nameValue
import com.android.altlang.soong.psi.ext.findUp
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.nativetest.NativeTestAtestDeployBeforeRunTask
import com.intellij.psi.PsiElement

/**
 * Created for Blueprint test module.
 */
class AndroidBpTestContext(override val moduleDef: BlueprintModuleDef) :
  AndroidBpContext<SoongTestRunConfiguration>() {

  private val moduleName = moduleDef.nameValue

  override fun setupRunConfiguration(config: SoongTestRunConfiguration): Boolean {
    if (moduleName == null) return false
    // The launch activity is reset first, so the kind's initialize starts from none.
    config.launchActivity = null
    val moduleDescriptor = moduleDef.project.let { SoongModuleResolver.getInstance(it) }
      .blueprintSource.descriptorOf(moduleDef)
    // The rule type of the resolved descriptor wins, and the literal type text is the fallback for
    // unresolved modules.
    val effectiveRuleType = moduleDescriptor?.ruleType ?: moduleDef.moduleType.text

    val moduleKind = ModuleKind.of(moduleDef)
    moduleKind.initialize(config, moduleDef)
    config.moduleRuleType = effectiveRuleType
    when (moduleKind) {
      is ModuleKind.AndroidApp, is ModuleKind.DeviceBinary -> {
        // Apps and device binaries don't use the atest deploy task.
        config.beforeRunTasks =
          config.beforeRunTasks.filter { it.providerId != NativeTestAtestDeployBeforeRunTask.ID }
      }
      else -> {}
    }
    config.setGeneratedName()
    return true
  }

  override fun matchesRunConfiguration(config: SoongTestRunConfiguration): Boolean {
    return (moduleName == config.moduleName &&
        config.className.isNullOrEmpty() &&
        config.methodName.isNullOrEmpty())
  }

  companion object {
    fun createAndroidBpTestContext(psiElement: PsiElement): AndroidBpTestContext? {
      val moduleDef = psiElement.findUp<BlueprintModuleDef>() ?: return null
      // Deployable apps and native binaries are accepted as well as tests.
      if (isTest(moduleDef) || isDeployable(moduleDef) || isNativeBinary(moduleDef)) {
        return AndroidBpTestContext(moduleDef)
      }
      return null
    }
  }
}
