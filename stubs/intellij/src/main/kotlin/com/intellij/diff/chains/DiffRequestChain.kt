// Stand-in for the IntelliJ Platform's com.intellij.diff.chains.DiffRequestChain: the requests a diff editor goes
// through, the one at [index] shown; options ride on it as user data.
package com.intellij.diff.chains

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.util.UserDataHolder

interface DiffRequestChain : UserDataHolder {
  val requests: List<DiffRequest>

  val index: Int
}
