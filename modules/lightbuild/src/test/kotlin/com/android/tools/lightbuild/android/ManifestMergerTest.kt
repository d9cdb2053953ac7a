/*
 * Checks the Android manifest merge by writing a small project into a temporary folder and
 * evaluating ManifestMergerKey with a Skyframe evaluator built from the core and Android
 * application functions. The module helper lays out one module's config and manifest. The
 * evaluator helper builds a new evaluator on every call, so each evaluation in the test runs
 * through its own evaluator instance.
 */
package com.android.tools.lightbuild.android

import com.android.tools.lightbuild.android.manifest.ManifestMergerKey
import com.android.tools.lightbuild.android.manifest.ManifestMergerValue
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.skyframe.CoreSkyframePlugin
import com.android.tools.lightbuild.internal.api.skyframe.LightbuildSkyFunctionException
import com.android.tools.lightbuild.internal.api.skyframe.SkyFunctionRegistry
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import com.google.devtools.build.lib.events.Event
import com.google.devtools.build.lib.events.ExtendedEventHandler
import com.google.devtools.build.skyframe.SimpleSkyframeEvaluator
import com.google.devtools.build.skyframe.SkyFunction
import com.google.devtools.build.skyframe.SkyFunctionName
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ManifestMergerTest {
  private val root = Files.createTempDirectory("merge").toFile()

  private fun module(name: String, type: String, deps: String = "", manifest: String? = null) {
    File(root, "$name/src/main").mkdirs()
    // deps is appended as written, so it must bring its own indentation under dependencies; each
    // module's namespace is com.example plus its name.
    File(root, "$name/lightbuild.yaml").writeText("platform: android\ntype: $type\nandroid:\n  namespace: com.example.$name\n$deps")
    manifest?.let { File(root, "$name/src/main/AndroidManifest.xml").writeText(it) }
  }

  private fun evaluator(): SimpleSkyframeEvaluator {
    val functions = HashMap<SkyFunctionName, SkyFunction>()
    // The registry only fills the map that the evaluator is then built from, so both plugins'
    // functions must be registered before the evaluator is made.
    val registry = object : SkyFunctionRegistry {
      override fun register(functionName: SkyFunctionName, function: SkyFunction) {
        functions[functionName] = function
      }
    }
    CoreSkyframePlugin(root, PluginManager(root.toPath(), javaClass.classLoader, emptyList(), DefaultProblemReporter())).registerFunctions(registry)
    ApplicationAndroidPlugin().registerFunctions(registry)
    // The event handler drops every event and every posting.
    return SimpleSkyframeEvaluator(functions, object : ExtendedEventHandler {
      override fun handle(event: Event) {}

      override fun post(obj: ExtendedEventHandler.Postable) {}
    })
  }

  @Test
  fun `the app's manifest comes first, then its module dependencies', and modules without one are left out`() {
    File(root, "project.lightbuild.yaml").writeText("project:\n  name: p\nmodules: [app, lib, bare]\n")
    module("app", "application", "dependencies:\n  main:\n    - \":lib\"\n    - \":bare\"\n", "<app/>")
    module("lib", "library", manifest = "<lib/>")
    module("bare", "library")
    val merged = evaluator().evaluate(ManifestMergerKey("app")) as ManifestMergerValue
    // app lists lib before bare, and bare has no manifest, so it adds nothing: the merge is app's
    // text, then lib's, joined by a newline.
    assertEquals("<app/>\n<lib/>", merged.mergedManifestFile.readText())
    val stamp = merged.mergedManifestFile.lastModified()
    // The stamp is moved 10 seconds back so that a rewrite during the rerun would show up as a
    // changed time.
    merged.mergedManifestFile.setLastModified(stamp - 10_000)
    evaluator().evaluate(ManifestMergerKey("app"))
    assertEquals(stamp - 10_000, merged.mergedManifestFile.lastModified(), "an unchanged merge is not rewritten")

    // The same evaluation keyed on the library module lib throws, even though lib has a manifest
    // of its own.
    assertFailsWith<LightbuildSkyFunctionException> { evaluator().evaluate(ManifestMergerKey("lib")) }
    File(root, "app/src/main/AndroidManifest.xml").delete()
    File(root, "lib/src/main/AndroidManifest.xml").delete()
    val error = assertFailsWith<LightbuildSkyFunctionException> { evaluator().evaluate(ManifestMergerKey("app")) }
    assertTrue("No AndroidManifest.xml" in error.message!!)
  }
}
