// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileVisitor: called for each file of a tree
// (see VfsUtilCore.visitChildrenRecursively); visitFile answers whether to go into a folder's children.
package com.intellij.openapi.vfs

abstract class VirtualFileVisitor<T> {
  open fun visitFile(file: VirtualFile): Boolean = true
}
