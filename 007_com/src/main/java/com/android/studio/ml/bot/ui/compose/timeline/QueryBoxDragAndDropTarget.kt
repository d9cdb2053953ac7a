package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.AnnotatedString

import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.getAnnotatedStringFlavor
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.mimetype.isText
import com.intellij.openapi.application.runReadAction
import com.intellij.util.ui.ImageUtil

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.compose.resources.decodeToImageBitmap

import com.intellij.openapi.vfs.StandardFileSystems

/**
 * Compose drop target for the query box. The drag overlay flag is raised on enter and cleared on
 * exit, end and drop.
 */
@VisibleForTesting
class QueryBoxDragAndDropTarget(
  private val queryBoxController: QueryBoxController,
  private val projectProvider: ProjectProvider,
) : DragAndDropTarget {

  override fun onStarted(event: DragAndDropEvent) {
    super.onStarted(event)
  }

  override fun onEntered(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.showDragAndDropUi = true
  }

  override fun onMoved(event: DragAndDropEvent) {
    super.onMoved(event)
  }

  override fun onChanged(event: DragAndDropEvent) {
    super.onChanged(event)
  }

  override fun onExited(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.showDragAndDropUi = false
  }

  override fun onDrop(event: DragAndDropEvent): Boolean {
    val transferable = event.awtTransferable
    return handleDrop(transferable)
  }

  override fun onEnded(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.showDragAndDropUi = false
  }

  /**
   * Handle a drop event that occurred on the query box.
   * - If the user dropped files or an image, the image attachments among them are added to the
   *   query.
   * - If the user dropped text, the `AnnotatedString` flavor is checked before plain text.
   */
  @VisibleForTesting
  internal fun handleDrop(transferable: Transferable): Boolean {
    // Cleared first so the overlay hides even when the drop is rejected and false is returned.
    queryBoxController.queryBoxState.showDragAndDropUi = false

    // Files and images win over text: once a list comes back, even an empty one, the text flavors
    // are never tried.
    transferable.extractAttachments(projectProvider)?.let { attachments ->
      for (attachment in attachments) {
        // Only image attachments reach the query; any other attachment kind returned for a file is
        // ignored here.
        when (attachment) {
          is Attachment.Image -> queryBoxController.queryBoxState.imageAttachments.add(attachment)
          else -> {}
        }
      }
      // A list where no file could be attached reports the drop as not accepted.
      return attachments.isNotEmpty()
    }

    // The annotated flavor is tried before plain text; only its text is inserted, without styles.
    if (transferable.isDataFlavorSupported(getAnnotatedStringFlavor())) {
      (transferable.getTransferData(getAnnotatedStringFlavor()) as? AnnotatedString)?.let {
        queryBoxController.insertQuery(it.text)
        return true
      }
    }
    if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
      (transferable.getTransferData(DataFlavor.stringFlavor) as? String)?.let {
        queryBoxController.insertQuery(it)
        return true
      }
    }

    return false
  }

  /**
   * Returns the [Attachment]s for the files or the image held by the transferable object.
   *
   * @return The list of [Attachment]s, or `null` if the transferable holds neither files nor an
   *   image.
   */
  private fun Transferable.extractAttachments(projectProvider: ProjectProvider): List<Attachment>? {
    // The file list is checked before the image flavor, so a transferable offering both yields
    // file attachments.
    return if (isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      val files = getTransferData(DataFlavor.javaFileListFlavor) as List<File>
      // Files that cannot be attached are skipped instead of failing the whole drop.
      files.mapNotNull { it.toAttachmentOrNull(projectProvider) }
    } else if (isDataFlavorSupported(DataFlavor.imageFlavor)) {
      loadImageAttachments()
    } else {
      null
    }
  }

  /**
   * Returns an [Attachment] representing this [File] for display in the prompt: an
   * [Attachment.Image] for supported image types, otherwise a context drawer attachment.
   *
   * @return The [Attachment], or `null` if the file is not found, has no known mime type or
   *   cannot be loaded as an image.
   */
  private fun File.toAttachmentOrNull(projectProvider: ProjectProvider): Attachment? {
    // The VFS lookup and mime type detection run inside a read action.
    return runReadAction {
      val file = StandardFileSystems.local().findFileByPath(this.path) ?: return@runReadAction null
      val project = projectProvider.project

      if (file.isDirectory) {
        // Directories skip the mime type lookup.
        file.toContextDrawerAttachment(project, null, true)
      } else {
        val mimeType = MimeType.forVirtualFile(project, file) ?: return@runReadAction null

        if (ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(mimeType)) {
          try {
            val path = toPath()
            val painter = path.loadPainterFrom()
            Attachment.Image(
              path,
              painter = mutableStateOf(painter),
            )
          } catch (_: IllegalArgumentException) {
            /* File not an image. */
            null
          }
        } else {
          // Check if its a text file.
          val isText =
            mimeType.isText() ||
              // Some files are detected as text from their contents.
              isTextFile(this)
          file.toContextDrawerAttachment(project, null, isText)
        }
      }
    }
  }

  /**
   * If the transferable object contains an image, write the contents as `image/png` and return an
   * [Attachment.InMemoryImage] representing the image for display in the prompt.
   *
   * @return The [Attachment.InMemoryImage], or `null` if no image was found.
   */
  private fun Transferable.loadImageAttachments(): List<Attachment.InMemoryImage>? {
    // Data that is not an Image yields null, so handleDrop falls through to the text flavors.
    val image = getTransferData(DataFlavor.imageFlavor) as? Image ?: return null
    val imageBytes =
      ByteArrayOutputStream().also { stream ->
        ImageIO.write(ImageUtil.toBufferedImage(image), "png", stream)
      }
      .toByteArray()

    return listOf(
      Attachment.InMemoryImage(
        id = imageBytes.hashCode().toString(),
        path = java.nio.file.Path.of("image.png"),
        mimeType = MimeType.PNG,
        painter =
          mutableStateOf(
            LoadablePainter.Loaded(
              BitmapPainter(imageBytes.decodeToImageBitmap()),
              imageBytes,
            )
          ),
      )
    )
  }
}
