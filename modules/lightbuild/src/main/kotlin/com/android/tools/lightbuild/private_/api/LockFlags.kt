package com.android.tools.lightbuild.private_.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a locked dependency is on the compile class path: not at all, for this module, or also for its dependents. */
@Serializable
enum class LockCompileFlag {
  @SerialName("off") OFF,
  @SerialName("private") PRIVATE,
  @SerialName("public") PUBLIC;

  /** The wider of the two. */
  fun merge(other: LockCompileFlag): LockCompileFlag = maxOf(this, other)

  companion object {
    fun from(compile: Boolean, exported: Boolean): LockCompileFlag = if (!compile) OFF else if (exported) PUBLIC else PRIVATE
  }
}

/** Whether a locked dependency is on the runtime class path. */
@Serializable
enum class LockRuntimeFlag {
  @SerialName("off") OFF,
  @SerialName("public") PUBLIC;

  fun merge(other: LockRuntimeFlag): LockRuntimeFlag = maxOf(this, other)

  companion object {
    fun from(runtime: Boolean): LockRuntimeFlag = if (runtime) PUBLIC else OFF
  }
}
