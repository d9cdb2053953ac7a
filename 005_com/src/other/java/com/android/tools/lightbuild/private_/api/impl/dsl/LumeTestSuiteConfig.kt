/*
 * Test suite config with an empty name and default dependency and KSP processor configs unless
 * given.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.TestSuiteConfig

public data class LumeTestSuiteConfig(
  override val name: String = "",
  override val dependencies: DependenciesConfig? = DependenciesConfig(),
  override val kspProcessors: KspDependenciesConfig? = KspDependenciesConfig(),
) : TestSuiteConfig
