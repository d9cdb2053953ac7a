// Stand-in for the IntelliJ Platform's com.intellij.ide.dnd.FileCopyPasteUtil: the files a drag carries.
package com.intellij.ide.dnd

import java.awt.datatransfer.DataFlavor
import java.io.File

/**
 * Only the Java file-list flavor counts; a failed read gives none.
 */
object FileCopyPasteUtil {
  @JvmStatic
  fun isFileListFlavorAvailable(event: DnDEvent): Boolean =
    event.attachedObject?.isDataFlavorSupported(DataFlavor.javaFileListFlavor) == true

  @JvmStatic
  fun getFileListFromAttachedObject(attached: Any?): List<File> =
    (attached as? java.awt.datatransfer.Transferable)?.let { t ->
      runCatching { (t.getTransferData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>() }.getOrNull()
    }.orEmpty()
}
