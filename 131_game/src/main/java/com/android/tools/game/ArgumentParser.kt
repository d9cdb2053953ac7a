package com.android.tools.game

/**
 * The game-tools command line: `--mode <MODE> [--port <N>] [--app-window <WINDOW>] [--sdk-path <DIR>]`, each option also
 * as `--option=value`. Values are kept as given; the starter converts them.
 */
class ArgumentParser {
  var mode: String? = null
    private set
  var port: String? = null
    private set
  var appWindow: String? = null
    private set
  var sdkPath: String? = null
    private set

  /** Throws [IllegalArgumentException] for an unknown option or an option without its value. */
  fun parse(args: Array<String>) {
    var i = 0
    while (i < args.size) {
      val arg = args[i++]
      val name = arg.substringBefore('=')
      val value = if ('=' in arg) arg.substringAfter('=') else args.getOrNull(i++)
      requireNotNull(value) { "Missing value for $name" }
      when (name) {
        "--mode" -> mode = value
        "--port" -> port = value
        "--app-window" -> appWindow = value
        "--sdk-path" -> sdkPath = value
        else -> throw IllegalArgumentException("Unknown option $arg")
      }
    }
  }
}
