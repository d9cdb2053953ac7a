/*
 * Checks that PluginManager.resolveModule returns null, rather than a partial module, when the
 * config asks for an optional feature that no known plugin declares. It also checks that the
 * reporter then holds an ERROR naming that feature.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import java.nio.file.Files
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Job: resolve a module's plugins from its lightbuild.yaml. */
class PluginManagerTest {
  @Test
  fun `an optional feature that no plugin declares is reported and the module is not resolved`() {
    val root = Files.createTempDirectory("plugins")
    val reporter = DefaultProblemReporter()
    val manager = PluginManager(root, javaClass.classLoader, emptyList(), reporter)
    val config = ModuleConfig(platform = "android", type = "library", optionalFeatures = listOf("no-such-feature"))
    assertNull(manager.resolveModule(root.resolve("lib"), config, emptyMap()))
    // The problems list is the assertion message, so a failed check shows everything that was
    // reported.
    assertTrue(reporter.problems.any { it.first == Severity.ERROR && "no-such-feature" in it.second }, reporter.problems.toString())
  }
}
