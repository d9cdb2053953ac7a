package com.android.altlang.dap.core.run

/** How an adapter's session ends: detached from the debuggee or destroying it; [onComplete] runs once it has. */
interface DapAdapterTeardown {
  /** Whether stopping the session detaches (rather than destroys) by default. */
  val detachIsDefault: Boolean

  fun tearDown(mode: Mode, onComplete: () -> Unit)

  enum class Mode { DETACH, DESTROY }
}
