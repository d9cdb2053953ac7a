package com.android.tools.lightbuild.internal.api.dsl

/** Interface representing a module dependency within a [KspDependenciesConfig]. */
public interface ModuleKspDependency : ModuleDependency
