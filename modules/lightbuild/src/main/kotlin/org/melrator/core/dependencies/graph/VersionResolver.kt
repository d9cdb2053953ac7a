package org.melrator.core.dependencies.graph

import org.melrator.core.dependencies.MavenVersion
import org.melrator.core.dependencies.model.ResolutionContext

/**
 * Picks one version per coordinate over all its nodes: a strict version wins; otherwise the highest
 * of the requested versions and the constraints (BOM entries included). A range resolves to the
 * highest listed version inside it, or to the range itself until versions are listed. A
 * coordinate that nothing gives a version is left out.
 */
class VersionResolver {
  fun resolve(nodes: List<DependencyNode>, context: ResolutionContext? = null): Map<org.melrator.core.dependencies.model.MavenCoordinate, String> =
    nodes.groupBy { it.coordinate }.mapNotNull { (coord, group) -> pick(group)?.let { coord to it } }.toMap()

  private fun pick(nodes: List<DependencyNode>): String? {
    val constraints = nodes.flatMap { it.versionConstraints + it.dependencyConstraints }
    constraints.mapNotNull { it.strictly?.takeIf(String::isNotBlank) }.maxByOrNull { MavenVersion(it) }?.let {
      return concrete(it, nodes)
    }
    val candidates = nodes.flatMap { it.requestedVersions } + constraints.mapNotNull { it.requires }
    val plain = candidates.filter { it.isNotBlank() && !isRange(it) }
    val ranges = candidates.filter { isRange(it) }
    plain.maxByOrNull { MavenVersion(it) }?.let { return it }
    return ranges.firstOrNull()?.let { concrete(it, nodes) }
  }

  private fun isRange(v: String) = v.startsWith("[") || v.startsWith("(")

  private fun concrete(version: String, nodes: List<DependencyNode>): String {
    if (!isRange(version)) return version
    return nodes.flatMap { it.availableVersions }.filter { MavenVersion.inRange(version, it) }.maxByOrNull { MavenVersion(it) } ?: version
  }
}
