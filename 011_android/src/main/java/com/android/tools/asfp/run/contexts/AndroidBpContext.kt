/*
 * Provides the shared base for run-configuration contexts that start from a Blueprint module
 * definition, and exposes that module as the source element. The companion predicates classify a
 * module from its type text or its resolved descriptor. Other contexts use them to tell tests,
 * host-side tests, apps and native binaries apart.
 */
package com.android.tools.asfp.run.contexts

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.run.configs.SoongRunConfigurationBase
import com.android.tools.asfp.run.nativebinary.NativeBinaryModule
import com.android.tools.asfp.run.nativebinary.toNativeBinaryModule
import com.intellij.psi.PsiElement

/**
 * Context in android.bp
 */
abstract class AndroidBpContext<T : SoongRunConfigurationBase> : RunConfigurationContext<T> {
  abstract val moduleDef: BlueprintModuleDef

  override val sourceElement: PsiElement get() = moduleDef

  companion object {
    /**
     * A match is by suffix, so a type such as foo_test_host fails the first check but passes the
     * second.
     */
    fun isTest(moduleDef: BlueprintModuleDef): Boolean {
      for (s in listOf("_test", "_test_host")) {
        if (moduleDef.moduleType.text.endsWith(s)) return true
      }
      return false
    }

    fun isHostTest(moduleDef: BlueprintModuleDef): Boolean {
      // This throws IllegalArgumentException for a module that is not a test, so callers must
      // check isTest first.
      require(isTest(moduleDef))

      val text = moduleDef.moduleType.text

      if (text.endsWith("_test_host")) return true
      if (text == "android_robolectric_test") return true
      if (text == "android_ravenwood_test") return true

      val moduleMap = moduleDef.map
      // If none of the named types match, the test is host-side only when host_supported reads
      // true after unquoting; a missing property gives false.
      val hostSupported = moduleMap.getValueExpr("host_supported")?.unquotedText == "true"
      return hostSupported
    }

    fun isDeployable(moduleDef: BlueprintModuleDef): Boolean {
      val text = moduleDef.moduleType.text
      return text == "android_app"
    }

    fun isNativeBinary(moduleDef: BlueprintModuleDef): Boolean {
      // The descriptor from the Soong resolver decides when the module resolves, and the list of
      // rule types is used only when it does not.
      val moduleDescriptor = moduleDef.project.let { SoongModuleResolver.getInstance(it) }
        .blueprintSource.descriptorOf(moduleDef)
      return if (moduleDescriptor != null) {
        moduleDescriptor.toNativeBinaryModule() != null
      } else {
        moduleDef.moduleType.text in NativeBinaryModule.RULE_TYPES
      }
    }
  }
}
