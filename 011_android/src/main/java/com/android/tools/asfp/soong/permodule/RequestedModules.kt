package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.SoongModuleId

/**
 * Which modules are requested. [ALL] accepts every module; [of] accepts only the given names.
 */
interface RequestedModules {
  operator fun contains(module: String): Boolean

  operator fun contains(module: SoongModuleId): Boolean = contains(module.name)

  companion object {
    /** Accepts every module. */
    val ALL: RequestedModules =
      object : RequestedModules {
        override fun contains(module: String) = true
      }

    /** Accepts only these modules (notation-free names). */
    fun of(names: Set<String>): RequestedModules =
      object : RequestedModules {
        // Exact match, so callers must pass notation-free names; `:foo` is not found when the set
        // holds `foo`.
        override fun contains(module: String) = module in names
      }
  }
}
