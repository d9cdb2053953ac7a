package com.android.tools.lightbuild.private_.api

import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * Walks a [ModuleLock] and reports the integrity violations that break the
 * contract between source-set membership references and definitions, and
 * between a definition and its declared transitive closure.
 */
public object LockfileValidator {

  public sealed class Violation {
    public abstract val message: String
    public abstract val sourceSet: String

    public data class MissingDefinition(
      override val sourceSet: String,
      val dependencyId: String,
    ) : Violation() {
      override val message: String
        get() = "'$dependencyId' is referenced by source set '$sourceSet' but has no definition"
    }

    public data class UnlistedTransitive(
      override val sourceSet: String,
      val dependencyId: String,
      val transitiveId: String,
    ) : Violation() {
      override val message: String
        get() = "transitive dependency '$transitiveId' of '$dependencyId' is not listed in source set '$sourceSet'"
    }
  }

  /**
   * Validate [lock] and return every integrity violation found. An empty list
   * means no violations were found.
   *
   * @param sourceSets which source sets to check; defaults to every one
   */
  public fun validate(
    lock: ModuleLock,
    sourceSets: Collection<String> = lock.sourceSets.keys,
  ): List<Violation> {
    val defsById = lock.dependencies.associateBy { it.id }
    // Shared across source sets so a parseable id is parsed only once.
    val coordinateCache = HashMap<String, MavenCoordinate?>()
    val violations = mutableListOf<Violation>()

    sourceSets.forEach { sourceSetName ->
      val memberIds = lock.sourceSets[sourceSetName]
        .orEmpty()
        .mapNotNullTo(LinkedHashSet()) { it.id }
      // Lets a transitive match a member whose id differs as text but parses to the same
      // coordinate.
      val memberCoordinates = memberIds
        .mapNotNull { coordinateCache.coordinateOf(it) }
        .toHashSet()

      // Duplicate and null ids were dropped and listing order kept; an unknown source set checks
      // nothing.
      memberIds.forEach { dependencyId ->
        val def = defsById[dependencyId]
        if (def == null) {
          violations += Violation.MissingDefinition(sourceSetName, dependencyId)
          // Without a definition there are no transitives to check.
          return@forEach
        }
        def.transitiveDependencies.forEach { transitiveId ->
          if (transitiveId in memberIds) return@forEach
          val coordinate = coordinateCache.coordinateOf(transitiveId)
          // Miss-safe: unparseable coordinates fall back to an exact-id check.
          if (coordinate != null && coordinate in memberCoordinates) return@forEach
          violations += Violation.UnlistedTransitive(sourceSetName, dependencyId, transitiveId)
        }
      }
    }
    return violations
  }

  /**
   * getOrPut treats a stored null as absent, so an unparseable id is re-parsed on each lookup.
   */
  private fun MutableMap<String, MavenCoordinate?>.coordinateOf(id: String): MavenCoordinate? =
    getOrPut(id) { runCatching { MavenCoordinate.parse(id) }.getOrNull() }
}
