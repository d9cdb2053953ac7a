// Stand-in for the IntelliJ Platform's com.intellij.diff.chains.SimpleDiffRequestChain: diff requests shown one after
// another; options ride on the chain as user data.
package com.intellij.diff.chains

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.util.UserDataHolderBase

class SimpleDiffRequestChain(val requests: List<SimpleDiffRequest>) : UserDataHolderBase() {
  constructor(request: SimpleDiffRequest) : this(listOf(request))
}
