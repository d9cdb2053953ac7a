package com.android.tools.asfp.run.nativetest

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.tools.asfp.debug.dap.soong.NativeTestLanguage
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.debug.dap.soong.SoongModuleCategory
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.debug.dap.soong.SoongTargetDescriptor
import com.intellij.openapi.project.Project

// Run-domain facade over the descriptor model (SoongTargetDescriptor) for the native
// test rule types the IDE can run; lookups delegate to the descriptor index.
data class NativeTestModule(
  val name: String,
  val ruleType: String,
  val machines: List<NativeTestMachine>,
  val testPerSrc: Boolean,
  val sharedLibs: List<String>,
) {
  /**
   * Each suffix is removed at most once, in this order, e.g. "foo.vendor" becomes "foo".
   */
  val baseModuleName: String get() = name.removeSuffix(".vendor").removeSuffix(".product").removeSuffix(".native_bridge")
  /**
   * Any `rust_` rule type maps to RUST; every other rule type maps to CPP.
   */
  val language: NativeTestLanguage get() = if (ruleType.startsWith("rust_")) NativeTestLanguage.RUST else NativeTestLanguage.CPP

  /**
   * Throws if `machines` is empty; `toNativeTestModule` never builds such an instance.
   */
  val defaultMachine: NativeTestMachine get() = machines.first()
  fun supports(machine: NativeTestMachine): Boolean = machine in machines

  companion object {
    val RULE_TYPES = setOf("cc_test", "cc_test_host", "rust_test", "rust_test_host")

    /**
     * Null when no descriptor exists or it is not a supported native test.
     */
    fun of(moduleDef: BlueprintModuleDef): NativeTestModule? =
      SoongModuleResolver.getInstance(moduleDef.project).blueprintSource.descriptorOf(moduleDef)?.toNativeTestModule()

    // The descriptor index resolves the module and toNativeTestModule derives the run
    // config from its fields. Declaredness is answered separately by isDeclared.
    fun find(project: Project, name: String): NativeTestModule? =
      SoongModuleResolver.getInstance(project).findByName(name)?.toNativeTestModule()

    /**
     * The nullable result is passed through from the resolver unchanged.
     */
    fun isDeclared(project: Project, name: String): Boolean? =
      SoongModuleResolver.getInstance(project).isDeclared(name)
  }
}

/**
 * Builds the IDE-run [NativeTestModule] from the descriptor model, or null if this is
 * not a supported cc/rust native test.
 */
fun SoongTargetDescriptor.toNativeTestModule(): NativeTestModule? {
  if (category != SoongModuleCategory.NATIVE_TEST) return null
  // A native test without any machine cannot be run.
  if (machines.isEmpty()) return null
  // A null or unlisted rule type also gives null.
  return ruleType?.takeIf { it in NativeTestModule.RULE_TYPES }?.let {
    NativeTestModule(moduleName, it, machines, testPerSrc, sharedLibs)
  }
}
