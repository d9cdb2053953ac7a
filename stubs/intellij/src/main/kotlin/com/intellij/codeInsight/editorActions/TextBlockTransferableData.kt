// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.editorActions.TextBlockTransferableData: extra data copied with text.
package com.intellij.codeInsight.editorActions

import java.awt.datatransfer.DataFlavor

interface TextBlockTransferableData {
  fun getFlavor(): DataFlavor?
}
