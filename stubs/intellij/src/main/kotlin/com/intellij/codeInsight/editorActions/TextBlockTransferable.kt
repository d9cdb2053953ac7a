// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.editorActions.TextBlockTransferable: copied text with its extra data.
package com.intellij.codeInsight.editorActions

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * The rawText argument is ignored in this stub, unlike the IntelliJ Platform, where a non-null one
 * is also offered as a clipboard flavor.
 */
class TextBlockTransferable(
  private val text: String,
  private val extraData: Collection<TextBlockTransferableData>,
  @Suppress("UNUSED_PARAMETER") rawText: Any?,
) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> =
    (listOf(DataFlavor.stringFlavor) + extraData.mapNotNull { it.getFlavor() }).toTypedArray()

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor in transferDataFlavors

  override fun getTransferData(flavor: DataFlavor): Any =
    if (flavor == DataFlavor.stringFlavor) text
    else extraData.firstOrNull { it.getFlavor() == flavor } ?: throw UnsupportedFlavorException(flavor)
}
