package org.melrator.core.dependencies.model

/** A requested dependency. */
sealed class Dependency {
  /** An external Maven dependency; [version] may be empty when a platform (BOM) provides it. */
  data class Maven(
    val coordinate: MavenCoordinate,
    val version: String,
    val exclusions: List<MavenCoordinate> = emptyList(),
    val isPlatform: Boolean = false,
    val isConstraintOnly: Boolean = false,
    val strictlyVersion: String? = null,
  ) : Dependency()

  /** A dependency on another module of the project. */
  data class Module(val name: String) : Dependency()
}
