/*
 * Checks that LightbuildCatalogWriter.buildCatalog turns a list of coordinate strings into catalog
 * YAML and a map from each coordinate to its library alias.
 */
package com.android.tools.idea.projectsystem.lightbuild.catalog

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** Job: a template's Maven coordinates become a Lightbuild version catalog, one anchor per shared version. */
class CatalogWriterJobTest {
  @Test
  fun `writes libraries with shared version anchors and maps each coordinate to its alias`() {
    // The input repeats core-ktx, prefixes one entry with bom: and leaves junit without a version,
    // so each of those cases is tested.
    val result = LightbuildCatalogWriter.buildCatalog(
      listOf("androidx.core:core-ktx:1.12.0", "bom:androidx.compose:compose-bom:1.12.0", "androidx.core:core-ktx:1.12.0", "junit:junit")
    )
    // Both 1.12.0 libraries share one anchor named after core-ktx, the first library with that
    // version, while versionless junit gets no version key.
    assertEquals(
      """
      versions:
        - &core_ktx "1.12.0"

      libraries:
        core-ktx: { module: "androidx.core:core-ktx", version: *core_ktx }
        compose-bom: { module: "androidx.compose:compose-bom", version: *core_ktx }
        junit: { module: "junit:junit" }
      """.trimIndent() + "\n",
      result.catalogYaml,
    )
    assertEquals("compose-bom", result.coordinateToAlias["androidx.compose:compose-bom:1.12.0"])
    // The plain and the bom:-prefixed forms of a coordinate map to the same alias.
    assertEquals("compose-bom", result.coordinateToAlias["bom:androidx.compose:compose-bom:1.12.0"])
  }
}
