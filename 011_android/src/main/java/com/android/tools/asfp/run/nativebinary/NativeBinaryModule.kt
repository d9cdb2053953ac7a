package com.android.tools.asfp.run.nativebinary

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.tools.asfp.debug.dap.soong.NativeTestLanguage
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.debug.dap.soong.SoongTargetDescriptor
import com.intellij.openapi.project.Project
import com.android.tools.asfp.debug.dap.soong.SoongModuleCategory

/**
 * An immutable view of a runnable native module (cc/rust binary, device or host),
 * adapted from a resolved [SoongTargetDescriptor].
 */
data class NativeBinaryModule(
  val name: String,
  val ruleType: String,
  val machines: List<NativeTestMachine> =
    if (ruleType.endsWith("_host")) listOf(NativeTestMachine.HOST) else listOf(NativeTestMachine.DEVICE),
) {
  /** `foo.vendor` → `foo`: strips the `.vendor`, `.product` and `.native_bridge` suffixes. */
  val baseModuleName: String
    get() = name
      .removeSuffix(".vendor")
      .removeSuffix(".product")
      .removeSuffix(".native_bridge")

  val language: NativeTestLanguage
    get() = when {
      // Every rule type not starting with `rust_` counts as C++, including unknown ones.
      ruleType.startsWith("rust_") -> NativeTestLanguage.RUST
      else -> NativeTestLanguage.CPP
    }

  /**
   * Throws if machines is empty; the default list always holds exactly one entry.
   */
  val defaultMachine: NativeTestMachine get() = machines.first()

  /**
   * Host-only rule types, ending in `_host`, support only HOST unless machines is passed
   * explicitly.
   */
  fun supports(machine: NativeTestMachine): Boolean = machine in machines

  /**
   * Variant suffixes such as `.vendor` are not rule types; they live in module names and are
   * stripped by baseModuleName.
   */
  companion object {
    /** The exact rule types this feature accepts (cc/rust binaries, device or host). */
    val RULE_TYPES: Set<String> = setOf(
      "cc_binary",
      "cc_binary_host",
      "rust_binary",
      "rust_binary_host",
    )

    /** The [NativeBinaryModule] backing [moduleDef], or `null`. */
    fun of(moduleDef: BlueprintModuleDef): NativeBinaryModule? =
      SoongModuleResolver.getInstance(moduleDef.project).blueprintSource
        .descriptorOf(moduleDef)
        ?.toNativeBinaryModule()

    /** The [NativeBinaryModule] for a Soong [name], resolved project-wide, or `null`. */
    fun find(project: Project, name: String): NativeBinaryModule? =
      SoongModuleResolver.getInstance(project).findByName(name)?.toNativeBinaryModule()
  }
}

/**
 * Maps a [SoongTargetDescriptor] to a [NativeBinaryModule]. Returns `null` when the target is not a
 * [SoongModuleCategory.NATIVE_EXECUTABLE], no machine is recorded, or its rule type is not one of
 * [NativeBinaryModule.RULE_TYPES].
 */
fun SoongTargetDescriptor.toNativeBinaryModule(): NativeBinaryModule? {
  if (category != SoongModuleCategory.NATIVE_EXECUTABLE) return null
  if (machines.isEmpty()) return null
  // A null rule type and one outside RULE_TYPES both return null, so every module built here
  // carries a supported rule type.
  val effectiveRuleType = ruleType?.takeIf { it in NativeBinaryModule.RULE_TYPES } ?: return null
  return NativeBinaryModule(moduleName, effectiveRuleType, machines)
}
