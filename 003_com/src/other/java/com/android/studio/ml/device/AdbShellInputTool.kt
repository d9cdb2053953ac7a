/*
 * Declares a tool named "adb_shell_input". Its annotation describes running `adb shell input` with
 * the given arguments on the selected device, lists the supported commands with their default
 * input sources, and gives guidance on pacing input. Each call produces an
 * AdbShellInputToolCreateHandler from the tool context and AdbShellInputArgs, and that handler
 * runs the command.
 */
package com.android.studio.ml.device

import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription

/**
 * The description asks for a check of the UI between input events because each event can change
 * the screen. Later taps or swipes are meant to be chosen from a fresh look at the current state.
 */
@Suppress("UnstableApiUsage")
@ToolDescription(
  summary =
    "This tool invokes `adb shell input <args>` for the currently selected Android device to interact with the " +
    "current application on the screen",
  description = """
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
/**
 * Unlike ConnectDeviceTool and ListDevicesTool, this is a class rather than an object, so every
 * instance is separate, though it holds no state of its own.
 */
class AdbShellInputTool() : Tool<AdbShellInputArgs> {
  override val name: String = "adb_shell_input"
  override val icon: AndroidToolIcon = AndroidToolIcon.ADB
  // Both display texts come straight from args.displayText, so the timeline shows the same text
  // while the tool runs and after it completes.
  override fun getRunningDisplayText(args: AdbShellInputArgs): String = args.displayText
  override fun getCompletedDisplayText(args: AdbShellInputArgs): String = args.displayText
  override fun createHandler(
    context: ToolContext,
    args: AdbShellInputArgs,
  ): ToolHandler = AdbShellInputToolCreateHandler(context, args)
}
