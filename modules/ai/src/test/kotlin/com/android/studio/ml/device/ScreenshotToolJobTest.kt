/*
 * Runs take_screenshot through an LlmAgent backed by a local model provider, against a Device
 * whose screen file is a 30x40 PNG. Here `adb.ports` holds one bare port, not a range, and the
 * device must still be found on it. The test expects exactly one FunctionCallResponse, whose text
 * names the device and whose blob decodes to an image of the same size.
 */
package com.android.studio.ml.device

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.project.ProjectManager
import device.Device
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.ServerSocket
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.Test

class ScreenshotToolJobTest {
  @Test
  fun `take_screenshot answers the running device's screen as a PNG, adb_ports naming that one port`() = runBlocking {
    val port = ServerSocket(0).use { it.localPort }
    // A single port with no dash, the form this test covers.
    System.setProperty("adb.ports", "$port")
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val root = Files.createTempDirectory("device")
    Files.createDirectories(root.resolve("data/system"))
    // The screen file must exist before the tool runs; a fresh TYPE_INT_RGB image of 30 by 40
    // pixels is enough.
    ImageIO.write(BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", root.resolve("data/system/screen.png").toFile())
    ModelServer(port = 0, chunkDelayMillis = 0).use { server ->
      Device(root, port).use {
        val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
        // Registers one LOCAL provider on the model server's port, so the model can be looked up
        // as "<provider name>/<model id>".
        ModelDataStateManager.saveState(
          listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
        )
        val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
        val prompt = buildPrompt(project) { userMessage { text("take_screenshot {}", emptyList()) } }
        val contents = LlmAgent(tools = ToolsProvider.getTools(project)).run(InvocationContext.create(project, "device"), model, prompt).toList()
        val response = contents.filterIsInstance<Content.FunctionCallResponse>().single()
        // No build.prop is written under the root, and the response names the device "Unknown
        // device".
        assertEquals("Screenshot of Unknown device", response.response)
        val image = ImageIO.read(ByteArrayInputStream(response.blob!!.data))
        // The PNG in the blob decodes back to the 30 by 40 size written above.
        assertEquals(listOf(30, 40), listOf(image.width, image.height))
      }
    }
  }
}
