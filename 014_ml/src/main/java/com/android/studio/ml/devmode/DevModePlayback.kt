/*
 * Sets how cached dev-mode responses are replayed: each mode scales a recorded delay before
 * blocking or suspending, and the test modes turn a cache miss into an exception. The mode is read
 * once from the IDE's persisted properties and then kept in memory, and setBehavior updates both
 * copies.
 */
package com.android.studio.ml.devmode

import com.intellij.ide.util.PropertiesComponent
import kotlinx.coroutines.delay

enum class DevModePlayback {
  REALISTIC,
  FAST,
  IMMEDIATE,
  TEST,
  TEST_FAST;

  fun onCacheMiss(description: String = "") {
    when (this) {
      TEST,
      TEST_FAST -> throw IllegalStateException("Test execution: cache miss" + if (description.isNotEmpty()) " for $description" else "")
      else -> {}
    }
  }

  /**
   * For example, a 900 ms recorded delay becomes 300 ms in FAST, and TEST_FAST always waits 150 ms
   * whatever was recorded.
   */
  private fun scale(delay: Long): Long = when (this) {
    REALISTIC, TEST -> delay
    FAST -> delay / 3
    IMMEDIATE -> 0L
    TEST_FAST -> 150L
  }

  suspend fun replaySuspend(delay: Long) {
    val d = scale(delay)
    if (d > 0) delay(d)
  }

  fun replayWait(entry: DevModeCache.Entry) = replayWait(entry.delay)

  fun replayWait(delay: Long) {
    val d = scale(delay)
    if (d > 0) {
      Thread.sleep(d)
    }
  }

  fun getName() = when (this) {
    TEST_FAST -> "fastTest"
    else -> name.lowercase()
  }

  companion object {
    private const val PERSISTENCE_KEY = "com.android.studio.ml.devModel.playback"

    private var cachedBehavior: DevModePlayback? = null

    val behavior: DevModePlayback
      get() {
        cachedBehavior?.let {
          return it
        }
        val value = PropertiesComponent.getInstance().getValue(PERSISTENCE_KEY)
        // With no stored value this falls back to REALISTIC, and a stored string that matches no
        // constant name makes valueOf throw.
        return (value?.let { DevModePlayback.valueOf(value) } ?: REALISTIC).also {
          cachedBehavior = it
        }
      }

    fun setBehavior(behavior: DevModePlayback) {
      cachedBehavior = behavior
      PropertiesComponent.getInstance().setValue(PERSISTENCE_KEY, behavior.name)
    }

    /**
     * This matches the getName form, so "fastTest" maps to TEST_FAST, unlike the persisted name
     * used by behavior.
     */
    fun String.toBehavior(): DevModePlayback? = DevModePlayback.entries.find { it.getName() == this }
  }
}
