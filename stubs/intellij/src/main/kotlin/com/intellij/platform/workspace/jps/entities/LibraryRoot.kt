// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.LibraryRoot: one root of a
// library and its type.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.url.VirtualFileUrl

data class LibraryRoot(val url: VirtualFileUrl, val type: LibraryRootTypeId)
