/*
 * Runs the journey agent against a simulated device and a local model server, and checks that each
 * journey action ends up as an input command on the device. The model is reached through a local
 * provider entry saved in the provider settings. The device records the input it receives in a
 * file under its root folder, which is read after both servers have closed.
 */
package com.android.studio.ml.ablue

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.intellij.openapi.project.ProjectManager
import device.Device
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.Test

class JourneyExecutionAgentTest {
  @Test
  fun `a journey's actions are performed one after another on the device by the device interaction agent`() = runBlocking {
    // A free port is found by opening and closing a socket. It is then given to the device and, as
    // a one-port range, to the adb setting, so both use the same port.
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("adb.ports", "$port-$port")
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val root = Files.createTempDirectory("device")
    ModelServer(port = 0, chunkDelayMillis = 0).use { server ->
      Device(root, port).use {
        val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
        ModelDataStateManager.saveState(
          listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
        )
        val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
        val prompt = buildPrompt(project) { userMessage { text("Run the journey", emptyList()) } }
        // Each call builds a new agent from the given action strings and collects everything that
        // agent emits.
        suspend fun run(vararg actions: String) =
          JourneyExecutionAgent(actions.map { JourneyAction(it) }).run(InvocationContext.create(project, "journey"), model, prompt).toList()

        val contents = run(
          """Open the search: adb_shell_input {"command": "tap", "args": "540 120"}""",
          """Type the query: adb_shell_input {"command": "text", "args": "cats"}""",
        )
        // Two actions give two function calls, one per action and in the same order.
        assertEquals(listOf("adb_shell_input", "adb_shell_input"), contents.filterIsInstance<Content.FunctionCall>().map { it.name })
        // With no actions the agent's last content is this text, so an empty journey ends without
        // any call to the device.
        assertEquals("There were no action selected", (run().last() as Content.TextContent).response)
      }
    }
    // This is read after the device has closed. Each line holds one action's input kind and
    // arguments, in the order the actions ran.
    assertEquals(listOf("0 touchscreen tap 540 120", "0 touchscreen text cats"), Files.readAllLines(root.resolve("data/system/input_events")))
  }
}
