/*
 * Routes drops onto the query box, trying the dropped AWT transferable first as attachments, then
 * as styled text, then as plain text; the first kind that is accepted ends the drop. The enter,
 * exit and end callbacks and the drop itself all write the same showDragAndDropUi flag in the
 * controller's query box state, so the drop highlight shows only while a drag hovers.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable

import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.annotatedStringFlavor
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.annotations.VisibleForTesting
import androidx.compose.ui.text.AnnotatedString

/**
 * A [DragAndDropTarget] on the query box. Used to handle a drag and drop into
 * the query box
 *
 * See [rememberDragAndDropTarget], where it is constructed during composition.
 */
@VisibleForTesting
class QueryBoxDragAndDropTarget(private val queryBoxController: QueryBoxController,
                                private val projectProvider: ProjectProvider,
                                private val coroutineScope: CoroutineScope)
  : DragAndDropTarget {

  override fun onDrop(event: DragAndDropEvent): Boolean {
    val transferable = event.awtTransferable
    return handleDrop(transferable)
  }

  @VisibleForTesting
  internal fun handleDrop(transferable: Transferable): Boolean {
    // The flag is cleared before any data is read, so the highlight goes away even when no flavor
    // is accepted or reading the data throws.
    queryBoxController.queryBoxState.showDragAndDropUi = false

    // Attachments come before text: a file or image drop that yields any attachment is consumed
    // here and no text is inserted.
    if (queryBoxController.queryBoxState.addAttachments(transferable, projectProvider, coroutineScope)) {
      return true
    }

    // Styled text is tried before plain strings and only its raw text is inserted; a payload that
    // is not an AnnotatedString falls through to the string check.
    if (transferable.isDataFlavorSupported(annotatedStringFlavor)) {
      (transferable.getTransferData(annotatedStringFlavor) as? AnnotatedString)?.let {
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
    // False reports to Compose that the drop was not consumed.
    return false
  }

  override fun onEntered(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.showDragAndDropUi = true
  }

  override fun onExited(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.showDragAndDropUi = false
  }

  override fun onEnded(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.showDragAndDropUi = false
  }
}
