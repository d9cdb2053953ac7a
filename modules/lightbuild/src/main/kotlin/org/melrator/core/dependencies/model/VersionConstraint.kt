package org.melrator.core.dependencies.model

import kotlinx.serialization.Serializable

/** Gradle's version constraint: `requires` takes part in conflict resolution, `strictly` wins over it. */
@Serializable
data class VersionConstraint(
  val requires: String? = null,
  val strictly: String? = null,
  val prefers: String? = null,
  val rejects: List<String> = emptyList(),
)
