/*
 * Reads the current clipboard entry as an AWT transferable and, when it holds plain text, writes
 * that text to the terminal's tty connector.
 */
package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.asAwtTransferable
import com.jediterm.terminal.TtyConnector
import java.awt.datatransfer.DataFlavor

// Paste clipboard text into terminal
private suspend fun pasteClipboardText(clipboard: Clipboard, ttyConnector: TtyConnector) {
    // A missing clip entry or transferable ends the paste silently.
    clipboard.getClipEntry()?.asAwtTransferable?.let { transferable ->
        if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            // The safe cast gives null rather than throwing, so data that is not a String is not
            // written.
            val text = transferable.getTransferData(DataFlavor.stringFlavor) as? String
            if (text != null) {
                ttyConnector.write(text)
            }
        }
    }
}
