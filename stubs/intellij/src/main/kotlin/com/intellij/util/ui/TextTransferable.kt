// Stand-in for the IntelliJ Platform's com.intellij.util.ui.TextTransferable: clipboard contents offered as HTML and
// as plain text.
package com.intellij.util.ui

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * Gives html for the all-HTML flavor and plain for the string flavor; other flavors throw.
 */
class TextTransferable(private val html: CharSequence, private val plain: CharSequence) : Transferable {
  constructor(text: CharSequence) : this(text, text)

  override fun getTransferDataFlavors(): Array<DataFlavor> =
    arrayOf(DataFlavor.allHtmlFlavor, DataFlavor.stringFlavor)

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor in transferDataFlavors

  override fun getTransferData(flavor: DataFlavor): Any = when (flavor) {
    DataFlavor.allHtmlFlavor -> html.toString()
    DataFlavor.stringFlavor -> plain.toString()
    else -> throw UnsupportedFlavorException(flavor)
  }
}
