package com.android.tools.sherlock.common.system.perfetto.models

/** The part a thread plays in its process, used to order and pin its tracks. */
enum class ThreadRole {
  MAIN,
  RENDER,
  OTHER;

  companion object {
    /** The main thread has its process's pid as tid; the render thread is named "RenderThread". */
    fun of(tid: Long, pid: Long?, name: String): ThreadRole =
      when {
        pid != null && tid == pid -> MAIN
        name == "RenderThread" -> RENDER
        else -> OTHER
      }
  }
}
