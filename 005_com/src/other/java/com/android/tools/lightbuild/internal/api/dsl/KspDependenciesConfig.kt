/*
 * Narrows the dependency lists to KSP types, and the catalog list defaults to empty.
 */
package com.android.tools.lightbuild.internal.api.dsl

public interface KspDependenciesConfig : DependenciesConfig {
  override val module: List<ModuleKspDependency>
  override val maven: List<MavenKspDependency>

  public override val catalog: List<CatalogKspDependency>
    get() = listOf()
}
