// Stand-in for the IntelliJ Platform's com.intellij.diff.chains.SimpleDiffRequestChain: diff requests shown one after
// another (from the first); options ride on the chain as user data.
package com.intellij.diff.chains

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.util.UserDataHolderBase

class SimpleDiffRequestChain(override val requests: List<SimpleDiffRequest>) : UserDataHolderBase(), DiffRequestChain {
  override val index: Int get() = 0

  constructor(request: SimpleDiffRequest) : this(listOf(request))
}
