package com.android.tools.sherlock.common.system.perfetto.models

/** A thread's scheduling state, as the `state` column of `thread_state` writes it. */
enum class ThreadState(val code: String, val label: String) {
  RUNNING("Running", "Running"),
  RUNNABLE("R", "Runnable"),
  RUNNABLE_PREEMPTED("R+", "Runnable (Preempted)"),
  SLEEPING("S", "Sleeping"),
  UNINTERRUPTIBLE("D", "Uninterruptible Sleep"),
  STOPPED("T", "Stopped"),
  DEAD("X", "Dead"),
  ZOMBIE("Z", "Zombie");

  companion object {
    /** The state for a `state` value; null for a value not listed. */
    fun of(code: String): ThreadState? = entries.firstOrNull { it.code == code }
  }
}
