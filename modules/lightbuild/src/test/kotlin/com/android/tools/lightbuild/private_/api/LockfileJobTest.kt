/*
 * Drives LockfileUpdater end to end. Each test serves a Maven repository, written into a temporary
 * folder, over HTTP and writes a one-module project that points at it. The module's declared
 * dependencies are resolved into app/resolved.deps, with a cache folder beside the project, and
 * the lockfile is read back with YamlParser. The module helper rewrites the app's main dependency
 * list. The update helper runs one resolution with a new context and returns the result together
 * with the reporter, so a failed assertion can print the reporter's problems.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import mavenrepo.MavenRepoServer
import mavenrepo.MavenRepoWriter
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.handler.ArtifactHandlerRegistry
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.MavenCoordinate

/** Job: resolve and download a module's dependency graph from a repository, and write and update its lockfile. */
class LockfileJobTest {
  /**
   * All test files live under this folder, which tearDown deletes after each test.
   */
  private val dir = Files.createTempDirectory("lightbuild-lock").toFile()
  private val repo = File(dir, "repo")
  private val project = File(dir, "project")
  private val cache = File(dir, "cache")
  private lateinit var server: MavenRepoServer

  @BeforeEach
  fun setUp() {
    // lib-a depends on lib-b 1.0 at compile scope and on junit only for tests; widgets is
    // published as an aar.
    MavenRepoWriter(repo).apply {
      publish("com.example:lib-b:1.0")
      publish("com.example:lib-b:1.1")
      publish("com.example:lib-a:1.0", dependencies = listOf("com.example:lib-b:1.0", "junit:junit:4.13:test"))
      publish("com.example:bom:1.0", packaging = "pom", managed = listOf("com.example:lib-b:1.1"))
      publish("com.example:widgets:2.0", packaging = "aar")
    }
    // The server must be running before the project yaml is written, because its url goes into the
    // repositories entry.
    server = MavenRepoServer(repo)
    File(project, "app").mkdirs()
    File(project, "project.lightbuild.yaml").writeText(
      "project:\n  name: demo\nlume:\n  version: 1.0.0\nmodules: [app]\nrepositories:\n  local: ${server.url}\n"
    )
  }

  @AfterEach
  fun tearDown() {
    server.close()
    dir.deleteRecursively()
  }

  /**
   * deps lines are appended under main, so each must be indented four spaces and end with a
   * newline.
   */
  private fun module(deps: String) = File(project, "app/lightbuild.yaml").writeText("platform: jvm\ntype: library\ndependencies:\n  main:\n$deps")

  private fun update(reporter: DefaultProblemReporter = DefaultProblemReporter()): Pair<LockfileUpdater.UpdateResult, DefaultProblemReporter> {
    // A new resolution context is built on each call, tied to this project, this reporter and the
    // cache folder.
    val context = LockfileUpdater.createResolutionContext(project, reporter, cache)
    return LockfileUpdater.updateLockfile(File(project, "app"), context, validateSchema = true) to reporter
  }

  @Test
  fun `resolves, downloads and writes the lockfile, then updates it`() {
    module("    - com.example:lib-a:1.0\n    - com.example:widgets:2.0\n")
    val (result, reporter) = update()
    assertEquals(LockfileUpdater.UpdateResult.UPDATED, result, reporter.problems.toString())
    val lock = YamlParser.parseLockfile(File(project, "app/resolved.deps"))!!
    // lib-b is locked even though only lib-a and widgets were declared.
    assertEquals(listOf("com.example:lib-a:1.0", "com.example:lib-b:1.0", "com.example:widgets:2.0"), lock.dependencies.map { it.id })
    assertEquals(listOf("com.example:lib-b:1.0"), lock.dependencies[0].transitiveDependencies)
    // The test-scoped junit is not part of the graph; transitive entries are private to the module.
    val refs = lock.sourceSets.getValue("main").associateBy { it.id }
    assertEquals(LockCompileFlag.PRIVATE, refs.getValue("com.example:lib-b:1.0").compileFlag)
    // Artifact paths in the lockfile are relative to the cache folder, so the jar must exist
    // there.
    assertTrue(File(cache, lock.dependencies[0].getPrimaryArtifact()!!.cachePath).isFile)
    // For an aar, the extracted classes jar is recorded separately from the archive itself.
    assertTrue(File(cache, lock.dependencies[2].getPrimaryArtifact()!!.extracted!!).isFile, "aar classes extracted")

    // A second run with the same declarations leaves the lockfile as it is.
    assertEquals(LockfileUpdater.UpdateResult.ALREADY_UP_TO_DATE, update().first)

    // A newer direct request of lib-b wins over lib-a's and is rewritten into the lockfile.
    module("    - com.example:lib-a:1.0\n    - { id: \"com.example:lib-b:1.1\", compile: public }\n")
    assertEquals(LockfileUpdater.UpdateResult.UPDATED, update().first)
    val updated = YamlParser.parseLockfile(File(project, "app/resolved.deps"))!!
    assertEquals(listOf("com.example:lib-a:1.0", "com.example:lib-b:1.1"), updated.dependencies.map { it.id })
    // The compile: public flag on the direct request is carried into the main source set's entry.
    assertEquals(LockCompileFlag.PUBLIC, updated.sourceSets.getValue("main").single { it.id == "com.example:lib-b:1.1" }.compileFlag)
  }

