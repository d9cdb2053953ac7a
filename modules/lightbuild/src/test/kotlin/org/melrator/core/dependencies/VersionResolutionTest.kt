/*
 * Checks MavenVersion ordering and range matching, then checks DependencyResolver's conflict rules
 * against a repository written into a temporary folder and served over HTTP. The versions helper
 * resolves the given roots with an empty ResolutionContext and maps the resulting versions by
 * artifact id. The dep helper builds a root in group g with an optional strict version.
 */
package org.melrator.core.dependencies

import com.android.tools.lightbuild.private_.api.LumeDependencyResolver
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import mavenrepo.MavenRepoServer
import mavenrepo.MavenRepoWriter
import org.junit.jupiter.api.Test
import org.melrator.core.dependencies.model.Dependency
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext

class VersionResolutionTest {
  @Test
  fun `maven version order`() {
    // The expected list is also the sort order: alpha, beta, rc and SNAPSHOT come before the
    // release, and 1.10 comes after 1.9 because parts compare as numbers.
    val ordered = listOf("1.0-alpha1", "1.0-beta", "1.0-rc1", "1.0-SNAPSHOT", "1.0", "1.0.1", "1.9", "1.10", "2")
    assertEquals(ordered, ordered.shuffled().sortedBy { MavenVersion(it) })
    assertEquals(MavenVersion("1.0"), MavenVersion("1.0.0"))
    // [1.0,2.0) takes 1.0 but not 2.0, and [1.5,) has no upper bound.
    assertTrue(MavenVersion.inRange("[1.0,2.0)", "1.5") && !MavenVersion.inRange("[1.0,2.0)", "2.0") && MavenVersion.inRange("[1.5,)", "3"))
  }

  @Test
  fun `highest version wins, a BOM supplies versions, a strict version wins, ranges pick the highest listed`() {
    val dir = Files.createTempDirectory("resolve").toFile()
    MavenRepoWriter(File(dir, "repo")).apply {
      publish("g:b:1.0")
      publish("g:b:1.1")
      publish("g:b:1.2")
      publish("g:a:1.0", dependencies = listOf("g:b:1.0"))
      publish("g:bom:1.0", packaging = "pom", managed = listOf("g:b:1.1"))
      // c takes b's version from the BOM it imports.
      File(publish("g:c:1.0"), "c-1.0.pom").writeText(
        "<project><groupId>g</groupId><artifactId>c</artifactId><version>1.0</version><dependencyManagement><dependencies>" +
          "<dependency><groupId>g</groupId><artifactId>bom</artifactId><version>1.0</version><type>pom</type><scope>import</scope></dependency>" +
          "</dependencies></dependencyManagement><dependencies><dependency><groupId>g</groupId><artifactId>b</artifactId></dependency></dependencies></project>"
      )
      // A platform whose module metadata constrains b.
      File(publish("g:platform:1.0", packaging = "pom", managed = listOf("g:a:1.0")), "platform-1.0.module").writeText(
        """{"formatVersion": "1.1", "variants": [{"name": "apiElements", "attributes": {"org.gradle.category": "platform"},""" +
          """ "dependencyConstraints": [{"group": "g", "module": "b", "version": {"requires": "1.1"}}]}]}"""
      )
    }
    MavenRepoServer(File(dir, "repo")).use { server ->
      val resolver = DependencyResolver(File(dir, "cache"), listOf(MavenRepository(server.url)))
      val listener = LumeDependencyResolver.reporterListener(DefaultProblemReporter())
      fun versions(vararg roots: Dependency.Maven) = runBlocking { resolver.resolve(roots.toList(), ResolutionContext(), listener) }.versions.mapKeys { it.key.artifactId }
      fun dep(a: String, v: String, strictly: String? = null) = Dependency.Maven(MavenCoordinate("g", a), v, strictlyVersion = strictly)

      // a asks for b 1.0 and the root asks for 1.2; the higher one, 1.2, wins.
      assertEquals(mapOf("a" to "1.0", "b" to "1.2"), versions(dep("a", "1.0"), dep("b", "1.2")))
      // c's b has no version, so the version comes from the imported bom's managed 1.1.
      assertEquals("1.1", versions(dep("c", "1.0"))["b"])
      // A strict 1.0 beats the 1.1 that c's bom would otherwise bring in.
      assertEquals("1.0", versions(dep("a", "1.0"), dep("b", "", strictly = "1.0"), dep("c", "1.0"))["b"])
      // With g:b 1.0, 1.1 and 1.2 published, the range resolves to 1.2.
      assertEquals("1.2", versions(dep("b", "[1.0,2.0)"))["b"])
      // A root without a version takes it from the platform's constraints and is downloaded (into an empty cache).
      val platform = Dependency.Maven(MavenCoordinate("g", "platform"), "1.0", isPlatform = true)
      // A second resolver on the empty cache2 folder, so b must actually be downloaded.
      val emptyCache = DependencyResolver(File(dir, "cache2"), listOf(MavenRepository(server.url)))
      val libraries = runBlocking { emptyCache.resolve(listOf(platform, dep("b", "")), ResolutionContext(), listener) }.libraries
      // b's empty version is filled from the requires 1.1 in the platform's module file, not from
      // the pom's managed list, which names only a.
      assertEquals("1.1", libraries.single { it.coordinate.artifactId == "b" }.resolvedVersion)
    }
    dir.deleteRecursively()
  }
}
