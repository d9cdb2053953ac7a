// Stand-in for the IntelliJ Platform's com.intellij.psi.FileViewProvider: a file's text and its virtual file.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

class FileViewProvider(val virtualFile: VirtualFile)
