/*
 * Sends an `adb shell input` command to the currently running Android device on behalf of an agent
 * tool call. The object supplies the tool's name, icon and display text, and builds a handler per
 * call that captures the context and arguments. The handler gets the project's running devices,
 * takes the device chosen by withExactlyOneDevice and reads its serial number. It then fills in
 * the input source and display id where the arguments leave them unset and passes everything to
 * ShellCommandInputProvider. No state is kept between calls.
 */
package com.android.studio.ml.device

import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.ui.input.ShellCommandInputProvider
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERROR_OCCURRED
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription

/**
 * The description text is the guidance shown to the caller of the tool, and its table of default
 * sources is the same mapping the handler applies below.
 */
@ToolDescription(
  summary =
    "This tool invokes `adb shell input <args>` for the currently selected Android device to interact with the current application on the screen",
  description =
    """
The commands and default sources are:
* text <string> (Default: touchscreen)
* keyevent [--longpress|--doubletap] <key code number or name> ... (Default: keyboard)
* tap <x> <y> (Default: touchscreen)
* swipe <x1> <y1> <x2> <y2> [duration(ms)] (Default: touchscreen)
* draganddrop <x1> <y1> <x2> <y2> [duration(ms)] (Default: touchscreen)
* press (Default: trackball)
* roll <dx> <dy> (Default: trackball)
* motionevent <DOWN|UP|MOVE|CANCEL> <x> <y> (Default: touchscreen)
* keycombination <key code 1> <key code 2> ... (Default: keyboard)

Keep in mind input to running application will almost certainly change the UI of the
application. Actively check the running device's UI between consecutive input events.

When scrolling, SCROLL SLOWLY. Consider scrolling half a page each time based on the device's
resolution. Navigation with scrolling can require scrolling multiple times. To do that,
scroll once, check what is shown on the UI of the application, check for the visible UI
element and repeat until it is found or we can no longer scroll.

If you want to input text in a textbox, make sure you click on that textbox first. It is
possible that the text box has prefilled text in it. If it is not what we are looking for, delete
the prefilled text first and then you can use "input text" and remember to follow by "enter" event
afterwards.

When deleting existing text, delete characters one by one. Do verify that the text box is
exactly what you expected before continuing.

Before interacting with an element such as tapping, make sure that the element has nothing on top
of it. The Android system can draw elements on top each other by listing other elements
later in the UI node tree. If that's the case, scroll a bit further to make sure it is no
longer covered up by another node's bounding box.
""",
  examples = [],
)
object AdbShellInputTool : Tool<AdbShellInputArgs> {
  override val name = "adb_shell_input"

  override val icon = AndroidToolIcon.ADB

  // Completed and running states show the same argument-supplied text.
  override fun getCompletedDisplayText(args: AdbShellInputArgs): String {
    return args.displayText
  }

  override fun getRunningDisplayText(args: AdbShellInputArgs): String {
    return args.displayText
  }

  override fun createHandler(context: ToolContext, args: AdbShellInputArgs): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response {
        // The device lookup happens on every handle() call, so each invocation targets whichever
        // device is running at that moment.
        val devices = context.project.currentRunningDevices()
        return devices.withExactlyOneDevice { handle(it) }
      }

      private suspend fun handle(device: DeviceHandle): Response {
        // A handle without a connected device yields an ERROR_OCCURRED response, and no input
        // command is sent.
        val serialNumber =
          device.state.connectedDevice?.serialNumber
            ?: return Response.error("Device disconnected unexpectedly", ERROR_OCCURRED)

        val source =
          when {
            // An explicit source always wins; only Source.usedefault is resolved per command. For
            // example, tap with usedefault becomes touchscreen and roll becomes trackball.
            args.source != Source.usedefault -> args.source
            else ->
              when (args.command) {
                Command.text,
                -> Source.touchscreen
                Command.keyevent ->
                  // keyevent defaults to keyboard
                  Source.keyboard
                Command.tap,
                Command.swipe,
                Command.draganddrop,
                -> Source.touchscreen
                Command.press,
                Command.roll,
                -> Source.trackball
                Command.motionevent -> Source.touchscreen
                Command.keycombination ->
                  // keycombination defaults to keyboard
                  Source.keyboard
              }
          }

        // Int.MIN_VALUE marks a display id the caller did not supply.
        val displayId =
          when {
            args.displayId != Int.MIN_VALUE -> args.displayId
            else ->
              when (args.command) {
                // An unset display id resolves to -1 for keyevent and to 0 for every other
                // command, so a keyevent with no displayId is sent with -1.
                Command.keyevent -> -1
                Command.motionevent -> 0
                else -> 0
              }
          }

        // Source and command are passed by their enum names via toString, so those names must
        // match what `adb shell input` accepts.
        val provider = ShellCommandInputProvider()
        // Whatever the provider returns is wrapped as a success; this path produces no error
        // response of its own.
        return Response.success(
          provider.input(
            context.project,
            serialNumber,
            source.toString(),
            displayId,
            args.command.toString(),
            args.args,
          )
        )
      }
    }
  }
}
