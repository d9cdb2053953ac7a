// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.readText extension.
package com.intellij.openapi.vfs

import java.nio.file.Files

/** The file's text, read as UTF-8. */
fun VirtualFile.readText(): String = Files.readString(toNioPath())
