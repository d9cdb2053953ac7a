// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.RootProvider: the roots of a library or SDK by kind.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile

interface RootProvider {
  fun getFiles(rootType: OrderRootType): Array<VirtualFile>

  fun getUrls(rootType: OrderRootType): Array<String> = getFiles(rootType).map { it.url }.toTypedArray()
}
