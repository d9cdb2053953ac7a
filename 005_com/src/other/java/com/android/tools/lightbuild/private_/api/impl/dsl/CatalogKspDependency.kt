/*
 * Catalog KSP dependency identified only by id, with fixed PRIVATE compile and OFF runtime flags;
 * type starts null and can be set only within the class.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.Dependency

internal data class CatalogKspDependency(override val id: String) :
  com.android.tools.lightbuild.internal.api.dsl.CatalogKspDependency {
  override val compileFlag: Dependency.CompileFlag = com.android.tools.lightbuild.internal.api.dsl.Dependency.CompileFlag.PRIVATE

  override val runtimeFlag: Dependency.RuntimeFlag = com.android.tools.lightbuild.internal.api.dsl.Dependency.RuntimeFlag.OFF

  override var type: String? = null
    private set
}