  @Test
  fun `a dependency named by its version catalog alias passes validation and is locked`() {
    File(project, "libs.catalog.yaml").writeText("libraries:\n  b: { group: com.example, name: lib-b, version: \"1.1\" }\n")
    // libs.b names the alias b from libs.catalog.yaml, which points to lib-b 1.1.
    module("    - libs.b\n")
    val (result, reporter) = update()
    assertEquals(LockfileUpdater.UpdateResult.UPDATED, result, reporter.problems.toString())
    assertEquals(listOf("com.example:lib-b:1.1"), YamlParser.parseLockfile(File(project, "app/resolved.deps"))!!.dependencies.map { it.id })
  }

  @Test
  fun `an aar whose extraction failed partway is not taken as extracted`() {
    val aar = File(dir, "broken-1.0.aar")
    // Writes two 64-byte entries, classes.jar first, so classes.jar is written out before
    // extraction reaches the broken entry.
    ZipOutputStream(aar.outputStream()).use { zip ->
      for (name in listOf("classes.jar", "libs/a.jar")) zip.apply { putNextEntry(ZipEntry(name)); write(ByteArray(64) { it.toByte() }); closeEntry() }
    }
    // The first compressed byte of libs/a.jar is broken, so extraction fails after classes.jar is written.
    val bytes = aar.readBytes().also { it[String(it, Charsets.ISO_8859_1).indexOf("libs/a.jar") + "libs/a.jar".length] = 0xFF.toByte() }
    aar.writeBytes(bytes)
    // Calls the aar handler's getCompileClasspath directly on the file, with a new LocalCache over
    // the test cache folder each time.
    val extract = { ArtifactHandlerRegistry.getHandler(ArtifactType.AAR).getCompileClasspath(aar, MavenCoordinate("g", "broken"), "1.0", LocalCache(cache)) }
    assertFailsWith<ZipException> { extract() }
    // The second call must fail again rather than take the classes.jar left by the first call as a
    // finished extraction.
    assertFailsWith<ZipException> { extract() }
  }

  @Test
  fun `a missing artifact is reported and no lockfile is written`() {
    module("    - com.example:missing:9.9\n")
    val (result, reporter) = update()
    // One unresolvable coordinate makes the whole update return ERROR.
    assertEquals(LockfileUpdater.UpdateResult.ERROR, result)
    assertTrue(reporter.problems.any { it.first == Severity.ERROR && "com.example:missing" in it.second }, reporter.problems.toString())
    // No lockfile is written at all, not even a partial one.
    assertFalse(File(project, "app/resolved.deps").exists())
  }

  @Test
  fun `a module dependency's lock is merged in, the higher version winning`() {
    // Adds lib to the project's module list by editing the yaml text written in setUp.
    File(project, "project.lightbuild.yaml").writeText(File(project, "project.lightbuild.yaml").readText().replace("modules: [app]", "modules: [app, lib]"))
    File(project, "lib").mkdirs()
    File(project, "lib/lightbuild.yaml").writeText("platform: jvm\ntype: library\ndependencies:\n  main:\n    - { id: \"com.example:lib-b:1.1\", compile: public }\n")
    module("    - { id: \":lib\", compile: public }\n    - com.example:lib-a:1.0\n")
    val reporter = DefaultProblemReporter()
    val context = LockfileUpdater.createResolutionContext(project, reporter, cache)
    // lib is locked first, with the shared context, so that its lockfile exists when app merges it
    // in.
    assertEquals(LockfileUpdater.UpdateResult.UPDATED, LockfileUpdater.updateLockfile(File(project, "lib"), context, validateSchema = true))
    assertEquals(LockfileUpdater.UpdateResult.UPDATED, LockfileUpdater.updateLockfile(File(project, "app"), context, validateSchema = true), reporter.problems.toString())
    val lock = YamlParser.parseLockfile(File(project, "app/resolved.deps"))!!
    val main = lock.sourceSets.getValue("main")
    assertEquals(LockCompileFlag.PUBLIC, main.single { it.module == ":lib" }.compileFlag)
    // lib-a asks for lib-b 1.0, the library exports 1.1: the app locks 1.1, exported through the module.
    assertEquals(listOf("com.example:lib-b:1.1"), main.mapNotNull { it.id }.filter { "lib-b" in it })
    assertEquals(LockCompileFlag.PUBLIC, main.single { it.id == "com.example:lib-b:1.1" }.compileFlag)

    // The test source set inherits :lib from main but resolves lib-b higher: its lock holds lib-b once, at its own version.
    MavenRepoWriter(repo).publish("com.example:lib-b:1.2")
    // test is a second source set that lists lib-b 1.2, while main keeps only :lib.
    module("    - { id: \":lib\", compile: public }\n  test:\n    - com.example:lib-b:1.2\n")
    assertEquals(LockfileUpdater.UpdateResult.UPDATED, LockfileUpdater.updateLockfile(File(project, "app"), context, validateSchema = true), reporter.problems.toString())
    val test = YamlParser.parseLockfile(File(project, "app/resolved.deps"))!!.sourceSets.getValue("test")
    assertEquals(listOf("com.example:lib-b:1.2"), test.mapNotNull { it.id }.filter { "lib-b" in it })
  }
}
