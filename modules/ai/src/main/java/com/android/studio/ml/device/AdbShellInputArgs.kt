package com.android.studio.ml.device

import com.google.aiplugin.agents.tools.ToolArgument

/** The input sources of `adb shell input`; [usedefault] leaves the choice to the command's default. */
@Suppress("EnumEntryName")
enum class Source {
  usedefault,
  dpad,
  keyboard,
  mouse,
  touchpad,
  gamepad,
  touchnavigation,
  joystick,
  touchscreen,
  stylus,
  trackball,
  rotaryencoder,
}

/** The commands of `adb shell input`, as the tool's description lists them. */
@Suppress("EnumEntryName")
enum class Command {
  text,
  keyevent,
  tap,
  swipe,
  draganddrop,
  press,
  roll,
  motionevent,
  keycombination,
}

/** The arguments of [AdbShellInputTool]: `adb shell input [source] [-d displayId] <command> <args>`. */
data class AdbShellInputArgs(
  @ToolArgument(description = "The input command")
  val command: Command,
  @ToolArgument(description = "The command's arguments, separated by spaces, e.g. \"100 200\" for tap")
  val args: String = "",
  @ToolArgument(description = "The input source; usedefault takes the command's default source")
  val source: Source = Source.usedefault,
  @ToolArgument(description = "The display to send the input to; leave it out for the command's default display")
  val displayId: Int = Int.MIN_VALUE,
) {
  val displayText: String
    get() = "adb shell input $command $args".trim()
}
