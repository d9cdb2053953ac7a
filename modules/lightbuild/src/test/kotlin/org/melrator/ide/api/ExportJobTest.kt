/*
 * Builds a two-module Android project on disk against a local Maven repository served over HTTP,
 * exports its model through the IDE API and checks the result. Two versions of one artifact are
 * published, the project's repositories point at the server, and a cache folder is set as a system
 * property only around each export. The model is captured from the listener callback. A second
 * export after bumping the library's version checks app's resolved.deps, and the first model is
 * then written to YAML and parsed back to compare module and library names.
 */
package org.melrator.ide.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import mavenrepo.MavenRepoServer
import mavenrepo.MavenRepoWriter
import org.junit.jupiter.api.Test
import org.melrator.ide.api.model.dump.ModelExporter
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.DependencyInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.yaml.snakeyaml.Yaml

/** Job: export a project's model through the IDE API, write it as YAML and read it back. */
class ExportJobTest {
  @Test
  fun `exports two modules and their Maven dependency`() {
    val dir = Files.createTempDirectory("lightbuild-export").toFile()
    // Both 1.0 and 2.0 are published up front, so the second export can switch versions without
    // touching the repository.
    MavenRepoWriter(File(dir, "repo")).apply { publish("com.example:lib-a:1.0"); publish("com.example:lib-a:2.0") }
    MavenRepoServer(File(dir, "repo")).use { server ->
      val project = File(dir, "demo")
      File(project, "app/src/main").mkdirs()
      File(project, "lib").mkdirs()
      File(project, "project.lightbuild.yaml").writeText(
        "project:\n  name: demo\nlume:\n  version: 1.0.0\nmodules: [app, lib]\nrepositories:\n  local: ${server.url}\n"
      )
      File(project, "local.properties").writeText("sdk.dir=${File(dir, "sdk").path}\n")
      File(project, "app/lightbuild.yaml").writeText(
        "platform: android\ntype: application\nandroid:\n  namespace: com.example.app\ndependencies:\n  main:\n    - \":lib\"\n"
      )
      File(project, "lib/lightbuild.yaml").writeText(
        "platform: android\ntype: library\nandroid:\n  namespace: com.example.lib\ndependencies:\n  main:\n    - { id: \"com.example:lib-a:1.0\", compile: public }\n"
      )
      val reporter = DefaultProblemReporter()
      var exported: SyncInfo? = null
      // The property is set only for the length of the export and cleared in finally, so no cache
      // folder setting outlives it.
      System.setProperty("lume.cache.dir", File(dir, "cache").path)
      try {
        IdeApi.create().openProject(project.toPath(), reporter).export(object : ExportOutputListener {
          override fun onSyncInfoReady(syncInfo: SyncInfo, checksOutput: Boolean) {
            exported = syncInfo
          }
        })
      } finally {
        System.clearProperty("lume.cache.dir")
      }
      // A null here means the listener was never called; the reporter's problems go into the
      // failure message.
      val syncInfo = exported ?: error("no sync info: ${reporter.problems}")
      val names = syncInfo.modules.map { it.name }
      // Checks only that these names appear, not their order or that no others exist.
      assertTrue(listOf("app", "app.main", "lib", "lib.main", "demo").all { it in names }, names.toString())
      val app = syncInfo.modules.single { it.name == "app.main" } as SourceSetModuleInfo
      assertEquals("com.example.app", (app.platformInfo as AndroidPlatformInfo.AppModuleInfo).applicationId)
      // The ":lib" entry in app's yaml must surface as a compile-scope edge between the two main
      // source sets.
      assertTrue(DependencyInfo("app.main", DependencyInfo.DependencyTarget.Module("lib.main", DependencyInfo.Scope.COMPILE)) in syncInfo.dependencies, syncInfo.dependencies.toString())
      assertEquals(listOf("com.example:lib-a:1.0"), syncInfo.libraries.map { it.name })
      assertTrue(syncInfo.libraries.single().jarFile.isFile)
      assertEquals(File(dir, "sdk"), syncInfo.sdkInfo?.homePath)

      // A new version of lib's dependency reaches app's lockfile in the same export (lib's lockfile is updated first).
      File(project, "lib/lightbuild.yaml").writeText(File(project, "lib/lightbuild.yaml").readText().replace("lib-a:1.0", "lib-a:2.0"))
      System.setProperty("lume.cache.dir", File(dir, "cache").path)
      try {
        IdeApi.create().openProject(project.toPath(), reporter).export(object : ExportOutputListener {
          override fun onSyncInfoReady(syncInfo: SyncInfo, checksOutput: Boolean) {}
        })
      } finally {
        System.clearProperty("lume.cache.dir")
      }
      // Only the lockfile on disk is checked; the listener ignores the second export's model.
      assertTrue("lib-a:2.0" in File(project, "app/resolved.deps").readText(), File(project, "app/resolved.deps").readText())

      val yamlFile = File(dir, "sync.yaml")
      ModelExporter.writeToYaml(syncInfo, yamlFile)
      val readBack = Yaml().load<Map<String, Any>>(yamlFile.readText())
      // Each module entry is matched by its name, else its id key, and the order must equal the
      // in-memory list.
      val modules = (readBack["modules"] as List<*>).map { (it as Map<*, *>)["name"] ?: it["id"] }
      assertEquals(syncInfo.modules.map { it.name }, modules)
      // The YAML comes from the first export, so it still names version 1.0.
      assertEquals("com.example:lib-a:1.0", ((readBack["libraries"] as List<*>).single() as Map<*, *>)["name"])
    }
    dir.deleteRecursively()
  }
}
