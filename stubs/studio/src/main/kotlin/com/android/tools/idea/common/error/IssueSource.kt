// Stand-in for the host's design-tools issue source (com.android.tools.idea.common.error.IssueSource): the files an
// issue was found in. Only the member the plug-in reads.
package com.android.tools.idea.common.error

import com.intellij.openapi.vfs.VirtualFile

interface IssueSource {
  val files: Set<VirtualFile>
}
