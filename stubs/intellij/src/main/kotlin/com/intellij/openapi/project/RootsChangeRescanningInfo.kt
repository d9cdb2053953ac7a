// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.RootsChangeRescanningInfo: whether a roots change
// asks for the files to be indexed again.
package com.intellij.openapi.project

enum class RootsChangeRescanningInfo {
  TOTAL_RESCAN,
  NO_RESCAN_NEEDED,
}
