package com.android.tools.sdv.run

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The APEX deploy configuration runs the plug-in's deploy script with the checkout's lunch target and build flags. */
class SdvApexRunConfigurationTest {
  @OptIn(ExperimentalPathApi::class)
  @Test
  fun `the deploy script builds the APEX in the checkout, and a name that is no target is refused`() {
    val checkout = createTempDirectory("sdv-checkout")
    generateSequence(Path.of("").toAbsolutePath()) { it.parent }.map { it.resolve("stubs/aosp-checkout") }.first { Files.isDirectory(it) }
      .copyToRecursively(checkout, followLinks = false, overwrite = false)
    checkout.resolve(".asfp-project").writeText(
      "lunch: aosp_test-trunk_staging-userdebug\nrepo: $checkout\nbuild_config:\n  flags: [\"-j1\"]\n  env:\n    SDV_TEST: \"yes\"\n"
    )
    val project = ProjectManager.getInstance().loadAndOpenProject(checkout.toString())!!
    try {
      val configuration = SdvApexRunConfigurationType().createTemplateConfiguration(project)
      configuration.apexName = "com.example.tire.apex"
      val commandLine = configuration.createDeployCommandLine("emulator-8500")
      assertEquals(checkout.toRealPath(), commandLine.workingDirectory!!.toRealPath())
      assertEquals("yes", commandLine.environment["SDV_TEST"])

      val process = commandLine.withRedirectErrorStream(true).createProcess()
      val output = process.inputStream.bufferedReader().readText()
      process.waitFor(60, TimeUnit.SECONDS)
      // lunch took the configured target; the checkout stand-in's m builds no APEX, so the script stops there.
      assertTrue("TARGET_PRODUCT=aosp_test" in output && "unknown target 'com.example.tire.apex'" in output, output)
      assertEquals(1, process.exitValue())

      configuration.apexName = "tire; rm -rf /"
      assertFailsWith<ExecutionException> { configuration.createDeployCommandLine("emulator-8500") }
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
