// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.VcsRoot: a folder under version control and its
// version control system.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.VirtualFile

class VcsRoot(val vcs: AbstractVcs?, val path: VirtualFile)
