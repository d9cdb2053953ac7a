/*
 * Artifact kinds, each paired with the file extension it uses.
 */
package org.melrator.core.dependencies.model

enum class ArtifactType(val extension: String) {
  JAR("jar"),
  AAR("aar"),
  POM("pom"),
}
