package com.android.tools.asfp.debug.dap.soong

/**
 * Whether the test runs on host or device.
 *
 * @property id The `machine` value (`host`/`device`).
 * @property displayName The user-facing label.
 * @property buildGoalSuffix The build goal suffix: `host` or `target`.
 */
enum class NativeTestMachine(
  val id: String,
  val displayName: String,
  val buildGoalSuffix: String
) {
  HOST("host", "Host", "host"),
  /**
   * Its suffix is target, not its id.
   */
  DEVICE("device", "Device", "target");

  companion object {
    /**
     * Exact, case-sensitive match on id; null or unknown ids give null.
     */
    fun fromId(id: String?): NativeTestMachine? = entries.find { it.id == id }
  }
}
