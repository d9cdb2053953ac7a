package com.android.tools.lightbuild.internal.api;

/** A dependency on another module of the project (id ":name"). */
public interface RawModuleDependency extends RawDependency {}
