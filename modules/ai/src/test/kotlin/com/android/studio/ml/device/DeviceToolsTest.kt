/*
 * Tests the device tools against a `Device` served from a temporary folder on one free port, which
 * `adb.ports` names as a one-port range. The first test goes through an LlmAgent and a local model
 * provider backed by ModelServer: each message carries a tool name and its JSON arguments, and the
 * test expects exactly one FunctionCallResponse per run. The other tests build the input and
 * UI-state handlers directly. The device records each injected input event as a line in
 * data/system/input_events under its root, and the tests read that file to check what reached the
 * device.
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
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.ProjectManager
import device.Device
import java.net.ServerSocket
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.Test

class DeviceToolsTest {
  @Test
  fun `the agent lists the devices and taps the running one through the registered device tools`() = runBlocking {
    // ServerSocket(0) takes a free port and is closed at once, leaving the port for the Device;
    // "$port-$port" is a range with only that port.
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("adb.ports", "$port-$port")
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val root = Files.createTempDirectory("device")
    Files.createDirectories(root.resolve("system"))
    // build.prop supplies the manufacturer and model, and the asserted device name "Acme Phone 1"
    // is the two joined by a space.
    Files.writeString(root.resolve("system/build.prop"), "ro.product.manufacturer=Acme\nro.product.model=Phone 1\n")
    ModelServer(port = 0, chunkDelayMillis = 0).use { server ->
      Device(root, port).use {
        val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
        // Registers one LOCAL provider whose data is the model server's port; the model is then
        // looked up as "<provider name>/<model id>".
        ModelDataStateManager.saveState(
          listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
        )
        val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
        // Builds a prompt with a single user message, runs the agent with the project's registered
        // tools, collects the whole flow, and returns the one FunctionCallResponse's text;
        // `single()` throws if the run made zero or several tool calls.
        suspend fun ask(message: String): String {
          val prompt = buildPrompt(project) { userMessage { text(message, emptyList()) } }
          val contents = LlmAgent(tools = ToolsProvider.getTools(project)).run(InvocationContext.create(project, "device"), model, prompt).toList()
          return contents.filterIsInstance<Content.FunctionCallResponse>().single().response
        }
        val devices = ask("Which devices? list_devices {}")
        // The serial is the loopback host plus the device port, and the JSON is passed as the
        // failure message so a mismatch prints it.
        assertEquals(true, "\"name\":\"Acme Phone 1\"" in devices && "\"adbSerialNumber\":\"127.0.0.1:$port\"" in devices, devices)
        assertEquals("Injected tap 5 6 on touchscreen display 0", ask("""Tap it: adb_shell_input {"command": "tap", "args": "5 6"}"""))
      }
    }
    // Read after the device and server are closed: one line per event in the order display,
    // source, command, arguments.
    assertEquals(listOf("0 touchscreen tap 5 6"), Files.readAllLines(root.resolve("data/system/input_events")))
  }

  @Test
  fun `adb_shell_input sends the input command to the running device and answers its reply, or reports no device`() = runBlocking {
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("adb.ports", "$port-$port")
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val context = ToolContext(project)
    // `handle()` may return null, so the `!!` makes a missing result fail the test.
    suspend fun input(args: AdbShellInputArgs) = AdbShellInputTool.createHandler(context, args).handle()!!

    // No Device is listening on the port yet, so the tool must return an error result, not throw.
    val none = input(AdbShellInputArgs(Command.tap, "100 200"))
    assertEquals("No running device found. Start or connect a device first.", none.text())
    assertEquals(true, none.executionStatus.isError)

    val root = Files.createTempDirectory("device")
    Device(root, port).use {
      assertEquals("Injected tap 100 200 on touchscreen display 0", input(AdbShellInputArgs(Command.tap, "100 200")).text())
      // Unset source and display take the command's defaults: keyboard and display -1 for keyevent.
      input(AdbShellInputArgs(Command.keyevent, "KEYCODE_ENTER"))
      // Explicit source and display override the defaults: trackball on display 1.
      input(AdbShellInputArgs(Command.roll, "1 2", source = Source.trackball, displayId = 1))
      // The device refuses a command with too few arguments, and the tool hands its error back.
      assertEquals("`input touchscreen -d 0 swipe 1 2` failed with exit code 1: Error: swipe needs 4 arguments, got 2",
        input(AdbShellInputArgs(Command.swipe, "1 2")).text())
    }
    // The refused swipe writes no line, so exactly the three accepted events appear in order: tap
    // on display 0, keyevent on display -1, roll on display 1.
    assertEquals(listOf("0 touchscreen tap 100 200", "-1 keyboard keyevent KEYCODE_ENTER", "1 trackball roll 1 2"),
      Files.readAllLines(root.resolve("data/system/input_events")))
  }

  @Test
  fun `ui_state answers the device's hierarchy with its screen, boxes drawn around nodes that are not accessibility friendly`() = runBlocking {
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("adb.ports", "$port-$port")
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val root = Files.createTempDirectory("device")
    Device(root, port).use {
      // A new handler is created for each call, so each call reads the device's current files.
      suspend fun uiState() = UiStateTool.createHandler(ToolContext(project), UiStateArgs()).handle()
      Files.createDirectories(root.resolve("data/system"))
      // A 100x100 all-white screenshot gives the drawn boxes a plain background.
      val white = BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).apply { createGraphics().run { color = java.awt.Color.WHITE; fillRect(0, 0, 100, 100) } }
      ImageIO.write(white, "png", root.resolve("data/system/screen.png").toFile())
      // No window.xml exists yet, so the tool reports a null root node.
      assertEquals("ERROR: null root node returned by UiTestAutomationBridge.", uiState().text())

      // One ImageView spanning [10,10][90,90] is marked NAF="true", so it is the node that should
      // get a box.
      val xml = """<hierarchy><node class="android.widget.ImageView" bounds="[10,10][90,90]" NAF="true"/></hierarchy>"""
      Files.writeString(root.resolve("data/system/window.xml"), xml)
      val state = uiState()
      // The text part is the hierarchy XML unchanged, and the blob holds the annotated screen as
      // PNG.
      assertEquals(xml, state.text())
      val screen = ImageIO.read(ByteArrayInputStream(state.blob!!.data))
      // Pixel (10,50) lies on the node's left edge and turns black, while (50,50) inside the node
      // stays white: the box is an outline, not a fill.
      assertEquals(listOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt()), listOf(screen.getRGB(10, 50), screen.getRGB(50, 50)))
    }
  }
}
