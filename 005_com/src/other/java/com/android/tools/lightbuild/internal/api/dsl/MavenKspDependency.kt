package com.android.tools.lightbuild.internal.api.dsl

/** Interface representing a Maven dependency within a [KspDependenciesConfig]. */
public interface MavenKspDependency : MavenDependency
