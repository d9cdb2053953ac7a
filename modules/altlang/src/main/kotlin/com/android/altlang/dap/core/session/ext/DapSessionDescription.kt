package com.android.altlang.dap.core.session.ext

import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.session.DapRequestKind
import kotlin.time.Duration

/**
 * What a session is, for the user: its name, adapter, languages and request; how the adapter runs and is reached; the
 * path remapping and the request's arguments as sent.
 */
data class DapSessionDescription(
  val sessionName: String,
  val adapterId: String?,
  val profileId: String,
  val debuggedProfileIds: List<String>,
  val request: Request,
  val clientId: String,
  /** True when the session started the adapter program, false when it connected to a running one; null if not known. */
  val adapterSpawned: Boolean?,
  val transport: String?,
  val runInTerminalSupported: Boolean,
  val pathRemap: PathRemap,
  val requestArgs: Map<String, Any?>,
) {
  /**
   * The request: the [kind] resolved for the target and the [wireRequest] sent for it, where the debuggee runs, what the
   * preparation found, and how long the end of the session waits for the adapter.
   */
  data class Request(
    val kind: DapRequestKind,
    val wireRequest: DapRequestKind,
    val platform: DapExecutionPlatform,
    val preflight: List<DapDiagnostic>,
    val teardownTimeout: Duration,
  )

  /** How the adapter's source paths map to this machine's, rule by rule. */
  data class PathRemap(val rules: List<Rule>) {
    data class Rule(val from: String, val to: String)
  }
}
