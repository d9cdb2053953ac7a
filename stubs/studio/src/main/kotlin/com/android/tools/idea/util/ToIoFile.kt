// Stand-in for the IDE's toIoFile utility.
package com.android.tools.idea.util

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

fun VirtualFile.toIoFile(): File = File(path)
