/*
 * Exercises the Cuttlefish device plugin and the host orchestrator client against an in-process
 * HostOrchestrator on a local port, with one adb port taken from the OS. withPlugin builds the
 * plugin and a DeviceProvisioner on a supervisor scope. It runs the test body under a 30 second
 * timeout, then cancels the scope and closes the orchestrator in finally. The other tests call the
 * manager or client directly in runBlocking. One test checks only CanonicalConfigProvider on a
 * temporary directory.
 */
package com.android.tools.cuttlefish

import com.android.adblib.AdbSession
import com.android.adblib.ConnectedDevice
import com.android.sdklib.deviceprovisioner.DeviceProvisioner
import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.tools.cuttlefish.hostorch.KtorCuttlefishHostOrchestratorClient
import com.android.tools.cuttlefish.ui.CanonicalConfigProvider
import com.android.tools.cuttlefish.utils.OperationResult
import com.android.tools.idea.deviceprovisioner.DeletableDeviceHandle
import com.android.tools.idea.protobuf.util.JsonFormat
import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.impl.ProjectImpl
import cuttlefish.host.HostOrchestrator
import io.ktor.client.engine.cio.CIO
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class CuttlefishTest {
  /**
   * Binding port 0 makes the OS pick a free port; the socket is then closed so the orchestrator
   * and the adb session can use that port.
   */
  private val adbPort = ServerSocket(0).use { it.localPort }
  /**
   * adbPort..adbPort is a range of exactly one port; the client below reads the orchestrator's
   * actual port from orchestrator.port.
   */
  private val orchestrator = HostOrchestrator(0, adbPort..adbPort)
  private val project = ProjectImpl(createTempDirectory(), ApplicationManager.getApplication() as ApplicationImpl)
  private val manager =
    CuttlefishHostOrchestratorDeviceManager(KtorCuttlefishHostOrchestratorClient(CIO.create(), "127.0.0.1", orchestrator.port))

  /**
   * The block runs as an extension on the runBlocking scope and receives the plugin.
   */
  private fun <T> withPlugin(block: suspend CoroutineScope.(CuttlefishDeviceProvisionerPlugin) -> T): T = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val plugin = CuttlefishDeviceProvisionerPlugin(project, scope, manager, PersistentCuttlefishDeviceCache())
    DeviceProvisioner(scope, AdbSession(scope, "127.0.0.1", adbPort..adbPort), listOf(plugin))
    // The finally also runs on timeout, so every test that uses withPlugin ends with the scope
    // cancelled and the orchestrator closed.
    try { withTimeout(30_000) { block(plugin) } } finally { scope.cancel(); orchestrator.close() }
  }

  @Test
  fun `a local build device is listed, stopped, started and deleted`() = withPlugin { plugin ->
    val build = createTempDirectory()
    // The build and host paths both point at the same empty temporary directory.
    val group = manager.create(CuttlefishLocalBuildDeviceConfig("$build", "$build", "phone")).ok()
    // Suspends until the first non-empty device list, which must hold exactly one deletable
    // handle.
    val handle = plugin.devices.first { it.isNotEmpty() }.single() as DeletableDeviceHandle
    // The expected id is "Cuttlefish", then the group name, then instance number 1; a group named
    // g gives Cuttlefishg1.
    assertEquals("Cuttlefish${group.groupName}1", handle.id.identifier)
    handle.stateFlow.first { it is DeviceState.Connected && it.isReady }
    handle.deactivationAction!!.deactivate()
    // The status is read back from the orchestrator's fleet after deactivate returns.
    assertEquals("Stopped", manager.fleet().ok().groups.single().instances.single().status)
    handle.activationAction!!.activate()
    assertEquals("Running", manager.fleet().ok().groups.single().instances.single().status)
    handle.delete(project)
    assertTrue(plugin.devices.value.isEmpty())
    // After delete, both the plugin's list and the orchestrator's fleet must be empty.
    assertTrue(manager.fleet().ok().groups.isEmpty())
  }

  @Test
  fun `canonical configs are saved, imported from JSON and listed for the create dialog`() {
    val provider = CanonicalConfigProvider(createTempDirectory().toFile())
    // A specification with one instance named "a".
    val spec = CvdConfig.EnvironmentSpecification.newBuilder().apply { addInstancesBuilder().name = "a" }.build()
    assertTrue(provider.saveConfig("edited", spec))
    val imported = CvdConfig.EnvironmentSpecification.newBuilder()
    // The JSON uses the proto's lowerCamelCase field names; the 4 cpus are read back from the
    // saved file below.
    JsonFormat.parser().merge("""{"instances":[{"vm":{"cpus":4}}],"common":{"groupName":"g"}}""", imported)
    assertTrue(provider.saveConfig("imported", imported.build()))
    assertEquals(setOf("edited", "imported"), provider.loadConfigs().map { it.displayName }.toSet())
    val read = provider.loadConfigs().single { it.displayName == "imported" }.configFile.inputStream()
      .use { CvdConfig.EnvironmentSpecification.parseFrom(it) }
    // The saved file parses back as a binary EnvironmentSpecification with the same cpu count.
    assertEquals(4, read.getInstances(0).vm.cpus)
    assertTrue(provider.deleteConfig("edited"))
    assertEquals(listOf("imported"), provider.loadConfigs().map { it.displayName })
  }

  @Test
  fun `a failed operation is written to the Log tab`() = withPlugin { plugin ->
    val handle = CuttlefishDeviceProvisionerPlugin.CuttlefishDeviceHandle(project, plugin.coroutineScope, "missing", "1", manager, {})
    runCatching { handle.delete(project) }
    val log = com.intellij.openapi.wm.ToolWindowManager.getInstance(project).getToolWindow("Cuttlefish")!!
      .contentManager.findContent("Log")!!.component as com.intellij.execution.impl.ConsoleViewImpl
    // The log line names the device as group/instance.
    assertTrue("Failed to delete Cuttlefish device missing/1" in log.text, log.text)
  }

  @Test
  fun `creating with an empty config path or without the orchestrator is refused`() = runBlocking {
    // An empty config path fails while reading the configuration, before any request to create
    // devices is made.
    val empty = manager.create(CuttlefishCanonicalDeviceConfig("", null))
    assertTrue(empty.error().startsWith("Failed to read the Cuttlefish configuration"), empty.error())
    orchestrator.close()
    // With the orchestrator closed, create fails with an error starting "Failed to create CVDs:".
    val down = manager.create(CuttlefishLocalBuildDeviceConfig("t", "h", null))
    assertTrue(down.error().startsWith("Failed to create CVDs:"), down.error())
  }

  @Test
  fun `adb devices are claimed only on loopback ports the fleet names`() = withPlugin { plugin ->
    val build = createTempDirectory()
    manager.create(CuttlefishLocalBuildDeviceConfig("$build", "$build", null)).ok()
    // A device on a non-loopback host is not claimed, even on the fleet's adb port.
    assertNull(plugin.claim(ConnectedDevice("10.0.0.1", adbPort)))
    assertNull(plugin.claim(ConnectedDevice("127.0.0.1", adbPort + 1)))
    assertEquals("127.0.0.1:$adbPort", (plugin.claim(ConnectedDevice("127.0.0.1", adbPort))!!.state as DeviceState.Connected).connectedDevice.deviceInfoFlow.value.serialNumber)
  }

  @Test
  fun `operation and wait errors carry the orchestrator's answer, and cvd configs are read from the host build`() = runBlocking {
    val result = KtorCuttlefishHostOrchestratorClient(CIO.create(), "127.0.0.1", orchestrator.port).startCVDGroup("nope")
    // An unknown group yields an Error whose text carries both the HTTP status and the
    // orchestrator's message body.
    assertTrue(result is OperationResult.Error && "HTTP 404" in result.value && "Group not found" in result.value, "$result")
    val host = createTempDirectory()
    val group = manager.create(CuttlefishLocalBuildDeviceConfig("$host", "$host", null)).ok().groupName
    assertTrue(manager.stop(group, "1").isOk())
    // The adb port is taken, so the start operation fails and its wait answers the error.
    val waited = ServerSocket(adbPort, 1, InetAddress.getLoopbackAddress()).use { manager.start(group, "1") }
    assertTrue("Failed while waiting for CVD group $group start: HTTP 500" in waited.error(), waited.error())
    // Only files named cvd_config_<name>.json count: cvd_config_phone.json gives "phone", and
    // other.json is ignored.
    host.resolve("etc/cvd_config").createDirectories().apply {
      resolve("cvd_config_phone.json").createFile(); resolve("other.json").createFile()
    }
    assertEquals(listOf("phone"), loadCuttlefishConfigs("$host"))
    orchestrator.close()
  }
}
