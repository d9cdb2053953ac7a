/*
 * Builds a throwaway source checkout and a fake device directory, then runs the APEX deploy
 * configuration end to end. The command line it creates must run in the checkout with the
 * environment from .asfp-project, build and install the module, and leave the device's files
 * showing an active APEX and a reboot. A second call with a malformed APEX name must throw before
 * any process starts.
 */
package com.android.tools.sdv.run

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.ProjectManager
import device.Device
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * The APEX deploy configuration runs the plug-in's deploy script with the checkout's lunch target and build flags: the
 * APEX is built, installed on the device and the device rebooted.
 */
class SdvApexRunConfigurationTest {
  @OptIn(ExperimentalPathApi::class)
  @Test
  fun `the deploy script builds the APEX in the checkout and installs it on the device, and a bad name is refused`() {
    val checkout = createTempDirectory("sdv-checkout")
    // Walks up from the working directory to the first ancestor holding stubs/aosp-checkout, so
    // the test runs from any nested directory; first throws if no ancestor has it.
    generateSequence(Path.of("").toAbsolutePath()) { it.parent }.map { it.resolve("stubs/aosp-checkout") }.first { Files.isDirectory(it) }
      .copyToRecursively(checkout, followLinks = false, overwrite = false)
    checkout.resolve("packages/services/tire/src").createDirectories().resolve("tire.c")
      .writeText("int main(void) { return 0; }\n")
    checkout.resolve("packages/services/tire/apex_manifest.json").writeText("{\"name\": \"com.example.tire\", \"version\": 2}\n")
    checkout.resolve("packages/services/tire/Android.bp").writeText(
      "cc_binary {\n    name: \"tire\",\n    srcs: [\"src/tire.c\"],\n}\n\n" +
        "apex {\n    name: \"com.example.tire.apex\",\n    manifest: \"apex_manifest.json\",\n    binaries: [\"tire\"],\n}\n"
    )
    // The project file supplies the lunch target, the checkout path, and the build flags and
    // environment that the deploy command line is expected to carry.
    checkout.resolve(".asfp-project").writeText(
      "lunch: aosp_test-trunk_staging-userdebug\nrepo: $checkout\nbuild_config:\n  flags: [\"-j1\"]\n  env:\n    SDV_TEST: \"yes\"\n"
    )
    val deviceRoot = createTempDirectory("sdv-device")
    // The device reads as booted from the start, and the boot-reason check at the end reads this
    // same file.
    deviceRoot.resolve("system").createDirectories().resolve("build.prop").writeText("sys.boot_completed=1\n")
    // The project is closed in the finally block, so it is released even when an assertion fails.
    val project = ProjectManager.getInstance().loadAndOpenProject(checkout.toString())!!
    try {
      val configuration = SdvApexRunConfigurationType().createTemplateConfiguration(project)
      configuration.apexName = "com.example.tire.apex"
      Device(deviceRoot).use { device ->
        val commandLine = configuration.createDeployCommandLine(device.serialNumber)
        assertEquals(checkout.toRealPath(), commandLine.workingDirectory!!.toRealPath())
        assertEquals("yes", commandLine.environment["SDV_TEST"])

        val process = commandLine.withRedirectErrorStream(true).createProcess()
        val output = process.inputStream.bufferedReader().readText()
        // The output is read to its end before waiting, so the script cannot stall on a full pipe;
        // if the process is still running after 60 seconds, exitValue below throws.
        process.waitFor(60, TimeUnit.SECONDS)
        // lunch took the configured target, m built the APEX with its binary, pm staged it and the reboot activated it.
        assertTrue("TARGET_PRODUCT=aosp_test" in output && "Reboot device to apply staged session" in output, output)
        assertEquals(0, process.exitValue(), output)
        assertTrue(deviceRoot.resolve("data/apex/active/com.example.tire@2.apex").exists(), output)
        assertTrue(deviceRoot.resolve("apex/com.example.tire/bin/tire").exists(), output)
        assertTrue("sys.boot.reason=reboot" in deviceRoot.resolve("system/build.prop").readText())
      }

      // The name is rejected when the command line is created, so this case needs no device and
      // the serial is never looked up here.
      configuration.apexName = "tire; rm -rf /"
      assertFailsWith<ExecutionException> { configuration.createDeployCommandLine("emulator-8500") }
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
