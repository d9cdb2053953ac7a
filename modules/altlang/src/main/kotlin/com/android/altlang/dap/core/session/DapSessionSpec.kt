package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.language.DapLanguageProfile

/**
 * A debug session to start: the [adapter] that serves it, the [language] it debugs first (and the
 * [runtimePathLanguages] it may meet on the way), the request's arguments and its [target], under [sessionName].
 */
data class DapSessionSpec(
  val adapter: DapAdapterDescriptor,
  val language: DapLanguageProfile,
  val requestArgs: Map<String, *>,
  val target: DapRequestTarget,
  val runtimePathLanguages: List<DapLanguageProfile>,
  val sessionName: String,
)
