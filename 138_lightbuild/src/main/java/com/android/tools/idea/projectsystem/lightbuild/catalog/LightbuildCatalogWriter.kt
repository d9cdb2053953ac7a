/*
 * Turns a list of Maven coordinate strings into version-catalog YAML and a lookup from each
 * coordinate to its library alias. Each coordinate is parsed and given an alias. When it carries a
 * version, it is also linked to a shared version anchor. The collected versions and libraries are
 * then serialized through LightbuildCatalogModel.
 */
package com.android.tools.idea.projectsystem.lightbuild.catalog

import com.android.ide.common.gradle.Dependency
import com.android.ide.common.repository.pickLibraryVariableName
import com.android.ide.common.repository.pickVersionVariableName

object LightbuildCatalogWriter {
  fun buildCatalog(mavenCoordinates: Collection<String>): LightbuildCatalogBuildResult {
    val reservedAliases = LinkedHashSet<String>()
    val reservedVersionKeys = LinkedHashSet<String>()
    val versionMap = LinkedHashMap<String, String>()
    val versionOrder = mutableListOf<Pair<String, String>>()
    val libraries = mutableListOf<LightbuildCatalogLibraryEntry>()
    val coordinatesToAlias = LinkedHashMap<String, String>()

    // Input order is kept, so alias and version-key choices depend on it: earlier coordinates
    // claim names first.
    for (coordinateString in mavenCoordinates.distinct()) {
      val cleanCoordinate = if (coordinateString.startsWith("bom:")) coordinateString.removePrefix("bom:") else coordinateString
      val dep = Dependency.parse(cleanCoordinate)
      // The set of aliases chosen so far is passed in and grown right after, so every later pick
      // can see all earlier aliases.
      val libraryName = pickLibraryVariableName(dep, false, reservedAliases)
      reservedAliases.add(libraryName)

      // Both the original and the prefix-stripped string map to the alias, so callers can look up
      // either form.
      coordinatesToAlias[coordinateString] = libraryName
      coordinatesToAlias[cleanCoordinate] = libraryName

      val versionText = dep.version?.toIdentifier()
      val versionAlias = if (versionText != null) {
        // Libraries with identical version text share one anchor: for two coordinates both at
        // version 3, the first creates the key, the second reuses it, and versionOrder gets only
        // one entry.
        versionMap.getOrPut(versionText) {
          val versionKey = pickVersionVariableName(dep, reservedVersionKeys)
          // Hyphens become underscores in the anchor name, while the reserved set keeps the
          // unmodified key.
          val anchorName = versionKey.replace('-', '_')
          reservedVersionKeys.add(versionKey)
          versionOrder.add(anchorName to versionText)
          anchorName
        }
      } else {
        // A coordinate without a version still gets a library entry, but with no version anchor.
        null
      }
      libraries.add(
        LightbuildCatalogLibraryEntry(
          alias = libraryName,
          group = dep.group,
          name = dep.name,
          versionAnchor = versionAlias
        )
      )
    }

    val model = LightbuildCatalogModel(versions = versionOrder, libraries = libraries)
    return LightbuildCatalogBuildResult(catalogYaml = model.serialize(), coordinateToAlias = coordinatesToAlias)
  }
}
