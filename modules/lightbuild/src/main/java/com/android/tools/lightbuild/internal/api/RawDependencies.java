/*
 * Builds RawDependency values from an id and a DependencyScope: an id that starts with ':' becomes
 * a Module, and any other id becomes an External. Both keep the id and read their compile, runtime
 * and exported flags from the scope. Module adds only the RawModuleDependency marker, so callers
 * tell module dependencies apart by type.
 */
package com.android.tools.lightbuild.internal.api;

import java.util.Objects;

/** The plain implementations of {@link RawDependency} made by the YAML reader. */
public final class RawDependencies {
  private RawDependencies() {}

  public static RawDependency of(String id, DependencyScope scope) {
    // Only a leading ':' counts, so "group:artifact" still becomes External even though it
    // contains colons.
    return id.startsWith(":") ? new Module(id, scope) : new External(id, scope);
  }

  public static class External implements RawDependency {
    private final String id;
    private final DependencyScope scope;

    public External(String id, DependencyScope scope) {
      this.id = id;
      this.scope = scope;
    }

    @Override public String getId() { return id; }
    @Override public boolean getCompile() { return scope.getCompile(); }
    @Override public boolean getRuntime() { return scope.getRuntime(); }
    @Override public boolean getExported() { return scope.getExported(); }

    @Override public boolean equals(Object o) {
      // Comparing exact classes keeps a Module from equalling an External with the same id and
      // scope, even though Module extends External.
      return o != null && o.getClass() == getClass() && id.equals(((External) o).id) && scope.equals(((External) o).scope);
    }

    @Override public int hashCode() { return Objects.hash(id, scope); }

    @Override public String toString() { return id + " " + scope; }
  }

  public static final class Module extends External implements RawModuleDependency {
    public Module(String id, DependencyScope scope) { super(id, scope); }
  }
}
