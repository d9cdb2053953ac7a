package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.getAnnotatedStringFlavor
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.io.FileInputStream

import org.jetbrains.annotations.VisibleForTesting

const val ALLOW_DROP_NON_IMAGE_FILES = false

/**
 * Returns true if the transferable object holds data that can be dropped on the query box.
 */
fun canDrop(transferable: Transferable) =
  transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ||
    transferable.isDataFlavorSupported(getAnnotatedStringFlavor()) ||
    transferable.isDataFlavorSupported(DataFlavor.imageFlavor) ||
    transferable.containsSupportedFiles()

/**
 * Return true if the transferable object contains a list of files with at least one supported
 * image file.
 */
private fun Transferable.containsSupportedFiles(): Boolean {
  if (!isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false
  return try {
    val files = getTransferData(DataFlavor.javaFileListFlavor) as List<File>
    // Only extensions are checked here, so no file is opened or looked up while dragging.
    files.any {
      val mimeType = MimeType.fromExtension(it.extension)
      mimeType != null && ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(mimeType)
    }
  } catch (_: Throwable) {
    // Still mark it as droppable so that it's handled in `onDrop`
    true
  }
}

@Composable
fun rememberDragAndDropTarget(
  queryBoxController: QueryBoxController,
  projectProvider: ProjectProvider,
): QueryBoxDragAndDropTarget = remember(queryBoxController, projectProvider) {
  QueryBoxDragAndDropTarget(queryBoxController, projectProvider)
}

/**
 * Returns true if the file is a text file, false otherwise.
 * Checks for null bytes in the first 1024 bytes of the file; if there are any, returns false as
 * it would be a binary file.
 */
@VisibleForTesting
fun isTextFile(file: File): Boolean {
  if (!file.exists() || !file.canRead()) return false

  return try {
    FileInputStream(file).use { input ->
      val buffer = ByteArray(minOf(1024L, file.length()).toInt())
      // One read may fill less than the buffer; only the bytes actually read are scanned.
      val bytesRead = input.read(buffer)

      if (bytesRead > 0) {
        for (i in 0 until bytesRead) {
          if (buffer[i] == 0.toByte()) {
            return false
          }
        }
      }

      true
    }
  } catch (e: Exception) {
    // Any read error makes the file count as binary.
    false
  }
}
