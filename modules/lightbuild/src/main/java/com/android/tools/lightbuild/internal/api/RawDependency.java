package com.android.tools.lightbuild.internal.api;

/**
 * A dependency as written in a module's lightbuild.yaml: its id (":module", "group:artifact:version"
 * or a catalog alias already looked up) and its scope flags.
 */
public interface RawDependency {
  String getId();

  boolean getCompile();

  boolean getRuntime();

  boolean getExported();
}
