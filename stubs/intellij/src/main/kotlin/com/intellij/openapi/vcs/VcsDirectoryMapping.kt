// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.VcsDirectoryMapping: a folder and the version control
// system ("Git") that manages it.
package com.intellij.openapi.vcs

data class VcsDirectoryMapping(val directory: String, val vcs: String)
