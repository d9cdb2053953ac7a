/*
 * Data class holding the KSP module, maven and catalog dependency lists, each defaulting to empty.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

internal data class KspDependenciesConfig(
  override val module: List<ModuleKspDependency> = listOf(),
  override val maven: List<MavenKspDependency> = listOf(),
  override val catalog: List<CatalogKspDependency> = listOf(),
) : com.android.tools.lightbuild.internal.api.dsl.KspDependenciesConfig
