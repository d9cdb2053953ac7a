package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.core.session.DapRequestKind

/**
 * What a launch-template editor edits: the adapter definition [definitionId], the program's [language], the request
 * kind and the adapter, whose id names the dialect of its requests.
 */
data class DapCardContext(val definitionId: String, val language: String, val requestKind: DapRequestKind, val adapterId: String) {
  /** A context with the launch defaults [defaults] of the request (the cards read them from the model). */
  constructor(definitionId: String, language: String, requestKind: DapRequestKind, defaults: Map<String, Any?>, adapterId: String) :
    this(definitionId, language, requestKind, adapterId)

  val languageId: String get() = language
  val requestDialect: String get() = adapterId
}
