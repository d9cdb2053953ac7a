// Stand-in for the IntelliJ Platform's com.intellij.diff.contents.DocumentContent: one side of a diff, a text (and the
// file it belongs to, when it has one).
package com.intellij.diff.contents

import com.intellij.openapi.vfs.VirtualFile

class DocumentContent(val text: String, val highlightFile: VirtualFile?)
