// Stand-in for the IntelliJ Platform's com.intellij.openapi.diff.impl.patch.BinaryFilePatch: a binary file's change, as
// the bytes before and after (null for a side that does not exist).
package com.intellij.openapi.diff.impl.patch

class BinaryFilePatch(val beforeContent: ByteArray?, val afterContent: ByteArray?) : FilePatch()
