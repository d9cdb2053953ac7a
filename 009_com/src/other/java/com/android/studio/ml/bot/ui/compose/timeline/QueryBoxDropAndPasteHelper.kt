/*
 * Decides whether a clipboard or drag payload can go into the query box and turns it into
 * attachments. canDropOrPaste is a quick flavor check. addAttachments then reads the payload: each
 * listed file is mapped inside a read action to an image or context-drawer attachment, or a raw
 * AWT image is encoded to PNG bytes. The image attachments are then appended to the query box
 * state. The drop target built by rememberDragAndDropTarget calls addAttachments before it falls
 * back to text.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter

import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.annotatedStringFlavor
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.android.tools.idea.studiobot.mimetype.isText
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.util.ui.ImageUtil

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

import javax.imageio.ImageIO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Whether files that are not supported images are accepted as drops.
 */
const val ALLOW_DROP_NON_IMAGE_FILES = false

/**
 * Only flavors are checked here and no string or image data is read; file lists get a closer look
 * in containsSupportedFiles.
 */
fun canDropOrPaste(transferable: Transferable): Boolean {
  return transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ||
         transferable.isDataFlavorSupported(annotatedStringFlavor) ||
         transferable.isDataFlavorSupported(DataFlavor.imageFlavor) || containsSupportedFiles(transferable)
}

private fun containsSupportedFiles(
    transferable: Transferable,
): Boolean {
  if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
    return false
  }

  return try {
    val transferData = transferable.getTransferData(DataFlavor.javaFileListFlavor)
    @Suppress("UNCHECKED_CAST")
    val files = transferData as List<File>
    if (ALLOW_DROP_NON_IMAGE_FILES) {
      // Files are always accepted drops
      true
    }
    else {
      // We'll check if at least one file is a supported image file
      files.any {
        // The check uses the file extension alone, so a file whose extension maps to a supported
        // image type counts whatever its contents are, and one such file is enough.
        val mimeType = MimeType.fromExtension(it.extension)
        mimeType != null && ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(mimeType)
      }
    }
  } catch (e: Throwable) {
    // Any failure while reading the file list still reports the payload as droppable.
    true
  }
}

@Composable
fun rememberDragAndDropTarget(
  queryBoxController: QueryBoxController,
  projectProvider: ProjectProvider,
  coroutineScope: CoroutineScope,
): QueryBoxDragAndDropTarget {
  // The key is only the controller and the project provider, so a new coroutineScope on its own
  // keeps the earlier target and its scope.
  return remember(queryBoxController, projectProvider) {
    QueryBoxDragAndDropTarget(queryBoxController, projectProvider, coroutineScope)
  }
}

/**
 * Populates [imageAttachments] with image data from the [transferable]. Supports both drag/drop and paste.
 *
 * @return Whether any attachment was found in the [transferable]
 */
fun QueryBoxState.addAttachments(
  transferable: Transferable,
  projectProvider: ProjectProvider,
  coroutineScope: CoroutineScope
): Boolean {
  // When a payload offers both, the file list takes precedence over the image flavor; a payload
  // with neither returns false and leaves the state untouched.
  val attachments = if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
    @Suppress("UNCHECKED_CAST")
    val files = transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
    files.mapNotNull { file ->
      toAttachmentOrNull(file, projectProvider, coroutineScope)
    }
  }
  else if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
    loadImageAttachments(transferable)
  }
  else {
    return false
  }

  // Only ImageAttachment instances are stored, but the result counts every non-null attachment, so
  // a non-image attachment can make this return true without adding to imageAttachments.
  attachments.filterIsInstance<ImageAttachment>().forEach {
    imageAttachments.add(it)
  }
  return attachments.isNotEmpty()
}

private fun toAttachmentOrNull(file: File,
                               projectProvider: ProjectProvider,
                               coroutineScope: CoroutineScope): Attachment? {
  return runReadAction {
    // Files unknown to the local virtual file system, or with no resolvable mime type, yield null
    // and are removed by mapNotNull.
    val virtualFile = StandardFileSystems.local().findFileByPath(file.path)
                      ?: return@runReadAction null

    val project = projectProvider.project
    if (virtualFile.isDirectory) {
      virtualFile.toContextDrawerAttachment(project, null, true)
    } else {
      val mimeType = MimeType.forVirtualFile(project, virtualFile)
                     ?: return@runReadAction null
      if (ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(mimeType)) {
        try {
          // Attachment requires an nio.Path
          val path = file.toPath()
          // The painter loads asynchronously and is exposed as a state flow in the given scope. An
          // IllegalArgumentException from toPath, such as an invalid path, yields null.
          Attachment.Image(path, loadPainterAsyncFlow(path).toPainterStateFlow(coroutineScope))
        }
        catch (ignore: IllegalArgumentException) {
          null
        }
      } else {
        // Whether the file is text comes from the mime type, with a fallback to sniffing the
        // file's bytes through isTextFile.
        virtualFile.toContextDrawerAttachment(
          project,
          null,
          mimeType.isText() || file.isTextFile()
        )
      }
    }
  }
}

private fun loadImageAttachments(transferable: Transferable): List<Attachment.InMemoryImage> {
  val image = (transferable.getTransferData(DataFlavor.imageFlavor) as? Image) ?: return emptyList()
  val bufferedImage = ImageUtil.toBufferedImage(image)

  val outputStream = ByteArrayOutputStream()
  // Every AWT image is re-encoded to PNG, so the stored bytes match the PNG mime type given below.
  ImageIO.write(bufferedImage, "png", outputStream)
  val imageBytes = outputStream.toByteArray()

  // The id is the content hash of the PNG bytes, so pasting the same image twice gives the same
  // id; the painter starts in the Loaded state with no async work.
  return listOf(
    Attachment.InMemoryImage(
      imageBytes.contentHashCode().toString(),
      null,
      MimeType.PNG,
      MutableStateFlow(LoadablePainter.Loaded(
        BitmapPainter(imageBytes.decodeToImageBitmap()),
        imageBytes
      )),
      null
    )
  )
}

// Exposed for Unit Testing
// This is a utility function to determine if a file is likely a text file by
// reading a few of its bytes and checking for null characters.
@VisibleForTesting
fun File.isTextFile(): Boolean {
  if (!exists() || !canRead()) return false
  try {
    FileInputStream(this).use { fis ->
      val buffer = ByteArray(minOf(1024L, length()).toInt())
      val bytesRead = fis.read(buffer)
      if (bytesRead > 0) {
        for (i in 0 until bytesRead) {
          // A single zero byte marks the file as binary.
          if (buffer[i] == 0.toByte()) {
            return false
          }
        }
      }
    }
  }
  catch (e: Exception) {
    // Any read failure counts as not text.
    return false
  }
  return true
}
