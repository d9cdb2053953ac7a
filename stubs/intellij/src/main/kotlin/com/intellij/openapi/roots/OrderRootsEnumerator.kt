// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.OrderRootsEnumerator: the roots of one kind of the
// entries an OrderEnumerator walks.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile

interface OrderRootsEnumerator {
  /** The roots that exist as files (this host's VFS holds no jar entries, so jar roots are left out). */
  val roots: Array<VirtualFile>
}
