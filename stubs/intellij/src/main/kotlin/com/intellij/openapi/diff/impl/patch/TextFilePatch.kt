// Stand-in for the IntelliJ Platform's com.intellij.openapi.diff.impl.patch.TextFilePatch: a text file's change, kept
// as both texts (null for a side that does not exist).
package com.intellij.openapi.diff.impl.patch

class TextFilePatch(val beforeText: String?, val afterText: String?) : FilePatch()
