package com.android.altlang.dap.lldbdapkit

/** LLDB's DAP adapter (lldb-dap): the launch and attach argument keys it reads. */
object LldbDap {
  /** One argument key of a launch or attach request; [name] is its JSON name. */
  class Key(val name: String) {
    override fun toString() = name
  }

  object Keys {
    val PROGRAM = Key("program")
    val ARGS = Key("args")
    val CWD = Key("cwd")
    val ENV = Key("env")
    val LAUNCH_COMMANDS = Key("launchCommands")
    val INIT_COMMANDS = Key("initCommands")
    val PRE_RUN_COMMANDS = Key("preRunCommands")
    val POST_RUN_COMMANDS = Key("postRunCommands")
    val EXIT_COMMANDS = Key("exitCommands")
    val STOP_ON_ENTRY = Key("stopOnEntry")
    val WAIT_FOR = Key("waitFor")
    val DISABLE_ASLR = Key("disableASLR")
  }
}
