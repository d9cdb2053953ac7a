/*
 * Checks ServiceBundleGenerator's output for the pub-sub and RPC templates. It also checks that
 * generation refuses a non-empty folder and writes nothing when the code generator tool fails.
 * Each test builds a NewServiceBundleConfig through config, which fills in the template's names,
 * and generates into a folder under one temp root.
 */
package com.android.tools.sdv

import com.android.tools.sdv.bundle.NewServiceBundleConfig
import com.android.tools.sdv.bundle.SdvGenerationException
import com.android.tools.sdv.bundle.ServiceBundleGenerator
import com.android.tools.sdv.bundle.ServiceBundleTemplate
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ServiceBundleGeneratorTest {
  /**
   * The vsidlc tool path is taken relative to the working directory, then made absolute and
   * normalized before it is passed to the generator.
   */
  private val vsidlc = Path.of("../../stubs/vsidlc/vsidlc").toAbsolutePath().normalize()
  private val root = createTempDirectory("sdv")

  /**
   * PUB_SUB gets a publisher, a subscriber and a topic. Every other template gets a server, a
   * client and a service. Both pass the same "36" argument and the given tool.
   */
  private fun config(template: ServiceBundleTemplate, location: Path, tool: Path = vsidlc) =
    if (template == ServiceBundleTemplate.PUB_SUB)
      NewServiceBundleConfig(template, "SpeedPublisher", "com.example.speed", location, "36", tool, "SpeedSubscriber", "vehicle-speed")
    else
      NewServiceBundleConfig(template, "ClimateServer", "com.example.climate", location, "36", tool, "ClimateClient", "ClimateControl_v2")

  @Test
  fun `a pub-sub bundle is generated into an empty folder`() {
    val target = root.resolve("bundle").createDirectories()
    // generate returns the folder it wrote into; the second argument is null in every call here.
    assertEquals(target, ServiceBundleGenerator().generate(config(ServiceBundleTemplate.PUB_SUB, target), null))

    assertTrue("message VehicleSpeed" in target.resolve("catalog/data.proto").readText())
    assertTrue("filegroup" in target.resolve("catalog/Android.bp").readText())
    assertTrue("name: \"vsidl_speed_catalog\"" in target.resolve("catalog/Android.bp").readText())
    assertTrue("SpeedPublisher publishes vehicle-speed" in target.resolve("SpeedPublisher/src/main.rs").readText())
    assertTrue("apex {" in target.resolve("SpeedSubscriber/Android.bp").readText())
  }

  @Test
  fun `a non-empty folder is refused and left as it was`() {
    val target = root.resolve("used").createDirectories()
    target.resolve("README").writeText("mine")
    // The folder already holds one file, so generation fails, and the listing afterwards shows
    // README is still the only entry.
    val e = assertFailsWith<SdvGenerationException> { ServiceBundleGenerator().generate(config(ServiceBundleTemplate.RPC, target), null) }
    assertEquals("Target location directory already exists and is not empty: $target", e.message)
    assertEquals(listOf(target.resolve("README")), target.listDirectoryEntries())
  }

  @Test
  fun `an RPC catalog names its channel from the service, and a failing generator writes nothing`() {
    // The rpc folder is not created first, so generate has to make the target folder itself.
    val target = root.resolve("rpc")
    ServiceBundleGenerator().generate(config(ServiceBundleTemplate.RPC, target), null)
    val vsidl = target.resolve("catalog/rpc.vsidl").readText()
    // The channel name comes from ClimateControl_v2, lower-cased with hyphens between the words,
    // giving climate-control-v2. The service line keeps the name as given.
    assertTrue("channel climate-control-v2" in vsidl && "service: ClimateControl_v2" in vsidl, vsidl)
    assertTrue(target.resolve("ClimateClient/Android.bp").exists())

    val failed = root.resolve("failed")
    val e = assertFailsWith<SdvGenerationException> {
      // /bin/false exits with code 1, generate reports that as an SdvGenerationException, and the
      // target folder does not exist afterwards.
      ServiceBundleGenerator().generate(config(ServiceBundleTemplate.RPC, failed, Path.of("/bin/false")), null)
    }
    assertEquals("VSIDLC exited with code 1", e.message)
    assertTrue(!failed.exists())
  }
}
