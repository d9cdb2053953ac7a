package com.google.aiplugin.agents.permissions

/**
 * The shell commands the user always allows and never allows, as command patterns: a pattern
 * names a command and its leading arguments ("git status"), or "*" for every command.
 */
data class ExecutePermissionState(
  val allowedCommands: List<String> = emptyList(),
  val disallowedCommands: List<String> = emptyList(),
) : PermissionState() {
  override fun toString(): String = "allowed=$allowedCommands, disallowed=$disallowedCommands"

  override fun toSerializedString(): String = allowedCommands.joinToString("\n") + "\u0000" + disallowedCommands.joinToString("\n")

  companion object {
    /** Allows [commands] from now on (and no longer [removedCommands]); a command allowed is no longer disallowed. */
    fun updateAllowedCommands(state: PermissionState?, commands: List<String> = emptyList(), removedCommands: List<String> = emptyList()): ExecutePermissionState {
      val current = state as? ExecutePermissionState ?: ExecutePermissionState()
      return ExecutePermissionState(
        (current.allowedCommands - removedCommands.toSet() + commands).distinct(),
        current.disallowedCommands - commands.toSet(),
      )
    }

    /** Refuses [commands] from now on (and no longer [removedCommands]); a command refused is no longer allowed. */
    fun updateDisallowedCommands(state: PermissionState?, commands: List<String> = emptyList(), removedCommands: List<String> = emptyList()): ExecutePermissionState {
      val current = state as? ExecutePermissionState ?: ExecutePermissionState()
      return ExecutePermissionState(
        current.allowedCommands - commands.toSet(),
        (current.disallowedCommands - removedCommands.toSet() + commands).distinct(),
      )
    }

    fun fromSerializedString(s: String): ExecutePermissionState {
      val (allowed, disallowed) = (s.split("\u0000") + "").take(2).map { part -> part.split("\n").filter { it.isNotEmpty() } }
      return ExecutePermissionState(allowed, disallowed)
    }
  }
}
