// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath: one include directory.
package com.jetbrains.cidr.lang.workspace.headerRoots

data class HeadersSearchPath(val path: String, val isBuiltInHeaders: Boolean, val kind: Kind) {
  enum class Kind { USER, SYSTEM }
}
