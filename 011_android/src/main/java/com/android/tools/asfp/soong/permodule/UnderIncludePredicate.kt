package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.SoongModule

/** Tells whether a module lies under an include directory, used to partition the modules. */
internal class UnderIncludePredicate(private val mapper: PerModuleProjectMapper) :
  (SoongModule) -> Boolean {
  /**
   * Delegates to the mapper so the check can be passed as a function.
   */
  override fun invoke(module: SoongModule): Boolean = with(mapper) { module.isUnderInclude() }
}
