package com.android.tools.lightbuild.internal.api.dsl

/** Interface representing a catalog KSP dependency within a [KspDependenciesConfig]. */
public interface CatalogKspDependency : CatalogDependency
